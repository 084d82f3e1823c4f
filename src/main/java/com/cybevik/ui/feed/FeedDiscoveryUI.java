/*
 * Hosts two list fragments in a ViewPager with a two-button segmented control, keeping both in
 * step: a button click sets the page and a page change checks the matching button. The view is
 * inflated once and cached in rootView. Later onCreateView calls only detach it from its old
 * parent, so the fragments, adapter and listeners are built on the first call alone. The pager
 * opens on the second page, DiscoveryListUI, and the left title button opens SearchUserUI.
 */
package com.cybevik.ui.feed;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cybevik.R;
import com.cybevik.ui.CommonFragment;
import com.cybevik.ui.SearchUserUI;
import com.makeramen.segmented.SegmentedRadioGroup;

import java.util.ArrayList;

public class FeedDiscoveryUI extends CommonFragment implements OnClickListener {
	/**
	 * Static and set to the most recent instance whose view was first built.
	 */
	public static   FeedDiscoveryUI instance;
	public Fragment feedListFragment;
	public Fragment discoveryListFragment;
	private ViewPager viewPager;
	private FeedPagerAdapter pagerAdapter;
	private View rootView;
	public TextView clickToTop;
	public LinearLayout leftButton;
	private RadioButton buttonOne;
	private RadioButton buttonTwo;
	private SegmentedRadioGroup segmentGroup;
	/**
	 * Order fixes the page index: 0 is FeedListUI and 1 is DiscoveryListUI, matching button_one
	 * and button_two.
	 */
	private  ArrayList<Fragment> fragments;

	private void initPageListener() {
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				// Positions other than 0 and 1 leave both buttons unchanged.
				switch (position) {
				case 0:
					buttonOne.setChecked(true);
					break;
				case 1:
					buttonTwo.setChecked(true);
					break;

				}
			}
		});
	}
	
	public void initLeftButton(){
		leftButton = (LinearLayout) rootView.findViewById(R.id.title_left_image_btn);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setClickable(true);
		leftButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getActivity(),SearchUserUI.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_one:
			viewPager.setCurrentItem(0);
			break;
		case R.id.button_two:
			viewPager.setCurrentItem(1);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("WrongViewCast")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A view can have only one parent, so the cached view is removed from its old container
		// before it is returned again.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		} else {
			rootView = inflater.inflate(R.layout.activity_feed_dis, null);
			instance=this;
			clickToTop = (TextView) rootView.findViewById(R.id.click_to_top);
			initLeftButton();
			fragments = new ArrayList<Fragment>();
			feedListFragment = FeedListUI.newInstance(getActivity());
			discoveryListFragment = DiscoveryListUI.newInstance(getActivity());
			fragments.add(feedListFragment);
			fragments.add(discoveryListFragment);
			
			segmentGroup=(SegmentedRadioGroup) rootView.findViewById(R.id.segment_group);
			segmentGroup.a(R.drawable.segment_radio_left2, R.drawable.segment_radio_right2);
			// 设置viewpager，segmentGroup切换事件
			buttonOne = (RadioButton) rootView.findViewById(R.id.button_one);
			buttonTwo = (RadioButton) rootView.findViewById(R.id.button_two);
			buttonOne.setOnClickListener(this);
			buttonTwo.setOnClickListener(this);
			if (pagerAdapter == null) {
				pagerAdapter = new FeedPagerAdapter(getActivity(), getChildFragmentManager(), this.fragments);
			}
			if (viewPager == null) {
				viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
				// With a limit of 1 and only two pages, both list fragments stay alive while
				// either page is showing.
				viewPager.setOffscreenPageLimit(1);
				viewPager.setAdapter(pagerAdapter);
				initPageListener();
				// Button two is checked together with the opening page so the control matches page
				// 1 before any swipe.
				buttonTwo.setChecked(true);
				viewPager.setCurrentItem(1);
			}
		}
		return rootView;
	}

}
