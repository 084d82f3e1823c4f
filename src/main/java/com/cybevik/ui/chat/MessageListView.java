/*
 * Message list widget with the constructor used when inflating TopLoadMoreListView from XML
 * layouts.
 */
package com.cybevik.ui.chat;

import android.content.Context;
import android.util.AttributeSet;

import com.cybevik.ui.base.widget.TopLoadMoreListView;

public class MessageListView extends TopLoadMoreListView {

	public MessageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
