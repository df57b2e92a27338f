package com.selrefen.ereader.util;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * The page-turn animation: a list whose values ("flip", "slide", "none") come from the XML and
 * reach the change listener as the String chosen.
 */
public class AnimationPreference extends ListPreference {

	public AnimationPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
