/*
 * Calls the two load-more list views' scroll callbacks directly, with first-visible, visible and
 * total counts, and counts how often each asks its listener for more. The bottom list asks once
 * the last item is visible (16 + 5 reaches 21, 10 + 5 does not). The top list asks when the first
 * visible item is 0 during a fling. Each asks only once until finishLoading lets it ask again.
 */
package com.cybevik.ui.base.widget;

import static org.junit.Assert.assertEquals;

import android.widget.AbsListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoadMoreListsTest {
	/**
	 * JUnit creates a new instance for each test, so the count starts at 0 in each.
	 */
	private int asked;

	@Test
	public void loadMoreListAsksOnceAtTheEndUntilTheLoadFinishes() {
		LoadMoreListView list = new LoadMoreListView(RuntimeEnvironment.getApplication());
		list.enableLoadMore();
		list.setOnLoadMoreListener(() -> asked++);
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		list.onScroll(list, 10, 5, 21);
		assertEquals(0, asked);
		list.onScroll(list, 16, 5, 21);
		list.onScroll(list, 16, 5, 21);
		assertEquals(1, asked);
		list.finishLoading();
		list.onScroll(list, 16, 5, 21);
		assertEquals(2, asked);
	}

	@Test
	public void topLoadListAsksWhenFlungToTheTop() {
		TopLoadMoreListView list = new TopLoadMoreListView(RuntimeEnvironment.getApplication());
		list.setOnLoadMoreListener(() -> asked++);
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		list.onScroll(list, 3, 5, 20);
		assertEquals(0, asked);
		list.onScroll(list, 0, 5, 20);
		list.onScroll(list, 0, 5, 20);
		assertEquals(1, asked);
		list.finishLoading();
		list.onScroll(list, 0, 5, 20);
		assertEquals(2, asked);
	}
}
