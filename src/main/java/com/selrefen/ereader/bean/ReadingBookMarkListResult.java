/*
 * Serializable reply holding a status string and the list of BookStatusResult entries returned as
 * bookmarks.
 */
package com.selrefen.ereader.bean;

import java.io.Serializable;
import java.util.List;

public class ReadingBookMarkListResult implements Serializable {
    public static final long serialVersionUID = 1L;
    /**
     * The accessors follow this spelling exactly, as getStauts and setStauts.
     */
    public String stauts;
    public List<BookStatusResult> bookmarks;


    public List<BookStatusResult> getBookmarks() {
        return bookmarks;
    }

    public String getStauts() {
        return stauts;
    }

    public void setBookmarks(List<BookStatusResult> bookmarks) {
        this.bookmarks = bookmarks;
    }

    public void setStauts(String stauts) {
        this.stauts = stauts;
    }

}
