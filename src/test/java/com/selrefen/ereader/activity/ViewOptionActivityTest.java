/*
 * Tests the reader's settings screen: how its choices reach an open ReadingPageActivity, how the
 * direction, animation and column choices lock each other out, and how the brightness slider
 * drives window and system brightness. signIn stores a guest user with customer code "sample",
 * whose library settings stored() reads back. choose fires a preference's change listener as its
 * dialog would. openBrightnessDialog clicks the brightness preference and returns its slider, and
 * system reads a Settings.System value, giving -1 when it is absent.
 */
package com.selrefen.ereader.activity;

import unnamed.FreshApp;
import org.junit.Rule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.selrefen.ereader.R;
import com.selrefen.ereader.application.SelrefenApplication;
import com.selrefen.ereader.bean.AuthResult;
import com.selrefen.ereader.bean.LibrarySettingBean;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import unnamed.BookDataManager;
import unnamed.CustomerManager;

@RunWith(RobolectricTestRunner.class)
public class ViewOptionActivityTest {

    @Rule
    public final FreshApp fresh = new FreshApp();

    /**
     * The Robolectric application, cast to SelrefenApplication where the scroll direction is set.
     */
    private Application app;

    /** The guest login (as LoginActivity's guest button) and the direction the reader keeps on the application. */
    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        AuthResult auth = new AuthResult();
        auth.setUserName("guest");
        auth.setCustomerCode("sample");
        // insertUser and saveAuthResult make "sample" the current customer, and initUserRecords
        // runs for that code before any settings are read.
        BookDataManager.getInstance(app).insertUser(auth);
        CustomerManager.saveAuthResult(app, auth);
        BookDataManager.getInstance(app).initUserRecords("sample");
        ((SelrefenApplication) app).setScrollDirection("horizontal");
    }

    /** What the preference does with a choice from its dialog. */
    private static boolean choose(Preference preference, String value) {
        // Only the listener runs, and its boolean is returned; the listener has to do whatever the
        // choice changes.
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    private LibrarySettingBean stored() {
        return BookDataManager.getInstance(app).loadLibrarySettings("sample");
    }

    /** Reader -> menu -> settings -> back: the reader reflows, recolours and recounts. */
    @Test
    public void theReaderAppliesTheChoicesOnReturn() throws Exception {
        // 153 of the system's 0-255 range is 60 %, which the reader applies as a window brightness
        // of 0.6.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 153);
        Intent book = new Intent(app, ReadingPageActivity.class).putExtra("productCode", "9781780789491")
                .putExtra("bookTitle", "Holy in Christ").putExtra("coverImagePath", "").putExtra("author_name", "Rev. Andrew Murray")
                .putExtra("file_name", "samples/9781780789491.epub").putExtra("list_view_display", true).putExtra("sample_epub", true);
        ReadingPageActivity reader = Robolectric.buildActivity(ReadingPageActivity.class, book).setup().get();
        // A ten-second wall-clock deadline shared by both waiting loops, so a stuck load fails
        // instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(reader.epubWebView).getLastLoadDataWithBaseURL() == null) {
            assertTrue("book not opened", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(0.6f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
        // the counter lays out the three chapters (two pages each), as their pages report back
        for (int i = 0; i < 3; i++) {
            Object counter = shadowOf(reader.calculatorWebView).getJavascriptInterface("MYHTMLOUT");
            // setAccessible lets invoke succeed even when the bridge class itself is not public.
            Method getScrollWidth = counter.getClass().getMethod("getScrollWidth", String.class);
            getScrollWidth.setAccessible(true);
            // A scroll width of twice the screen width means two pages per chapter, so three
            // chapters count to the 6 the next loop waits for.
            getScrollWidth.invoke(counter, "" + 2 * reader.calculatorWebView.getScreenWidth());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        while (reader.book.getTotalPageCount() != 6) {
            assertTrue("not counted", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Kept to show, with assertNotSame, that applying the settings reloads the chapter.
        Object chapter = shadowOf(reader.epubWebView).getLastLoadDataWithBaseURL();

        // The settings menu item starts ViewOptionActivity; it is built from that intent so its
        // result can be handed back to the reader.
        shadowOf(reader).clickMenuItem(R.id.menu_setting);
        Intent settings = shadowOf(reader).getNextStartedActivity();
        ViewOptionActivity activity = Robolectric.buildActivity(ViewOptionActivity.class, settings).setup().get();
        choose(activity.backgroundPreference, "night");
        choose(activity.fontSizePreference, "xlarge");
        choose(activity.marginPreference, "large");
        choose(activity.animationPreference, "none");
        // The choices are made through the listeners in this order; direction then column end on
        // vertical and two columns.
        choose(activity.directionPreference, "vertical");
        choose(activity.columnPreference, "two");
        // Back finishes the settings screen; its result code is then given to the reader through
        // receiveResult, with no data.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        shadowOf(reader).receiveResult(settings, shadowOf(activity).getResultCode(), null);
        // Gives the reader 300 ms of looper time to apply the settings and reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // Night gives a dark grey page with #CCCCCC text, xlarge gives a font size of 65, large
        // gives a margin of 42, and vertical enables the vertical scroll bar.
        assertEquals(Color.rgb(42, 42, 42), ((ColorDrawable) reader.pageBackgroundLayout.getBackground()).getColor());
        assertEquals(65, reader.epubWebView.getSettings().getDefaultFontSize());
        assertEquals(42, reader.epubWebView.getMargin());
        assertTrue(reader.epubWebView.isVerticalScrollBarEnabled());
        assertEquals("none", reader.librarySetting.getPageTurnAnimation());
        assertEquals("two", reader.epubWebView.getColumnsNumber());
        assertNotSame(chapter, shadowOf(reader.epubWebView).getLastLoadDataWithBaseURL());
        assertEquals("#CCCCCC", reader.epubWebView.fontColor);
        // -1 means the page count was reset for a recount, which starts again with the counter
        // loading chapter1.
        assertEquals(-1, reader.book.getTotalPageCount());
        assertTrue(shadowOf(reader.calculatorWebView).getLastLoadDataWithBaseURL().baseUrl.endsWith("chapter1.xhtml"));
    }

    @Test
    public void exclusiveChoicesDisableEachOther() {
        ((SelrefenApplication) app).setScrollDirection("vertical");
        ViewOptionActivity activity = Robolectric.buildActivity(ViewOptionActivity.class).setup().get();
        assertFalse(activity.animationPreference.isEnabled());
        assertFalse(activity.columnPreference.isEnabled());
        // portrait: the column group is emptied
        assertEquals(0, ((PreferenceGroup) activity.findPreference("columnsnumber")).getPreferenceCount());

        // The rules traced below: vertical disables animation and columns; an animation other than
        // "none" disables direction and columns; two columns disable direction and animation;
        // undoing a choice re-enables what it disabled.
        choose(activity.directionPreference, "horizontal");
        assertTrue(activity.animationPreference.isEnabled());
        assertTrue(activity.columnPreference.isEnabled());
        choose(activity.animationPreference, "flip");
        assertFalse(activity.directionPreference.isEnabled());
        assertFalse(activity.columnPreference.isEnabled());
        choose(activity.animationPreference, "none");
        assertTrue(activity.directionPreference.isEnabled());
        choose(activity.columnPreference, "two");
        assertFalse(activity.directionPreference.isEnabled());
        assertFalse(activity.animationPreference.isEnabled());
        choose(activity.columnPreference, "one");
        assertTrue(activity.directionPreference.isEnabled());
        assertTrue(activity.animationPreference.isEnabled());
        choose(activity.directionPreference, "vertical");
        assertFalse(activity.animationPreference.isEnabled());
        assertFalse(activity.columnPreference.isEnabled());

        // With the landscape qualifier, a new activity keeps the "column" preference in the
        // columnsnumber group.
        RuntimeEnvironment.setQualifiers("+land");
        ViewOptionActivity landscape = Robolectric.buildActivity(ViewOptionActivity.class).setup().get();
        assertEquals("column", ((PreferenceGroup) landscape.findPreference("columnsnumber")).getPreference(0).getKey());
    }

    private SeekBar openBrightnessDialog(ViewOptionActivity activity) {
        // performClick(PreferenceScreen) is hidden and is reached by reflection; the dialog's
        // custom frame holds the slider as its first child.
        ReflectionHelpers.callInstanceMethod(activity.brightnessPreference, "performClick",
                ClassParameter.from(PreferenceScreen.class, activity.getPreferenceScreen()));
        AlertDialog dialog = (AlertDialog) activity.brightnessPreference.getDialog();
        return (SeekBar) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
    }

    private int system(String name) {
        return Settings.System.getInt(app.getContentResolver(), name, -1);
    }

    @Test
    public void sliderSetsWindowBrightnessAndLeavingRestoresTheSystemMode() {
        // Automatic mode at level 128: 128/255 is about 50.2 %, which is shown as "50" and applied
        // as exactly 0.5, so the percent is rounded before use.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        ActivityController<ViewOptionActivity> controller = Robolectric.buildActivity(ViewOptionActivity.class).setup();
        ViewOptionActivity activity = controller.get();
        // the system's 0-255 level is shown and applied as a percent
        assertEquals(0.5f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals("50", activity.brightnessPreference.getSummary());

        SeekBar seekBar = openBrightnessDialog(activity);
        assertEquals(50, seekBar.getProgress());
        // Moving the slider changes only the window at once; storing it and writing the system
        // setting wait for onStopTrackingTouch.
        seekBar.setProgress(40);
        assertEquals(0.4f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        // Stopping at 40 stores 40 and shows "40", writes 40 % of 255 = 102 to the system, and
        // switches the mode to manual.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40, stored().getBrightness());
        assertEquals("40", activity.brightnessPreference.getSummary());
        assertEquals(102, system(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, system(Settings.System.SCREEN_BRIGHTNESS_MODE));

        // Pausing puts the automatic mode back and clears the override flag.
        controller.pause();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, system(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertFalse(CustomerManager.isBrightnessOverridden(app));
    }

    @Test
    public void dialogCancelAppliesTheOpeningValueAndOkConfirms() {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 153);
        ViewOptionActivity activity = Robolectric.buildActivity(ViewOptionActivity.class).setup().get();
        SeekBar seekBar = openBrightnessDialog(activity);
        // A value of 20 that Cancel must discard.
        seekBar.setProgress(20);
        ((AlertDialog) activity.brightnessPreference.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the opening 60 % is shown, stored and written, not the stored 50 the slider returns to
        assertEquals("60", activity.brightnessPreference.getSummary());
        assertEquals(60, stored().getBrightness());
        assertEquals(153, system(Settings.System.SCREEN_BRIGHTNESS));

        seekBar = openBrightnessDialog(activity);
        // OK at 80 stores 80, writes 204 (80 % of 255), sets the window to 0.8, and leaves the
        // override flag cleared.
        seekBar.setProgress(80);
        ((AlertDialog) activity.brightnessPreference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(80, stored().getBrightness());
        assertEquals(204, system(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(0.8f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertFalse(CustomerManager.isBrightnessOverridden(app));
    }
}
