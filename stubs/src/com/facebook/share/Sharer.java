/*
 * Stand-in for the Facebook SDK (a sign-in and social service that cannot be had here); only the
 * members the app calls. What a share gives back.
 */
package com.facebook.share;

public interface Sharer {

	class Result {
	}
}
