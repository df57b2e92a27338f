/*
 * Serializable record of one highlight or note in a book. It holds the text range as start and end
 * XPaths with offsets, plus the selected words, note text, colour, chapter position, reading
 * percent, customer code and device token. getRangeXPathAndOffset packs the four range parts into
 * one comma-separated string; every other member just stores or returns a string field. No
 * toString is declared, so printing gives Object's default class-and-hash form.
 */
package com.selrefen.ereader.bean;

import java.io.Serializable;

public class HighLightOrNoteRequestResult implements Serializable {
    public static final long serialVersionUID = 1L;

    /**
     * id and highLightOrNoteId are separate fields with their own accessors; nothing here copies
     * one into the other.
     */
    public String id;
    public String startOffset;

    public String productCode;
    public String date;
    public String chapter;
    public String chapterProgress;
    public String readingPercent;

    public String selectedWord;

    public String getNotes() {
        return notes;
    }

    public String getText() {
        return text;
    }

    public String notes;
    public String text;

    public String deviceToken;
    public String highLightOrNoteId;
    /**
     * Stored exactly as given; no colour format is checked here.
     */
    public String colour;
    public String dateStr;
    public String startXPath;
    public String endXPath;
    public String endOffset;
    public String customerCode;

    /**
     * oldNoteCount and oldNodeCount are distinct fields despite their similar names, each with its
     * own getter and setter.
     */
    public String oldNoteCount;

    public String oldNodeCount;

    /**
     * Node counts are kept as strings, so callers must parse them before doing any arithmetic.
     */
    public String newNodeCount;

    /**
     * chapterIndex is kept apart from chapter and chapterProgress, and nothing here keeps them
     * consistent with each other.
     */
    public String chapterIndex;

    public String getChapter() {
        return chapter;
    }

    public String getChapterIndex() {
        return chapterIndex;
    }

    public String getChapterProgress() {
        return chapterProgress;
    }

    public String getColour() {
        return colour;
    }

    public String getCustomerCode() {
        return customerCode;
    }

    public String getDate() {
        return date;
    }

    public String getDateStr() {
        return dateStr;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public String getEndOffset() {
        return endOffset;
    }

    public String getEndXPath() {
        return endXPath;
    }

    public String getHighLightOrNoteId() {
        return highLightOrNoteId;
    }

    public String getId() {
        return id;
    }

    public String getNewNodeCount() {
        return newNodeCount;
    }

    public String getOldNodeCount() {
        return oldNodeCount;
    }

    public String getOldNoteCount() {
        return oldNoteCount;
    }

    public String getProductCode() {
        return productCode;
    }

    /**
     * Joins startXPath, startOffset, endXPath and endOffset in that order, with commas and no
     * spaces. For example, "/body/p[2]", "4", "/body/p[3]", "10" gives
     * "/body/p[2],4,/body/p[3],10". StringBuilder appends a null part as the text "null".
     */
    public String getRangeXPathAndOffset() {
        StringBuilder sb = new StringBuilder();
        sb.append(startXPath);
        sb.append(",");
        sb.append(startOffset);
        sb.append(",");
        sb.append(endXPath);
        sb.append(",");
        sb.append(endOffset);
        return sb.toString();
    }

    public String getReadingPercent() {
        return readingPercent;
    }

    public String getSelectedWord() {
        return selectedWord;
    }

    public String getStartOffset() {
        return startOffset;
    }

    public String getStartXPath() {
        return startXPath;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    public void setChapterIndex(String chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    public void setChapterProgress(String chapterProgress) {
        this.chapterProgress = chapterProgress;
    }

    public void setColour(String colour) {
        this.colour = colour;
    }

    public void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDateStr(String dateStr) {
        this.dateStr = dateStr;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setEndOffset(String endOffset) {
        this.endOffset = endOffset;
    }

    public void setEndXPath(String endXPath) {
        this.endXPath = endXPath;
    }

    public void setHighLightOrNoteId(String highLightOrNoteId) {
        this.highLightOrNoteId = highLightOrNoteId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNewNodeCount(String newNodeCount) {
        this.newNodeCount = newNodeCount;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setOldNodeCount(String oldNodeCount) {
        this.oldNodeCount = oldNodeCount;
    }

    public void setOldNoteCount(String oldNoteCount) {
        this.oldNoteCount = oldNoteCount;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void setReadingPercent(String readingPercent) {
        this.readingPercent = readingPercent;
    }

    public void setSelectedWord(String selectedWord) {
        this.selectedWord = selectedWord;
    }

    public void setStartOffset(String startOffset) {
        this.startOffset = startOffset;
    }

    public void setStartXPath(String startXPath) {
        this.startXPath = startXPath;
    }

    public void setText(String text) {
        this.text = text;
    }
}
