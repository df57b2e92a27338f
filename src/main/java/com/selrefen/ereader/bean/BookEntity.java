/*
 * Serializable record of one book in the user's library. It combines catalogue data (id, product
 * code, dates, title, authors, cover) with local state: download flag, reading percent, storage
 * paths, favourite and tick marks, and an attached SlideView. Flags and numbers are kept as
 * strings rather than booleans or ints. The two constructors leave the object in different
 * starting states, so code that reads fields must know which constructor built it.
 */
package com.selrefen.ereader.bean;

import com.selrefen.ereader.util.SlideView;

import java.io.Serializable;
import java.util.List;

public class BookEntity implements Serializable {
    public static final long serialVersionUID = 1L;
    public String id;
    public String sync;
    public String delete;
    public String createdDate;
    public String purchasedDate;
    public String productCode;
    public String coverId;
    public String title;
    /**
     * authors and authorsStr are independent fields; nothing here derives one from the other, so
     * both must be set if both are read.
     */
    public List<String> authors;

    /**
     * Flags such as isTick, firstOpen, hadDownload, sampleFlag and isFavourite are strings, so
     * checks compare text like "true" instead of testing a boolean.
     */
    public String isTick;
    public String firstOpen;
    public String bookImgPath;
    public BookEntityImages image;

    /**
     * Held as text; the no-arg constructor sets it to "" rather than "0".
     */
    public String readingPercent;
    public String hadDownload;
    public String bookRecentOpenTime;
    public String bookSdCardPath;
    /**
     * The field initializer runs before either constructor body, so both constructors start with
     * "false" here.
     */
    public String sampleFlag = "false";
    public String authorsStr;
    public String sdCardPath;
    public String isFavourite;

    public SlideView slideView;

    public List<String> getAuthors() {
        return authors;
    }

    public String getAuthorsStr() {
        return authorsStr;
    }

    public String getBookImgPath() {
        return bookImgPath;
    }

    public String getBookRecentOpenTime() {
        return bookRecentOpenTime;
    }

    public String getBookSdCardPath() {
        return bookSdCardPath;
    }

    public String getCoverId() {
        return coverId;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getDelete() {
        return delete;
    }

    public String getFirstOpen() {
        return firstOpen;
    }

    public String getHadDownload() {
        return hadDownload;
    }

    public String getId() {
        return id;
    }

    public BookEntityImages getImage() {
        return image;
    }

    public String getIsFavourite() {
        return isFavourite;
    }

    public String getIsTick() {
        return isTick;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getPurchasedDate() {
        return purchasedDate;
    }

    public String getReadingPercent() {
        return readingPercent;
    }

    public String getSampleFlag() {
        return sampleFlag;
    }

    public String getSdCardPath() {
        return sdCardPath;
    }

    public SlideView getSlideView() {
        return slideView;
    }

    public String getSync() {
        return sync;
    }

    public String getTitle() {
        return title;
    }

    public void setAuthors(List<String> authors) {
        this.authors = authors;
    }

    public void setAuthorsStr(String authorsStr) {
        this.authorsStr = authorsStr;
    }

    public void setBookImgPath(String bookImgPath) {
        this.bookImgPath = bookImgPath;
    }

    public void setBookRecentOpenTime(String bookRecentOpenTime) {
        this.bookRecentOpenTime = bookRecentOpenTime;
    }

    public void setBookSdCardPath(String bookSdCardPath) {
        this.bookSdCardPath = bookSdCardPath;
    }

    public void setCoverId(String coverId) {
        this.coverId = coverId;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public void setDelete(String delete) {
        this.delete = delete;
    }

    public void setFirstOpen(String firstOpen) {
        this.firstOpen = firstOpen;
    }

    public void setHadDownload(String hadDownload) {
        this.hadDownload = hadDownload;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImage(BookEntityImages image) {
        this.image = image;
    }

    public void setIsFavourite(String isFavourite) {
        this.isFavourite = isFavourite;
    }

    public void setIsTick(String isTick) {
        this.isTick = isTick;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void setPurchasedDate(String purchasedDate) {
        this.purchasedDate = purchasedDate;
    }

    public void setReadingPercent(String readingPercent) {
        this.readingPercent = readingPercent;
    }

    public void setSampleFlag(String sampleFlag) {
        this.sampleFlag = sampleFlag;
    }

    public void setSdCardPath(String sdCardPath) {
        this.sdCardPath = sdCardPath;
    }

    public void setSlideView(SlideView slideView) {
        this.slideView = slideView;
    }

    public void setSync(String sync) {
        this.sync = sync;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Lists most fields but leaves out isTick, isFavourite and slideView, so objects that differ
     * only in those print identically.
     */
    @Override
    public String toString() {
        return "BookEntity [id=" + id + ", sync=" + sync + ", delete=" + delete
                + ", createdDate=" + createdDate + ", purchasedDate="
                + purchasedDate + ", productCode=" + productCode + ", coverId="
                + coverId + ", title=" + title + ", image=" + image
                + ", authors=" + authors + ", firstOpen=" + firstOpen
                + ", bookImgPath=" + bookImgPath + ", readingPercent="
                + readingPercent + ", hadDownload=" + hadDownload
                + ", bookRecentOpenTime=" + bookRecentOpenTime
                + ", bookSdCardPath=" + bookSdCardPath + ", sampleFlag="
                + sampleFlag + ", authorsStr=" + authorsStr + ", sdCardPath="
                + sdCardPath + "]";
    }

    /**
     * Sets only productCode. Every other field except sampleFlag stays null, including
     * hadDownload, which the no-arg constructor sets to "true". For example, new
     * BookEntity("P1").getTitle() returns null, not "".
     */
    public BookEntity(String productCode) {
        this.productCode = productCode;
    }

    /**
     * Sets the core string fields to "" so their getters return "" rather than null, and sets
     * hadDownload to "true". authors, image, isTick, isFavourite, authorsStr, bookRecentOpenTime,
     * bookSdCardPath, sdCardPath and slideView stay null.
     */
    public BookEntity() {
        id = "";
        sync = "";
        delete = "";
        createdDate = "";
        purchasedDate = "";
        productCode = "";
        coverId = "";
        title = "";
        firstOpen = "";
        bookImgPath = "";
        readingPercent = "";
        hadDownload = "true";
    }
}
