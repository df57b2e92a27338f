package com.selrefen.ereader.util;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Placeholder for the page-turn animation setting, which the issue "Reading settings" writes.
 */
public class AnimationPreference extends Preference {

	public AnimationPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		throw new UnsupportedOperationException("Reading settings");
	}
}
