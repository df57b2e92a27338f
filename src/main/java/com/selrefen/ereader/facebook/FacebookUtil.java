package com.selrefen.ereader.facebook;

import android.app.Activity;

import com.facebook.CallbackManager;

import unnamed.ShareContent;
import unnamed.ShareContent2;

/**
 * Placeholder for sharing to Facebook, which the issue "Rate, review and share" writes.
 */
public class FacebookUtil {

	public FacebookUtil(Activity activity) {
		throw new UnsupportedOperationException("Rate, review and share");
	}

	public CallbackManager getCallbackManager() {
		throw new UnsupportedOperationException("Rate, review and share");
	}

	public void setPendingActionByName(String name) {
		throw new UnsupportedOperationException("Rate, review and share");
	}

	public String getPendingActionName() {
		throw new UnsupportedOperationException("Rate, review and share");
	}

	public void startProfileTracking() {
		throw new UnsupportedOperationException("Rate, review and share");
	}

	public void stopProfileTracking() {
		throw new UnsupportedOperationException("Rate, review and share");
	}

	public void setCallback(ShareContent shareContent) {
		throw new UnsupportedOperationException("Rate, review and share");
	}

	public void setCallback(ShareContent2 shareContent) {
		throw new UnsupportedOperationException("Rate, review and share");
	}

	public void requestPostStatusUpdate() {
		throw new UnsupportedOperationException("Rate, review and share");
	}
}
