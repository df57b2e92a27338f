package com.selrefen.ereader.bean;

import java.io.Serializable;

/**
 * A book shown on the final page (recommended, or by the same author): the grids show its cover
 * and title, and a tap opens its product page.
 */
public class RecommandBookEntity implements Serializable {
    public static final long serialVersionUID = 1L;
    public String productCode;
    public String title;
    public String coverURL;
    public String productURL;

    public String getProductCode() {
        return productCode;
    }

    public String getTitle() {
        return title;
    }

    public String getCoverURL() {
        return coverURL;
    }

    public String getProductURL() {
        return productURL;
    }
}
