// Stand-in for the michaelmuenzer ScrollableNumberPicker library (not served): the listener that
// ScrollableNumberPicker calls with its new value after each step.
package com.michaelmuenzer.android.scrollablennumberpicker;

public interface ScrollableNumberPickerListener {
    void onNumberPicked(int newValue);
}
