// Stand-in for the CardStackView library (com.yuyakaido.android.cardstackview, not served): the side
// the cards behind the top card peek out from.
package com.yuyakaido.android.cardstackview;

public enum StackFrom {
    Top
}
