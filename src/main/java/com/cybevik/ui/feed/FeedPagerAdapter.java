/*
 * Pages through the feed fragments passed in, giving each position the fragment at that list
 * index.
 */
package com.cybevik.ui.feed;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class FeedPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Fragment> fragments;
    private Context context;

    public FeedPagerAdapter(Context context, FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.context = context;
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {

        return fragments.get(position);
    }

    @Override
    public int getCount() {

        // Always two pages, so the list must hold at least two fragments or getItem throws.
        return 2;
    }
}
