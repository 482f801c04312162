/*
 * Gives the help pager a new HelpFragment for each position and passes position plus one as
 * current_page, so pages are numbered from 1.
 */
package com.bravidor.dating;

import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

class HelpPagerAdapter extends FragmentPagerAdapter {
    /**
     * Taken from the length of pageNumbers, which gives two pages.
     */
    private int pageCount = pageNumbers.length;
    protected static final String[] pageNumbers = {"1","2"};

    public HelpPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(final int index) {
        Fragment fragment = new HelpFragment();
        Bundle args = new Bundle();
        args.putInt("current_page", index + 1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return this.pageCount;
    }
}
