/*
 * Serializable reply carrying two lists of RecommandBookEntity items, one recommended and one by
 * author, together with the reply's status, message and error code.
 */
package com.selrefen.ereader.bean;

import java.io.Serializable;
import java.util.List;

/**
 * No serialVersionUID is declared, so Java derives one from the class structure, and any field
 * change makes earlier serialized copies unreadable.
 */
public class FinalPageEntity implements Serializable {
    public String status;
    public String message;
    public String errorCode;

    public List<RecommandBookEntity> recommended;
    public List<RecommandBookEntity> author;

    public List<RecommandBookEntity> getAuthor() {
        return author;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public List<RecommandBookEntity> getRecommended() {
        return recommended;
    }

    public String getStatus() {
        return status;
    }

    public void setAuthor(List<RecommandBookEntity> author) {
        this.author = author;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setRecommended(List<RecommandBookEntity> recommended) {
        this.recommended = recommended;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
