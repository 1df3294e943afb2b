// Stand-in for the Toasty library (es.dmoral.toasty, not served): the calls the app makes, each
// giving a real android.widget.Toast with the message, shown on a TextView whose background colour
// tells the kind apart (error red, success green, warning amber, normal dark grey).
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

public class Toasty {
    public static final int ERROR_COLOR = Color.parseColor("#D50000");
    public static final int SUCCESS_COLOR = Color.parseColor("#388E3C");
    public static final int WARNING_COLOR = Color.parseColor("#FFA900");
    public static final int NORMAL_COLOR = Color.parseColor("#353A3E");

    public static Toast success(Context context, CharSequence message, int duration) {
        return success(context, message, duration, true);
    }

    public static Toast success(Context context, CharSequence message, int duration, boolean withIcon) {
        return custom(context, message, duration, SUCCESS_COLOR, withIcon ? "\u2714 " : "");
    }

    public static Toast error(Context context, CharSequence message, int duration) {
        return error(context, message, duration, true);
    }

    public static Toast error(Context context, CharSequence message, int duration, boolean withIcon) {
        return custom(context, message, duration, ERROR_COLOR, withIcon ? "\u2716 " : "");
    }

    public static Toast warning(Context context, CharSequence message, int duration, boolean withIcon) {
        return custom(context, message, duration, WARNING_COLOR, withIcon ? "\u26A0 " : "");
    }

    public static Toast normal(Context context, CharSequence message, int duration) {
        return custom(context, message, duration, NORMAL_COLOR, "");
    }

    private static Toast custom(Context context, CharSequence message, int duration, int color, String icon) {
        Toast toast = Toast.makeText(context, message, duration);
        TextView view = new TextView(context);
        view.setText(icon + message);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(color);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad / 2, pad, pad / 2);
        toast.setView(view);
        return toast;
    }
}
