/*
 * Supplies a fixed list of fragments to a ViewPager through FragmentStatePagerAdapter. The page
 * count is the list size, page i is the fragment at index i, and the list is kept by reference as
 * passed.
 */
package com.cybevik.ui.setting;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class FragmentTabAdapter extends FragmentStatePagerAdapter {
	private ArrayList<Fragment> fragments;
	private Context context;

	public FragmentTabAdapter(Context context,FragmentManager fm,ArrayList<Fragment> fragments) {
		super(fm);
		this.context=context;
		this.fragments = fragments;
	}

	@Override
	public int getCount() {

		return fragments.size();
	}

	@Override
	public Fragment getItem(int position) {

		return fragments.get(position);
	}
}
