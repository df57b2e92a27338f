/*
 * Stand-in for the Facebook SDK (a sign-in and social service that cannot be had here); only the
 * members the app calls. The signed-in user: LoginManager sets it, and the trackers are told.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public class Profile {

	static final List<ProfileTracker> TRACKERS = new ArrayList<>();
	private static Profile currentProfile;

	public static Profile getCurrentProfile() {
		return currentProfile;
	}

	public static void setCurrentProfile(Profile profile) {
		Profile old = currentProfile;
		currentProfile = profile;
		for (ProfileTracker tracker : new ArrayList<>(TRACKERS)) {
			// Told at once, unlike the SDK's broadcast.
			tracker.onCurrentProfileChanged(old, profile);
		}
	}
}
