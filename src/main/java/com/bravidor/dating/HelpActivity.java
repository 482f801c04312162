/*
 * Shows help pages in a swipeable ViewPager fed by HelpPagerAdapter through the support fragment
 * manager. A circle indicator bound to the pager marks the current page; it is cast to
 * CirclePageIndicator but held through the PageIndicator interface, so only that interface's
 * methods are used on it.
 */
package com.bravidor.dating;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Window;

import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

/**
 * Activity class is responsible to handle help screen
 *
 */
public class HelpActivity extends FragmentActivity {

    HelpPagerAdapter pagerAdapter;
    ViewPager viewPager;
    PageIndicator pageIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.help_screen);

        pagerAdapter = new HelpPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        // Bind the page indicator to the pager
        pageIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        pageIndicator.setViewPager(viewPager);
    }
}
