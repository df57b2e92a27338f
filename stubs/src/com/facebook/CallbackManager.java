/*
 * Stand-in for the Facebook SDK (a sign-in and social service that cannot be had here); only the
 * members the app calls. A CallbackManager takes the results of the Facebook activities; this one
 * knows of none, so it handles nothing.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return (requestCode, resultCode, data) -> false;
		}
	}
}
