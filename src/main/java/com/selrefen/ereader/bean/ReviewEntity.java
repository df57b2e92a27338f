package com.selrefen.ereader.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * A customer's review of a book: title, text, reviewer name and star rating.
 */
public class ReviewEntity implements Serializable {
    public static final long serialVersionUID = 1L;
    public String title;
    public String text;
    public String name;
    public int rating;
    public Date date;
    public String type;
    public String url;

    public ReviewEntity(String title, String text, String name, int rating, Date date,
            String type, String url) {
        this.title = title;
        this.text = text;
        this.name = name;
        this.rating = rating;
        this.date = date;
        this.type = type;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getName() {
        return name;
    }

    public int getRating() {
        return rating;
    }
}
