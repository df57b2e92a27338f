/*
 * Serializable reply describing a user's rating and review state for a book. It holds a numeric
 * rating, flags for whether the book was rated and reviewed, the ReviewEntity itself, and the
 * reply's status, message and error code.
 */
package com.selrefen.ereader.bean;

import java.io.Serializable;

public class RatingReviewEntity implements Serializable {
	public String status;
	public String message;
	public String errorCode;
	public ReviewEntity review;
	/**
	 * Primitive fields default to 0 and false, so an object built without data reads as unrated
	 * and unreviewed; rated tells "not rated" apart from a rating of 0.
	 */
	public int rating;
	public boolean reviewed;
	public boolean rated;

	public String getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		return message;
	}

	public int getRating() {
		return rating;
	}

	public ReviewEntity getReview() {
		return review;
	}

	public String getStatus() {
		return status;
	}

	public boolean isRated() {
		return rated;
	}

	public boolean isReviewed() {
		return reviewed;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setRated(boolean rated) {
		this.rated = rated;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public void setReview(ReviewEntity review) {
		this.review = review;
	}

	public void setReviewed(boolean reviewed) {
		this.reviewed = reviewed;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
