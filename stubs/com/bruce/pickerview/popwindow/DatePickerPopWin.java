// Stand-in for the bruce DatePickerPopWin library (com.bruce.pickerview, not served): the
// builder, listener and showPopWin call the app makes, over the system's DatePickerDialog. The
// listener gets the year, the month counted from 1, the day and the date as "yyyy-MM-dd".
package com.bruce.pickerview.popwindow;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.DatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Unlike the library's class, which is a PopupWindow, this one extends Object, so PopupWindow
 * methods are not available on it.
 */
public class DatePickerPopWin {
    private final OnDatePickedListener listener;
    private String confirmText;
    private String cancelText;
    private int buttonTextSize;
    private int cancelColor;
    private int confirmColor;
    private int minYear;
    private int maxYear;
    private final Calendar date = Calendar.getInstance();

    DatePickerPopWin(OnDatePickedListener listener) {
        this.listener = listener;
    }

    /** Shows the picker over the activity, on the date last picked or preset. */
    public void showPopWin(Activity activity) {
        DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                date.set(year, month, day);
                listener.onDatePickCompleted(year, month + 1, day,
                        String.format(Locale.US, "%d-%02d-%02d", year, month + 1, day));
            }
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        Calendar bound = Calendar.getInstance();
        bound.set(minYear, Calendar.JANUARY, 1);
        dialog.getDatePicker().setMinDate(bound.getTimeInMillis());
        bound.set(maxYear, Calendar.DECEMBER, 31);
        dialog.getDatePicker().setMaxDate(bound.getTimeInMillis());
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, confirmText, dialog);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelText, dialog);
        dialog.show();
        style(dialog.getButton(DialogInterface.BUTTON_POSITIVE), confirmColor);
        style(dialog.getButton(DialogInterface.BUTTON_NEGATIVE), cancelColor);
    }

    private void style(Button button, int color) {
        button.setTextColor(color);
        button.setTextSize(buttonTextSize);
    }

    /** Called with the year, the month counted from 1, the day and the date as "yyyy-MM-dd". */
    public interface OnDatePickedListener {
        void onDatePickCompleted(int year, int month, int day, String dateDesc);
    }

    /** The builder. */
    public static class Builder {
        private final DatePickerPopWin picker;

        /** The picker shows over the activity given to showPopWin. */
        public Builder(Context context, OnDatePickedListener listener) {
            // The context is dropped here, whereas the library's builder keeps it for its popup.
            picker = new DatePickerPopWin(listener);
        }

        /** Confirm button text. */
        public Builder textConfirm(String text) {
            picker.confirmText = text;
            return this;
        }

        /** Cancel button text. */
        public Builder textCancel(String text) {
            picker.cancelText = text;
            return this;
        }

        /** Button text size (sp). */
        public Builder btnTextSize(int size) {
            picker.buttonTextSize = size;
            return this;
        }

        /** Wheel text size: the system date picker keeps its own. */
        public Builder viewTextSize(int size) {
            // This body is empty here; in the library the call sizes the text of the year, month
            // and day wheels.
            return this;
        }

        /** Cancel button colour. */
        public Builder colorCancel(int color) {
            picker.cancelColor = color;
            return this;
        }

        /** Confirm button colour. */
        public Builder colorConfirm(int color) {
            picker.confirmColor = color;
            return this;
        }

        /** Earliest year. */
        public Builder minYear(int year) {
            picker.minYear = year;
            return this;
        }

        /** Latest year. */
        public Builder maxYear(int year) {
            picker.maxYear = year;
            return this;
        }

        /** Preset date "yyyy-MM-dd"; without one (or unreadable) the picker opens on today. */
        public Builder dateChose(String date) {
            if (date != null) {
                try {
                    picker.date.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
                } catch (ParseException e) {
                    // unreadable: today stays
                }
            }
            return this;
        }

        public DatePickerPopWin build() {
            return picker;
        }
    }
}
