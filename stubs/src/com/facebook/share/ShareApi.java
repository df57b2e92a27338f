/*
 * Stand-in for the Facebook SDK (a sign-in and social service that cannot be had here); only the
 * members the app calls. The real one posts to the signed-in user's timeline; this one
 * takes the post into POSTED (refused when nobody is signed in) and answers at once.
 */
package com.facebook.share;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.share.model.ShareLinkContent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ShareApi {

	public static final List<ShareLinkContent> POSTED = new CopyOnWriteArrayList<>();

	public static void share(ShareLinkContent content, FacebookCallback<Sharer.Result> callback) {
		if (Profile.getCurrentProfile() == null) {
			callback.onError(new FacebookException("Not signed in"));
			return;
		}
		POSTED.add(content);
		callback.onSuccess(new Sharer.Result());
	}
}
