// Stand-in for the CardStackView library (com.yuyakaido.android.cardstackview, not served): Manual
// lets only a touch drag move the top card; AutomaticAndManual also lets swipe() and rewind() do it.
package com.yuyakaido.android.cardstackview;

public enum SwipeableMethod {
    AutomaticAndManual, Manual
}
