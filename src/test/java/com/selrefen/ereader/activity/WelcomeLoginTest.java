/*
 * Checks the first screens: WelcomeActivity starts nothing at once, then after a delay starts
 * LoginActivity and finishes, and LoginActivity enables its login button only while both fields
 * hold non-blank text.
 */
package com.selrefen.ereader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeLoginTest {

    @Test
    public void firstRunShowsWelcomeThenLogin() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertNull(shadowOf(welcome).getNextStartedActivity());

        // One second of looper time lets the delayed start run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void loginButtonNeedsBothFieldsFilled() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText user = login.getUsernameInput();
        EditText password = login.getPasswordInput();
        Button button = login.loginButton;
        assertFalse(button.isEnabled());

        user.setText("reader");
        assertFalse(button.isEnabled());
        // Text made only of whitespace counts as empty, here for the password and below for the
        // username.
        password.setText("   ");
        assertFalse(button.isEnabled());
        password.setText("secret");
        assertTrue(button.isEnabled());
        user.setText(" ");
        assertFalse(button.isEnabled());
    }
}
