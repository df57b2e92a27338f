package com.selrefen.ereader.util;

import android.content.Context;
import android.os.Handler;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * Brightness in percent (0 to 100) on a slider in a dialog. Every move goes to the change
 * listener as an Integer; the message handler gets 4 (arg1: the percent to apply) when a drag
 * ends, 2 when OK confirms the slider's value, and 3 (arg1: the percent the dialog opened with)
 * when the dialog is cancelled.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	private Handler messageHandler;

	private SeekBar seekBar;

	private int brightnessValue;

	private int openedValue;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The customer code: the key this preference keeps its confirmed value under. */
	public void setSettingKey(String settingKey) {
		setKey(settingKey);
	}

	public void setMessageHandler(Handler handler) {
		messageHandler = handler;
	}

	/** The percent the slider opens at. */
	public void setBrightnessValue(int value) {
		brightnessValue = value;
	}

	/** Puts the slider at the percent given (the change listener hears of it). */
	public void setCurrentValue(int value) {
		brightnessValue = value;
		if (seekBar != null) {
			seekBar.setProgress(value);
		}
	}

	@Override
	protected View onCreateDialogView() {
		seekBar = new SeekBar(getContext());
		seekBar.setMax(100);
		seekBar.setPadding(48, 48, 48, 48);
		seekBar.setOnSeekBarChangeListener(this);
		return seekBar;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		openedValue = brightnessValue;
		seekBar.setProgress(brightnessValue);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			brightnessValue = seekBar.getProgress();
			persistInt(brightnessValue);
			messageHandler.sendEmptyMessage(2);
		} else {
			messageHandler.obtainMessage(3, openedValue, 0).sendToTarget();
		}
	}

	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		callChangeListener(progress);
	}

	public void onStartTrackingTouch(SeekBar bar) {
	}

	public void onStopTrackingTouch(SeekBar bar) {
		messageHandler.obtainMessage(4, bar.getProgress(), 0).sendToTarget();
	}
}
