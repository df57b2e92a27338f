package com.selrefen.ereader.bean;

import java.io.Serializable;

/**
 * Cover image URLs of a book in three sizes.
 */
public class BookEntityImages implements Serializable {
    public static final long serialVersionUID = 1L;
    public String small;
    public String medium;
    public String large;

    public String getSmall() {
        return small;
    }

    public String getMedium() {
        return medium;
    }

    public String getLarge() {
        return large;
    }

    public void setSmall(String small) {
        this.small = small;
    }

    public void setMedium(String medium) {
        this.medium = medium;
    }

    public void setLarge(String large) {
        this.large = large;
    }
}
