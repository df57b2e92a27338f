/*
 * Presents the reader's display settings as a preference screen and writes each change straight to
 * a per-customer settings store, keyed by the customer code from the loaded auth result. onCreate
 * loads the saved library settings, copies them onto the application object and into the list
 * preferences, then registers this activity as change and click listener on all seven preferences.
 * onPreferenceChange turns the chosen list index into a stored word and switches related
 * preferences on or off, so scroll direction, page animation and column count limit one another.
 * Brightness is handled both in onPreferenceChange and in messageHandler, which is handed to the
 * seek bar preference; stored system values are 2.55 times the percentage shown.
 */
package com.selrefen.ereader.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;

import com.selrefen.ereader.R;
import com.selrefen.ereader.application.SelrefenApplication;
import com.selrefen.ereader.bean.AuthResult;
import com.selrefen.ereader.bean.LibrarySettingBean;
import com.selrefen.ereader.util.AnimationPreference;
import com.selrefen.ereader.util.SeekBarPreference;

import unnamed.BookDataManager;
import unnamed.CustomerManager;

public class ViewOptionActivity extends PreferenceActivity implements OnPreferenceClickListener,
		OnPreferenceChangeListener {

	public SelrefenApplication application;

	public BookDataManager settingsStore;

	public ActionBar actionBar;

	public SeekBarPreference brightnessPreference;

	public ListPreference backgroundPreference;

	public ListPreference fontSizePreference;

	public ListPreference marginPreference;

	public AnimationPreference animationPreference;

	public ListPreference directionPreference;

	public ListPreference columnPreference;

	/**
	 * Last percentage received from the seek bar in onPreferenceChange; message 2 in
	 * messageHandler commits this value.
	 */
	public int brightnessValue;

	/**
	 * Copy of brightnessValue taken when message 2 arrives, used by message 3 to reset the seek
	 * bar.
	 */
	public int savedBrightness;

	/**
	 * Boxed flag, false until message 2 sets it; it decides whether message 3 restores
	 * savedBrightness or the stored library brightness.
	 */
	public Boolean brightnessOverride = false;

	public AuthResult authResult;

	public LibrarySettingBean librarySetting;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so the screen is built with it.
		setTheme(R.style.Theme_Base_AppCompat_Light_DarkActionBar);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		super.onCreate(savedInstanceState);

		actionBar = getActionBar();
		actionBar.setTitle("Preferences");
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_22));
		addPreferencesFromResource(R.xml.settings_fragment);
		settingsStore = BookDataManager.getInstance(this);
		authResult = CustomerManager.loadAuthResult(this);
		// Settings are loaded for this customer code, and every store write below passes the same
		// code.
		librarySetting = settingsStore.loadLibrarySettings(authResult.getCustomerCode());
		application = (SelrefenApplication) getApplication();
		application.setFontSizeLabel(librarySetting.getFontSize());
		application.setMarginSizeLabel(librarySetting.getMarginSize());
		application.setScreenColorLabel(librarySetting.getScreenColor());
		application.setColumnsNumberLabel(librarySetting.getColumnsNumber());
		application.setScrollDirectionLabel(librarySetting.getPageScrollDirection());

		brightnessPreference = (SeekBarPreference) findPreference("brightness");
		// The seek bar receives the customer code and messageHandler, whose messages 2, 3 and 4
		// are handled at the end of this class.
		brightnessPreference.setSettingKey(authResult.getCustomerCode());
		brightnessPreference.setMessageHandler(messageHandler);

		backgroundPreference = (ListPreference) findPreference("day_bg");
		// The summary repeats the stored color word, for example "For night mode".
		backgroundPreference.setSummary("For " + librarySetting.getScreenColor() + " mode");
		backgroundPreference.setValue(librarySetting.getScreenColor());
		fontSizePreference = (ListPreference) findPreference("font_size");
		fontSizePreference.setValue(librarySetting.getFontSize());
		marginPreference = (ListPreference) findPreference("margin_size");
		marginPreference.setValue(librarySetting.getMarginSize());
		// Unlike the list preferences, the animation preference is not given a starting value from
		// librarySetting here.
		animationPreference = (AnimationPreference) findPreference("animation");

		directionPreference = (ListPreference) findPreference("direction");

		directionPreference.setValue(librarySetting.getPageScrollDirection());

		columnPreference = (ListPreference) findPreference("column");

		columnPreference.setValue(librarySetting.getColumnsNumber());

		// This activity is the change listener for every preference; onPreferenceClick consumes
		// all clicks without acting.
		brightnessPreference.setOnPreferenceChangeListener(this);
		backgroundPreference.setOnPreferenceChangeListener(this);
		fontSizePreference.setOnPreferenceChangeListener(this);
		marginPreference.setOnPreferenceChangeListener(this);
		animationPreference.setOnPreferenceChangeListener(this);
		directionPreference.setOnPreferenceChangeListener(this);
		columnPreference.setOnPreferenceChangeListener(this);
		brightnessPreference.setOnPreferenceClickListener(this);
		backgroundPreference.setOnPreferenceClickListener(this);
		fontSizePreference.setOnPreferenceClickListener(this);
		marginPreference.setOnPreferenceClickListener(this);
		animationPreference.setOnPreferenceClickListener(this);
		directionPreference.setOnPreferenceClickListener(this);
		columnPreference.setOnPreferenceClickListener(this);
		// Vertical scrolling disables the animation and column choices, the same rule
		// onPreferenceChange applies when direction index 1 is picked; the value is read from the
		// application, which onPreferenceChange updates.
		if (application.getScrollDirection().equals("vertical")) {
			animationPreference.setEnabled(false);
			columnPreference.setEnabled(false);
		} else {
			animationPreference.setEnabled(true);
			columnPreference.setEnabled(true);
		}
		// The column group keeps the column preference only when the display is wider than tall;
		// otherwise the group is emptied and its title blanked, so no column count can be chosen
		// in portrait.
		if (isLandscape().equals("true"))
			((PreferenceGroup) findPreference("columnsnumber")).addItemFromInflater(columnPreference);
		else {
			((PreferenceGroup) findPreference("columnsnumber")).removeAll();
			((PreferenceGroup) findPreference("columnsnumber")).setTitle("");
		}

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event, with repeat count 0, finishes with RESULT_OK; repeats from a
		// held key go to default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			setResult(RESULT_OK);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The Up button finishes with RESULT_OK like back; every item returns true, so none reaches
	 * default handling.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				setResult(RESULT_OK);
				finish();
				break;
			default:
				break;
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen resets brightness through CustomerManager only when it reports an
		// override.
		if (CustomerManager.isBrightnessOverridden(this)) {
			CustomerManager.restoreBrightness(0, this);
		}
	}

	/**
	 * Each block checks identity against one preference and maps the index from findIndexOfValue
	 * to a fixed word; a value not among the entries gives -1, matches no case and stores nothing.
	 * The result is always true, so the preference always accepts newValue.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		int index;
		if (backgroundPreference == preference) {
			// For example index 1 stores "night" and sets the summary to "For night mode".
			index = backgroundPreference.findIndexOfValue((String) newValue);
			switch (index) {

				case 0:
					backgroundPreference.setSummary("For " + "day" + " mode");
					settingsStore.setScreenColor("day", authResult.getCustomerCode());
					break;
				case 1:
					backgroundPreference.setSummary("For " + "night" + " mode");
					settingsStore.setScreenColor("night", authResult.getCustomerCode());
					break;
				case 2:
					backgroundPreference.setSummary("For " + "sepia" + " mode");
					settingsStore.setScreenColor("sepia", authResult.getCustomerCode());
					break;
			}
		}

		if (fontSizePreference == preference) {
			// Indices 0 to 5 map to six sizes, "small" through "xxxlarge".
			index = fontSizePreference.findIndexOfValue((String) newValue);
			switch (index) {
				case 0:
					settingsStore.setFontSize("small", authResult.getCustomerCode());
					break;
				case 1:
					settingsStore.setFontSize("middle", authResult.getCustomerCode());
					break;
				case 2:
					settingsStore.setFontSize("large", authResult.getCustomerCode());
					break;
				case 3:
					settingsStore.setFontSize("xlarge", authResult.getCustomerCode());
					break;
				case 4:
					settingsStore.setFontSize("xxlarge", authResult.getCustomerCode());
					break;
				case 5:
					settingsStore.setFontSize("xxxlarge", authResult.getCustomerCode());
					break;
			}
		}
		if (marginPreference == preference) {
			index = marginPreference.findIndexOfValue((String) newValue);
			switch (index) {
				case 0:
					settingsStore.setMarginSize("small", authResult.getCustomerCode());
					break;
				case 1:
					settingsStore.setMarginSize("middle", authResult.getCustomerCode());
					break;
				case 2:
					settingsStore.setMarginSize("large", authResult.getCustomerCode());
					break;
			}
		}
		if (animationPreference == preference) {

			// Flip disables direction and column choices; slide and none enable them again. Any
			// other value stores nothing and changes no state.
			if (newValue.equals("flip")) {
				settingsStore.setPageTurnAnimation("flip", authResult.getCustomerCode());
				directionPreference.setEnabled(false);
				columnPreference.setEnabled(false);
			} else if (newValue.equals("slide")) {
				settingsStore.setPageTurnAnimation("slide", authResult.getCustomerCode());
				directionPreference.setEnabled(true);
				columnPreference.setEnabled(true);
			} else if (newValue.equals("none")) {
				settingsStore.setPageTurnAnimation("none", authResult.getCustomerCode());
				directionPreference.setEnabled(true);
				columnPreference.setEnabled(true);
			}
		}
		// Index 0 is horizontal and index 1 is vertical. The choice is also kept on the
		// application, where onCreate reads it back through getScrollDirection.
		if (directionPreference == preference) {
			// Index 0 enables animation and columns again, index 1 disables them.
			index = directionPreference.findIndexOfValue((String) newValue);
			switch (index) {
				case 0:
					settingsStore.setPageScrollDirection("horizontal", authResult.getCustomerCode());
					application.setScrollDirection("horizontal");
					animationPreference.setEnabled(true);
					columnPreference.setEnabled(true);
					break;
				case 1:
					settingsStore.setPageScrollDirection("vertical", authResult.getCustomerCode());
					application.setScrollDirection("vertical");
					animationPreference.setEnabled(false);
					columnPreference.setEnabled(false);
					break;
			}

		}

		// Two columns disable direction and animation; one column enables them again.
		if (columnPreference == preference) {

			index = columnPreference.findIndexOfValue((String) newValue);
			switch (index) {
				case 0:
					settingsStore.setColumnNumber("one", authResult.getCustomerCode());
					directionPreference.setEnabled(true);
					animationPreference.setEnabled(true);
					break;
				case 1:
					settingsStore.setColumnNumber("two", authResult.getCustomerCode());
					directionPreference.setEnabled(false);
					animationPreference.setEnabled(false);
					break;
			}

		}

		if (brightnessPreference == preference) {
			// The seek bar delivers an Integer percentage; the cast throws if another type
			// arrives.
			brightnessValue = (Integer) newValue;
			setWindowBrightness(brightnessValue);
		}
		return true;

	}


	// Sets the window brightness as a percentage, never below 10.
	public final void setWindowBrightness(int brightness) {
		// Input is raised to at least 10, then divided by 100 for the window: 5 becomes 10 and
		// 0.10f, 60 becomes 0.60f.
		int minBrightness = 10;

		if (brightness <= minBrightness) {
			brightness = minBrightness;
		}
		WindowManager.LayoutParams layout = getWindow().getAttributes();
		layout.screenBrightness = brightness / 100.0f;
		getWindow().setAttributes(layout);
	}


	@Override
	public void onResume() {
		super.onResume();
		// The system value is divided by 2.55 and rounded to a percentage, for example 128 / 2.55
		// = 50.2, giving 50; the same figure is computed again for the summary and seek bar.
		setWindowBrightness((int) Math.round(CustomerManager.getScreenBrightness(this) / 2.55));
		int currentValue = 0;
		double brightness = CustomerManager.getScreenBrightness(this);
		brightness = Math.round(brightness / 2.55);
		currentValue = (int) brightness;
		brightnessPreference.setSummary("" + currentValue);
		brightnessPreference.setBrightnessValue(currentValue);
	}

	/**
	 * Returns the strings "true" or "false", which onCreate compares with equals; a square display
	 * counts as not landscape.
	 */
	public String isLandscape() {
		Display display = getWindowManager().getDefaultDisplay();
		if (display.getWidth() > display.getHeight()) {
			return "true";
		}
		return "false";
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		return true;
	}

	/**
	 * Created with no Looper argument during construction, so it runs on the activity's main
	 * thread.
	 */
	public Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Messages posted by the brightness seek bar preference.
			switch (msg.what) {

				// Message 2 commits brightnessValue: it marks the local override, stores the
				// percentage and writes floor(2.55 × value) as system brightness, for example 50
				// gives 127.
				case 2:
					CustomerManager.setBrightnessOverride(ViewOptionActivity.this, false);
					brightnessOverride = true;
					savedBrightness = brightnessValue;
					brightnessPreference.setSummary("" + brightnessValue);
					settingsStore.setBrightness(brightnessValue, authResult.getCustomerCode());
					CustomerManager.setScreenBrightness(ViewOptionActivity.this, (int) Math
							.floor(2.55 * brightnessValue));
					break;

				case 3:

					// Message 3 resets the seek bar to savedBrightness after a message 2 override,
					// otherwise to the stored library brightness, which is also applied to the
					// window; it then continues into case 4.
					if (brightnessOverride) {
						brightnessPreference.setCurrentValue(savedBrightness);
					} else {
						brightnessPreference.setCurrentValue(librarySetting.getBrightness());
						setWindowBrightness(librarySetting.getBrightness());
					}
					// falls through to apply the value carried by the message

				case 4:
					// Shows msg.arg1 as the summary, sets CustomerManager's override flag, stores
					// the value and writes floor(2.55 × arg1) as system brightness.
					brightnessPreference.setSummary("" + msg.arg1);
					brightnessPreference.setBrightnessValue(msg.arg1);
					CustomerManager.setBrightnessOverride(ViewOptionActivity.this, true);
					settingsStore.setBrightness(msg.arg1, authResult.getCustomerCode());
					CustomerManager.setScreenBrightness(ViewOptionActivity.this, (int) Math
							.floor(2.55 * msg.arg1));
					break;
				default:
					break;
			}
		}
	};
}
