/*
 * Stand-in for the Facebook SDK (a sign-in and social service that cannot be had here); only the
 * members the app calls. The real one opens Facebook's sign-in page; this one signs in at
 * once, granting any permission asked.
 */
package com.facebook.login;

import android.app.Activity;

import com.facebook.Profile;

import java.util.Collection;

public class LoginManager {

	private static final LoginManager INSTANCE = new LoginManager();

	public static LoginManager getInstance() {
		return INSTANCE;
	}

	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
		Profile.setCurrentProfile(new Profile());
	}
}
