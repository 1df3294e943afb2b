package com.dallatra.bemydatecameroon;

/**
 * iconRes holds a drawable resource id; ItemAdapter passes it to setImageResource.
 */
public class TitledIconItem {
    private String title;
    private int iconRes;

    public TitledIconItem(String title, int iconRes) {
        this.title = title;
        this.iconRes = iconRes;
    }

    public String getTitle() {
        return title;
    }
    public int getIconRes() {
        return iconRes;
    }
}
