// Stand-in for the FancyAlertDialog library (com.geniusforapp.fancydialog, not served), under the
// library's member names: a dialog built in code with a coloured header image, title, subtitle,
// body, a positive and an optional negative button. Here build() keeps the dialog in the builder
// and returns the builder, whose show() shows that dialog, as often as the app asks.
package com.geniusforapp.fancydialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class FancyAlertDialog extends Dialog {

    /** Positive button listener. */
    public interface OnPositiveClicked {
        void OnClick(View view, Dialog dialog);
    }

    /** Negative button listener. */
    public interface OnNegativeClicked {
        void OnClick(View view, Dialog dialog);
    }

    /** Text gravity. */
    public enum TextGravity {
        CENTER(Gravity.CENTER);

        final int gravity;

        TextGravity(int gravity) {
            this.gravity = gravity;
        }
    }

    private FancyAlertDialog(final Builder b) {
        super(b.context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = b.context;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        ImageView image = new ImageView(context);
        image.setBackgroundColor(b.backgroundColor);
        if (b.imageRes != 0) {
            image.setImageResource(b.imageRes);
        }
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        image.setPadding(pad, pad, pad, pad);
        root.addView(image);

        TextView title = text(root, b.title, b.titleGravity, pad);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(20);
        text(root, b.subtitle, b.subtitleGravity, pad);
        text(root, b.body, b.bodyGravity, pad);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER);
        buttons.setPadding(pad, pad, pad, pad);
        root.addView(buttons);
        if (b.negativeText != null) {
            Button negative = button(buttons, b.negativeText, b.negativeColor);
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (b.negativeListener != null) {
                        b.negativeListener.OnClick(view, FancyAlertDialog.this);
                    }
                }
            });
        }
        Button positive = button(buttons, b.positiveText, b.positiveColor);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (b.positiveListener != null) {
                    b.positiveListener.OnClick(view, FancyAlertDialog.this);
                }
            }
        });

        setContentView(root);
        setCancelable(b.cancelable);
    }

    private static TextView text(LinearLayout parent, String value, int gravity, int pad) {
        TextView view = new TextView(parent.getContext());
        view.setText(value);
        view.setGravity(gravity);
        view.setPadding(pad, pad / 2, pad, 0);
        view.setVisibility(value == null ? View.GONE : View.VISIBLE);
        parent.addView(view);
        return view;
    }

    private static Button button(LinearLayout parent, String label, int color) {
        Button view = new Button(parent.getContext());
        view.setText(label);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(color);
        parent.addView(view);
        return view;
    }

    public static class Builder {
        private final Context context;
        private int backgroundColor;
        private int imageRes;
        private String title;
        private String subtitle;
        private String body;
        private String positiveText;
        private int positiveColor;
        private OnPositiveClicked positiveListener;
        private String negativeText;
        private int negativeColor;
        private OnNegativeClicked negativeListener;
        private int titleGravity = Gravity.START;
        private int subtitleGravity = Gravity.START;
        private int bodyGravity = Gravity.START;
        private boolean cancelable = true;
        private FancyAlertDialog dialog;

        public Builder(Context context) {
            this.context = context;
        }

        /** Header background colour (colour resource). */
        public Builder setBackgroundColor(int colorRes) {
            backgroundColor = ContextCompat.getColor(context, colorRes);
            return this;
        }

        /** Header image (drawable resource). */
        public Builder setImageRecourse(int drawableRes) {
            imageRes = drawableRes;
            return this;
        }

        /** Title. */
        public Builder setTextTitle(String title) {
            this.title = title;
            return this;
        }

        /** Subtitle. */
        public Builder setTextSubTitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        /** Body. */
        public Builder setBody(String body) {
            this.body = body;
            return this;
        }

        /** Body (string resource). */
        public Builder setBody(int bodyRes) {
            this.body = context.getString(bodyRes);
            return this;
        }

        /** Positive button text. */
        public Builder setPositiveButtonText(String text) {
            positiveText = text;
            return this;
        }

        /** Positive button colour (colour resource). */
        public Builder setPositiveColor(int colorRes) {
            positiveColor = ContextCompat.getColor(context, colorRes);
            return this;
        }

        /** Positive button listener. */
        public Builder setOnPositiveClicked(OnPositiveClicked listener) {
            positiveListener = listener;
            return this;
        }

        /** Negative button text; without it there is no negative button. */
        public Builder setNegativeButtonText(String text) {
            negativeText = text;
            return this;
        }

        /** Negative button colour (colour resource). */
        public Builder setNegativeColor(int colorRes) {
            negativeColor = ContextCompat.getColor(context, colorRes);
            return this;
        }

        /** Negative button listener. */
        public Builder setOnNegativeClicked(OnNegativeClicked listener) {
            negativeListener = listener;
            return this;
        }

        /** Title gravity. */
        public Builder setTitleGravity(TextGravity gravity) {
            titleGravity = gravity.gravity;
            return this;
        }

        /** Subtitle gravity. */
        public Builder setSubtitleGravity(TextGravity gravity) {
            subtitleGravity = gravity.gravity;
            return this;
        }

        /** Body gravity. */
        public Builder setBodyGravity(TextGravity gravity) {
            bodyGravity = gravity.gravity;
            return this;
        }

        /** Whether back or a touch outside closes the dialog. */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Builds the dialog. */
        public Builder build() {
            dialog = new FancyAlertDialog(this);
            return this;
        }

        /** Shows the built dialog (again, after it was closed). */
        public void show() {
            dialog.show();
        }
    }
}
