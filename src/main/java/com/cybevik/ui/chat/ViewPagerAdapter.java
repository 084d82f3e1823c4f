/*
 * Pages a fixed list of prebuilt views. Each page object is the view itself, added to the pager
 * when instantiated and removed when destroyed, so isViewFromObject compares identity.
 */
package com.cybevik.ui.chat;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {
		private List<View> views;

		/**
		 * The list is stored as given, and getCount reads its size on each call.
		 */
		public ViewPagerAdapter(List<View> View) {
			this.views = View;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView(views.get(position));
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager)container).addView(views.get(position));
			return views.get(position);
		}

		@Override
		public boolean isViewFromObject(View container, Object object) {
			return container == object;
		}
	}
