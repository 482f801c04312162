/*
 * routeAfterSplash builds a fresh splash on every call and returns the class name of the activity
 * it started. The test writes one preference between calls, so each call sees every flag written
 * by the steps before it.
 */
package com.bravidor.dating;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.bravidor.common.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The splash shows the copyright line, then routes after 2 s by the stored flags. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private String routeAfterSplash() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(splash.getString(R.string.strCopyrightMsg),
                ((TextView) splash.findViewById(R.id.tvVersion)).getText().toString());
        // This advances the paused main looper by exactly 2000 ms so the delayed route runs. If no
        // activity has been started by then, next is null and the next line fails the test with a
        // NullPointerException.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void routesToHelpThenLoginThenMain() {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(HelpActivity.class.getName(), routeAfterSplash());

        // The order matters. A fresh store routes to help. Clearing the first-time flag routes to
        // login. Only after that does clearing the login flag route to main.
        AppUtils.saveBooleanPreference(app, app.getString(R.string.strFirstTimeHelp), false);
        assertEquals(LoginActivity.class.getName(), routeAfterSplash());

        AppUtils.saveBooleanPreference(app, app.getString(R.string.logoinUser), false);
        assertEquals(MainActivity.class.getName(), routeAfterSplash());
    }
}
