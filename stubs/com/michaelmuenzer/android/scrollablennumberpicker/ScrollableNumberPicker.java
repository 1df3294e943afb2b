// Stand-in for the michaelmuenzer ScrollableNumberPicker library (not served): a view inflated
// from XML showing a number between "-" and "+" buttons; each tap steps the value by step within
// min..max and tells the listener the new value.
package com.michaelmuenzer.android.scrollablennumberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ScrollableNumberPicker extends LinearLayout {
    private int value = 0;
    /**
     * Fixed here, and the XML attributes are never read, while the library takes its minimum,
     * maximum, step and value from layout attributes.
     */
    private final int min = 0;
    private final int max = 100;
    private final int step = 1;
    private final TextView valueView;
    private ScrollableNumberPickerListener listener;

    public ScrollableNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        valueView = new TextView(context);
        valueView.setText(String.valueOf(value));
        addView(stepButton("-", -step));
        addView(valueView);
        addView(stepButton("+", step));
    }

    private Button stepButton(String text, final int delta) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                value = Math.max(min, Math.min(max, value + delta));
                valueView.setText(String.valueOf(value));
                if (listener != null) {
                    listener.onNumberPicked(value);
                }
            }
        });
        return button;
    }

    public void setListener(ScrollableNumberPickerListener listener) {
        this.listener = listener;
    }
}
