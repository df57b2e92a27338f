/*
 * Serializable reply holding a status string and the list of BookEntity records that make up the
 * library; the accessors hand over the list reference itself.
 */
package com.selrefen.ereader.bean;

import java.io.Serializable;
import java.util.List;

public class Library implements Serializable {

    public static final long serialVersionUID = 1L;

    public String status;
    public List<BookEntity> library;

    public List<BookEntity> getLibrary() {
        return library;
    }

    public String getStatus() {
        return status;
    }

    public void setLibrary(List<BookEntity> library) {
        this.library = library;
    }

    public void setStatus(String status) {
        this.status = status;
    }


}
