/*
 * Runs the splash and the screen it routes to, printing each screen's class name and the visible,
 * non-empty texts in its view tree. start lets 2 s of main-looper time pass so the splash starts
 * its next activity. It then builds that activity from the very intent the splash sent and drains
 * the looper before printing. Nothing is asserted, so the run fails only on a thrown error.
 */
package com.bravidor.dating;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stub.server.WebServiceStub;

/**
 * Starts the web service stand-in (stub.server.WebServiceStub at R.string.baseurl) and the app in
 * its host the way a phone does (TapOnApplication, then the launcher SplashActivity) under
 * Robolectric, and prints each screen that shows and the texts on it: the
 * splash, then the screen it routes to. Not part of the test run: `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        WebServiceStub.start(RuntimeEnvironment.getApplication().getString(R.string.baseurl));
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        print(splash);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Robolectric only records started intents and never launches them. Building the activity
        // from the captured intent gives the next screen the extras the splash put in it.
        Activity screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
        // This runs the tasks the new screen posted to the main looper during setup, so the texts
        // those tasks set are printed as well.
        shadowOf(Looper.getMainLooper()).idle();
        print(screen);
    }

    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // If the named class is not an Activity, asSubclass throws ClassCastException. A class
            // that cannot be found becomes an AssertionError carrying the cause.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== screen: " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // A view that is not visible hides its whole subtree, so the walk returns here without
        // visiting any children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their labels and contents are printed;
        // empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
