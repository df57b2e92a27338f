/*
 * Serializable set of reader display and library view settings. Five toggles start as "OFF",
 * brightness starts at 0 and the remaining strings start null. getFontSizeValue and
 * getMarginSizeValue turn the size labels into numbers; every other member just stores or returns
 * a field.
 */
package com.selrefen.ereader.bean;

import java.io.Serializable;

/**
 * Reader display settings; on/off options are the strings "OFF" and "ON".
 */
public class LibrarySettingBean implements Serializable {
    /**
     * Fixed explicitly, so serialized copies stay readable across compatible field changes;
     * changing this number makes earlier copies unreadable.
     */
    public static final long serialVersionUID = -1894148947650370205L;

    public LibrarySettingBean() {
    }

    public String manageArchive = "OFF";
    public String pagesInChapterLevel = "OFF";
    public String bookMarks = "OFF";
    public String highLights = "OFF";
    public String notes = "OFF";
    /**
     * A primitive int, so an unset brightness reads as 0 rather than as absent.
     */
    public int brightness;
    public String fontSize;
    public String screenColor;
    public String marginSize;
    public String pageTurnAnimation;
    public String columnsNumber;
    public String pageScrollDirection;

    public String getBookMarks() {
        return bookMarks;
    }

    public int getBrightness() {
        return brightness;
    }

    public String getColumnsNumber() {
        return columnsNumber;
    }

    public String getFontSize() {
        return fontSize;
    }

    /**
     * Maps the label to a number: "small" 20, "large" 50, "xlarge" 65, "xxlarge" 80, "xxxlarge"
     * 95. Any other value, including null or "middle", falls through to 35. For example, fontSize
     * "xlarge" returns 65.
     */
    public int getFontSizeValue() {
        if (fontSize != null) {
            if (fontSize.equals("small"))
                return 20;
            else if (fontSize.equals("large"))
                return 50;
            else if (fontSize.equals("xlarge"))
                return 65;
            else if (fontSize.equals("xxlarge"))
                return 80;
            else if (fontSize.equals("xxxlarge"))
                return 95;
        }
        return 35;
    }

    public String getHighLights() {
        return highLights;
    }

    public String getManageArchive() {
        return manageArchive;
    }

    public String getMarginSize() {
        return marginSize;
    }

    /**
     * Maps "small" to 12 and "middle" to 20, and any other label, such as "large", gives 42.
     * marginSize must be set first, because equals is called on it directly and a null value
     * throws NullPointerException.
     */
    public int getMarginSizeValue() {
        if (marginSize.equals("small"))
            return 12;
        else if (marginSize.equals("middle"))
            return 20;
        else
            return 42;
    }

    public String getNotes() {
        return notes;
    }

    public String getPageScrollDirection() {
        return pageScrollDirection;
    }

    public String getPageTurnAnimation() {
        return pageTurnAnimation;
    }

    public String getPagesInChapterLevel() {
        return pagesInChapterLevel;
    }

    public String getScreenColor() {
        return screenColor;
    }

    public void setBookMarks(String bookMarks) {
        this.bookMarks = bookMarks;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public void setColumnsNumber(String columnsNumber) {
        this.columnsNumber = columnsNumber;
    }

    public void setFontSize(String fontSize) {
        this.fontSize = fontSize;
    }

    public void setHighLights(String highLights) {
        this.highLights = highLights;
    }

    public void setManageArchive(String manageArchive) {
        this.manageArchive = manageArchive;
    }

    public void setMarginSize(String marginSize) {
        this.marginSize = marginSize;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setPageScrollDirection(String pageScrollDirection) {
        this.pageScrollDirection = pageScrollDirection;
    }

    public void setPageTurnAnimation(String pageTurnAnimation) {
        this.pageTurnAnimation = pageTurnAnimation;
    }

    public void setPagesInChapterLevel(String pagesInChapterLevel) {
        this.pagesInChapterLevel = pagesInChapterLevel;
    }

    public void setScreenColor(String screenColor) {
        this.screenColor = screenColor;
    }

    /**
     * Leaves out manageArchive, pagesInChapterLevel, columnsNumber and pageScrollDirection.
     */
    @Override
    public String toString() {
        return "LibrarySettingBean [bookMarks=" + bookMarks + ", highLights="
                + highLights + ", notes=" + notes + ", brightness="
                + brightness + ", fontSize=" + fontSize + ", screenColor="
                + screenColor + ", marginSize=" + marginSize
                + ", pageTurnAnimation=" + pageTurnAnimation + "]";
    }
}
