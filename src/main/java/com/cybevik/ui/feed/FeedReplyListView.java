/*
 * A reply list view that can jump to its last row.
 */
package com.cybevik.ui.feed;

import android.content.Context;
import android.util.AttributeSet;

import com.cybevik.ui.base.widget.TopLoadMoreListView;

public class FeedReplyListView extends TopLoadMoreListView {

	public FeedReplyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void scrollToBottom() {
		// Posting delays the selection until queued layout has run, and it then uses the adapter
		// count at that moment, header rows included.
		post(new Runnable() {
			@Override
			public void run() {
				setSelection(getAdapter().getCount() - 1);
			}
		});
	}

}
