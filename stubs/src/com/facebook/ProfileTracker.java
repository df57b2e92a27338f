/*
 * Stand-in for the Facebook SDK (a sign-in and social service that cannot be had here); only the
 * members the app calls. While tracking, it is told each change of the signed-in user.
 */
package com.facebook;

/**
 * Starts untracked, unlike the SDK, whose constructor starts tracking.
 */
public abstract class ProfileTracker {

	public void startTracking() {
		Profile.TRACKERS.add(this);
	}

	public void stopTracking() {
		Profile.TRACKERS.remove(this);
	}

	protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);
}
