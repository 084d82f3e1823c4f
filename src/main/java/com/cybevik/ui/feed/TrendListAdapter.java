/*
 * Shows the replies of one forum floor as chat-style rows, with one layout for replies posted by
 * the current user and another for everyone else. getItemViewType and getView make the same choice
 * from User.current(), and getViewTypeCount declares both types, so a recycled row already carries
 * the right layout. setFeed must supply the floor before the list draws; a null floor or reply
 * list yields zero rows.
 */
package com.cybevik.ui.feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cybevik.R;
import com.cybevik.model.ForumFloor;
import com.cybevik.model.ForumReply;
import com.cybevik.model.User;
import com.cybevik.ui.ProfileUI;
import com.cybevik.ui.base.image.CircularImage;
import com.cybevik.util.SensitiveWords;
import com.cybevik.util.TimeUtils;

import java.util.ArrayList;

public class TrendListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	/**
	 * Floor whose replies are listed; until setFeed runs it is null, and getCount and getItem then
	 * report nothing.
	 */
	private ForumFloor feed;
	private int layoutMode = 0;

	/**
	 * Position drawn with the grey highlight in getView; -1 matches no row.
	 */
	private int selectedPosition = -1;

	private int replyMargin = 0;
	
	public TrendListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		this.context = context;
	}

	/**
	 * Leaves an empty list instead of null, so getCount returns 0 and later lookups still find a
	 * list.
	 */
	public void clearReplies() {
		feed.replies = new ArrayList<ForumReply>();
	}
	
	public void setLayoutMode(int mode) {
		layoutMode = mode;
	}

	public void setFeed(ForumFloor feed) {
		this.feed = feed;
	}

	public void setReplyMargin(int replyMargin) {
		this.replyMargin = replyMargin;
	}

	@Override
	public int getCount() {
		if (feed != null && feed.replies != null && feed.replies.size() > 0) {
			return feed.replies.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		if (feed != null && feed.replies != null && feed.replies.size() > 0) {
			return feed.replies.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		Log.d("TrendListAdapter", "getItemId: " + position);
		// Uses the reply's own id when a reply exists at that position, and falls back to the
		// position otherwise.
		ForumReply reply = (ForumReply) getItem(position);
		return reply != null ? reply.id : position;
	}
	/**
	 * Type 0 for the current user's own replies and 1 for others; this must agree with the layout
	 * getView inflates.
	 */
	@Override
	public int getItemViewType(int position) {

		ForumReply reply = feed.replies.get(position);
		User user = User.current();
		if (reply.userId == user.id) {
			return 0;
		}
		return 1;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View result = null;

		ForumReply reply = feed.replies.get(position);
		User user = User.current();
		TrendReplyHolder replyHolder;
		// A fresh row inflates the layout matching the reply's author; a recycled row can be used
		// as it is because it came from the same view type.
		if (convertView == null) {
			if (reply.userId == user.id) {
				result = inflater.inflate(R.layout.feed_reply_item_from, null);
			} else {
				result = inflater.inflate(R.layout.feed_reply_item_to, null);
			}
			replyHolder = new TrendReplyHolder();
			replyHolder.contentView = (TextView) result
					.findViewById(R.id.description_tv);
			replyHolder.dateView = (TextView) result.findViewById(R.id.date);
			replyHolder.avatarView = (CircularImage) result
					.findViewById(R.id.head_portrait_reply);

			result.setTag(replyHolder);
		} else {
			result = convertView;
			replyHolder = (TrendReplyHolder) convertView.getTag();
		}

		// Without an avatar URL the image is made invisible rather than gone, so it keeps its
		// space and the row layout does not shift; its old tap handler is also cleared.
		if (SensitiveWords.isNotEmpty(reply.avatar)) {
			replyHolder.avatarView.setVisibility(View.VISIBLE);
			replyHolder.avatarView.setImageUrl(reply.avatar + "!160");
			replyHolder.avatarView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ProfileUI.class);
					intent.putExtra("uid", reply.userId);
					context.startActivity(intent);
				}
			});
		} else {
			replyHolder.avatarView.setVisibility(View.INVISIBLE);
			replyHolder.avatarView.setOnClickListener(null);
		}
		// A zero time means no timestamp and clears the date text.
		if (reply.time != 0) {
			replyHolder.dateView.setText(TimeUtils.formatTime(reply.time));
		} else {
			replyHolder.dateView.setText("");
		}
		if (reply.content != null) {
			replyHolder.contentView.setText(reply.content);
		} else {
			replyHolder.contentView.setText("");
		}

		// 0x000000 has zero alpha, so unselected rows are transparent; the selected row gets a
		// light grey of 225, 225, 225.
		if (selectedPosition != position) {
			result.setBackgroundColor(0x000000);
		} else {
			result.setBackgroundColor(Color.rgb(225, 225, 225));
		}
		return result;
	}

	/**
	 * Caches a row's avatar, text and date views and is stored as the row's tag.
	 */
	class TrendReplyHolder {
		CircularImage avatarView;
		TextView contentView;
		TextView dateView;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

}
