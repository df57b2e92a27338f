/*
 * Stand-in for the Facebook SDK (a sign-in and social service that cannot be had here); only the
 * members the app calls. The answer to a share.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
