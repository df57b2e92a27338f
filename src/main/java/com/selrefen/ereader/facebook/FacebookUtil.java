package com.selrefen.ereader.facebook;

import android.app.Activity;
import android.net.Uri;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.selrefen.ereader.R;

import java.util.Collections;

import unnamed.ShareContent;
import unnamed.BookShareContent;

/**
 * Posts the book (or the selected text) to Facebook as a link. A post asked for while nobody is
 * signed in is kept as the pending action, the sign-in starts, and the post goes out when the
 * profile tracker sees the signed-in user. The callers save the pending action's name across
 * recreation.
 */
public class FacebookUtil {

	private enum PendingAction {
		NONE, POST_STATUS_UPDATE
	}

	private final Activity activity;
	private final CallbackManager callbackManager = CallbackManager.Factory.create();
	private PendingAction pendingAction = PendingAction.NONE;
	private ShareLinkContent content;

	private final ProfileTracker profileTracker = new ProfileTracker() {
		@Override
		protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
			if (currentProfile != null) {
				handlePendingAction();
			}
		}
	};

	private final FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
		@Override
		public void onSuccess(Sharer.Result result) {
			Toast.makeText(activity, R.string.facebook_share_successful, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onError(FacebookException error) {
			Toast.makeText(activity, R.string.share_network_error, Toast.LENGTH_SHORT).show();
		}
	};

	public FacebookUtil(Activity activity) {
		this.activity = activity;
	}

	public CallbackManager getCallbackManager() {
		return callbackManager;
	}

	public void setPendingActionByName(String name) {
		pendingAction = name == null ? PendingAction.NONE : PendingAction.valueOf(name);
	}

	public String getPendingActionName() {
		return pendingAction.name();
	}

	public void startProfileTracking() {
		profileTracker.startTracking();
	}

	public void stopProfileTracking() {
		profileTracker.stopTracking();
	}

	/** The selected text of the reading page, with its book's title and page. */
	public void setShareContent(ShareContent shareContent) {
		setContent(shareContent.title, shareContent.url, shareContent.text);
	}

	/** The finished book: title, page and author. */
	public void setShareContent(BookShareContent shareContent) {
		setContent(shareContent.title, shareContent.url, shareContent.authorName);
	}

	private void setContent(String title, String url, String description) {
		content = new ShareLinkContent.Builder().setContentTitle(title).setContentDescription(description)
				.setContentUrl(Uri.parse(url)).build();
	}

	/** Posts the content, signing in first when nobody is signed in. */
	public void requestPostStatusUpdate() {
		pendingAction = PendingAction.POST_STATUS_UPDATE;
		if (Profile.getCurrentProfile() != null) {
			handlePendingAction();
		} else {
			LoginManager.getInstance().logInWithPublishPermissions(activity,
					Collections.singletonList("publish_actions"));
		}
	}

	private void handlePendingAction() {
		PendingAction action = pendingAction;
		pendingAction = PendingAction.NONE;
		if (action == PendingAction.POST_STATUS_UPDATE) {
			ShareApi.share(content, shareCallback);
		}
	}
}
