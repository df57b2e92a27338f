package com.selrefen.ereader.util;

import android.content.Context;
import android.os.Handler;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Placeholder for the brightness setting, which the issue "Reading settings" writes.
 */
public class SeekBarPreference extends Preference {

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		throw new UnsupportedOperationException("Reading settings");
	}

	public void setSettingKey(String settingKey) {
		throw new UnsupportedOperationException("Reading settings");
	}

	public void setMessageHandler(Handler handler) {
		throw new UnsupportedOperationException("Reading settings");
	}

	public void setBrightnessValue(int value) {
		throw new UnsupportedOperationException("Reading settings");
	}

	public void setCurrentValue(int value) {
		throw new UnsupportedOperationException("Reading settings");
	}
}
