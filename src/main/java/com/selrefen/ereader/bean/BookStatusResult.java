/*
 * Serializable record describing one reading position or bookmark for a book. It holds the product
 * code, an XPath location, overall and chapter progress, dates and notes, plus the status, message
 * and error code of the reply that carried it. ReadingBookMarkListResult keeps a list of these as
 * its bookmarks. Every value, including the progress figures, is a string that the accessors pass
 * through unchanged.
 */
package com.selrefen.ereader.bean;

import java.io.Serializable;

public class BookStatusResult implements Serializable {
    public static final long serialVersionUID = 1L;
    public String message;
    public String status;
    public String id;
    public String errorCode;
    public String markDate;
    public String notes;
    /**
     * Location inside the chapter document as an XPath string; because the name starts with a
     * lower-case x, its accessors are getxPath and setxPath.
     */
    public String xPath;
    /**
     * progress and chapterProgress are separate strings, and nothing here relates one to the
     * other.
     */
    public String progress;
    public String productCode;
    public String date;
    public String chapter;
    public String chapterProgress;

    public String getChapter() {
        return chapter;
    }

    public String getChapterProgress() {
        return chapterProgress;
    }

    public String getDate() {
        return date;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getId() {
        return id;
    }

    public String getMarkDate() {
        return markDate;
    }

    public String getMessage() {
        return message;
    }

    public String getNotes() {
        return notes;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getProgress() {
        return progress;
    }

    public String getStatus() {
        return status;
    }

    public String getxPath() {
        return xPath;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    public void setChapterProgress(String chapterProgress) {
        this.chapterProgress = chapterProgress;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMarkDate(String markDate) {
        this.markDate = markDate;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setxPath(String xPath) {
        this.xPath = xPath;
    }

    /**
     * Prints all twelve instance fields in declaration order, leaving out only the static
     * serialVersionUID.
     */
    @Override
    public String toString() {
        return "BookStatusResult [message=" + message + ", status=" + status
                + ", id=" + id + ", errorCode=" + errorCode + ", markDate="
                + markDate + ", notes=" + notes + ", xPath=" + xPath
                + ", progress=" + progress + ", productCode=" + productCode
                + ", date=" + date + ", chapter=" + chapter
                + ", chapterProgress=" + chapterProgress + "]";
    }
}
