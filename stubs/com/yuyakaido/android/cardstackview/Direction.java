// Stand-in for the CardStackView library (com.yuyakaido.android.cardstackview, not served): the
// directions a card can be dragged or swiped in, and the vertical pair the app allows.
package com.yuyakaido.android.cardstackview;

import java.util.Arrays;
import java.util.List;

public enum Direction {
    Left, Right, Top, Bottom;

    public static final List<Direction> VERTICAL = Arrays.asList(Top, Bottom);
}
