/*
 * Opens the help screen and moves its two-page pager through the circle indicator. It then presses
 * "Let's start" on the second page and expects Login next, with the first-time help flag false.
 */
package com.bravidor.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.bravidor.common.AppUtils;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Two help pages behind a circle indicator; "Let's start" opens Login and clears the flag. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void letsStartOnTheSecondPageOpensLogin() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ViewPager pager = (ViewPager) help.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());

        CirclePageIndicator indicator = (CirclePageIndicator) help.findViewById(R.id.indicator);
        indicator.setCurrentItem(1);
        // The page change is posted to the main looper, so the looper is drained before the
        // pager's current item is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());

        // Looks up the button inside the pager's second child view.
        View letsStart = pager.getChildAt(1).findViewById(R.id.tvLetsStart);
        assertEquals(View.VISIBLE, letsStart.getVisibility());
        letsStart.performClick();

        Intent next = shadowOf(help).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(AppUtils.getBooleanPreference(help, help.getString(R.string.strFirstTimeHelp)));
    }
}
