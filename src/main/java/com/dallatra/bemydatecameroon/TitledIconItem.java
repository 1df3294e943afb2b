package com.dallatra.bemydatecameroon;

/**
 * imageUrl holds a drawable resource id; ItemAdapter passes it to setImageResource.
 */
public class TitledIconItem {
    private String title;
    private int imageUrl;

    public TitledIconItem(String title, int imageUrl) {
        this.title = title;
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }
    public int getImageUrl() {
        return imageUrl;
    }
}
