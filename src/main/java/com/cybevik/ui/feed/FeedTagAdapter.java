/*
 * Binds one row per feed through a ViewHolder kept in the row's tag, and skips rebinding when the
 * holder already shows the same Feed object. A row's floor container starts with the feed's own
 * top-level replies. It is then grown page by page through showFloorPage, or replaced through
 * showPreviewFloors. Tapping a floor opens a FeedTagListFullFloorView over the list, and
 * addReplyToFloor puts a server reply either into that panel or under the row. Rows find their
 * feed again by id rather than by position.
 */
package com.cybevik.ui.feed;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cybevik.R;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.model.BaseModel;
import com.cybevik.model.Feed;
import com.cybevik.model.FeedReply;
import com.cybevik.model.ForumFloor;
import com.cybevik.model.ForumReply;
import com.cybevik.ui.ProfileUI;
import com.cybevik.ui.base.image.CircularImage;
import com.cybevik.ui.base.image.WebImageView;
import com.cybevik.ui.base.widget.LoadMoreListView;
import com.cybevik.util.SensitiveWords;
import com.cybevik.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of FeedTagListUI: each feed with its first floors (those of its replies that answer no
 * reply), the later floors paged in through FeedTagListUI.loadFloors, and a floor opened in full
 * as the reply panel.
 */
public class FeedTagAdapter extends BaseAdapter {
	private final List<Feed> feeds = new ArrayList<Feed>();
	private final Context context;
	private final FeedTagListUI tagListUI;
	/**
	 * Shared by all rows; setHeaderVisible redraws every row to apply it.
	 */
	private boolean headerVisible;
	/** The floor opened in full; it stays set after closing, closeReplyPanel only takes it off screen. */
	public FeedTagListFullFloorView replyPanel;
	/** The "more replies" row that the open floor panel shows above its replies. */
	public TextView findMoreView;

	public FeedTagAdapter(LoadMoreListView listView, Context context, FeedTagListUI tagListUI, float listHeight) {
		this.context = context;
		this.tagListUI = tagListUI;
		findMoreView = new TextView(context);
	}

	/**
	 * Cached per row view in its tag. feed records which Feed object the row last bound, and
	 * feedId holds its id for lookups at tap and reply time. locationView is the same view as
	 * floorContainer.
	 */
	public static class ViewHolder {
		public TextView moreText;
		public FeedListOfView previewView;
		public LinearLayout floorContainer;
		public View progressView;
		public View locationView;
		View row, header;
		CircularImage avatar;
		TextView name, date, description, likeCount, replyCount;
		WebImageView image;
		int feedId;
		Feed feed;
	}

	public void setHeaderVisible(boolean visible) {
		headerVisible = visible;
		notifyDataSetChanged();
	}

	public void clearFeeds() {
		feeds.clear();
		notifyDataSetChanged();
	}

	public void addFeeds(Feed[] page) {
		for (Feed feed : page) {
			feeds.add(feed);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return feeds.size();
	}

	@Override
	public Object getItem(int position) {
		return feeds.get(position);
	}

	@Override
	public long getItemId(int position) {
		return feeds.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its holder; only a freshly inflated row looks its views up and
		// stores a new holder.
		final View row = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.feed_tag_list_item, parent, false);
		ViewHolder h = (ViewHolder) row.getTag();
		if (h == null) {
			h = new ViewHolder();
			h.row = row;
			h.header = row.findViewById(R.id.header);
			h.avatar = (CircularImage) row.findViewById(R.id.head_portrait_reply);
			h.name = (TextView) row.findViewById(R.id.name);
			h.date = (TextView) row.findViewById(R.id.date);
			h.image = (WebImageView) row.findViewById(R.id.image);
			h.description = (TextView) row.findViewById(R.id.description_tv);
			h.likeCount = (TextView) row.findViewById(R.id.praise_count);
			h.replyCount = (TextView) row.findViewById(R.id.reply_count);
			h.floorContainer = (LinearLayout) row.findViewById(R.id.floor_container);
			h.locationView = h.floorContainer;
			h.moreText = (TextView) row.findViewById(R.id.more);
			h.progressView = row.findViewById(R.id.loading);
			row.setTag(h);
		}
		final ViewHolder holder = h;
		final Feed feed = feeds.get(position);
		holder.header.setVisibility(headerVisible ? View.VISIBLE : View.GONE);
		// Same Feed object as at the last bind: the row already shows it, along with any floors
		// paged in since, and a rebind would drop those. Only the header above is refreshed.
		if (holder.feed == feed) {
			return row;
		}
		holder.feedId = feed.id;
		holder.feed = feed;
		holder.name.setText(feed.name);
		holder.date.setText(feed.time != 0 ? TimeUtils.formatTime(feed.time) : "");
		holder.description.setText(feed.description);
		holder.likeCount.setText(String.valueOf(feed.likeCount));
		holder.replyCount.setText(String.valueOf(feed.floorCount));
		if (SensitiveWords.isNotEmpty(feed.avatar)) {
			holder.avatar.setImageUrl(feed.avatar + "!80");
		}
		holder.avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ProfileUI.class);
				intent.putExtra("uid", feed.userId);
				context.startActivity(intent);
			}
		});
		holder.image.setImageUrl(feed.url);
		holder.image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, FeedUI.class);
				intent.putExtra("trend", (Parcelable) feed);
				intent.putExtra("from", "tag");
				context.startActivity(intent);
			}
		});
		// Replying from the row starts a new floor of this feed.
		holder.replyCount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tagListUI.openReply(feed, null, 0, false, holder);
				tagListUI.showKeyboard(FeedTagListUI.replyEditText);
			}
		});
		// Drops the floors of the previously bound feed, and resets previewView so the first floor
		// added below becomes it.
		holder.floorContainer.removeAllViews();
		holder.previewView = null;
		holder.progressView.setVisibility(View.GONE);
		if (feed.replies != null) {
			List<ForumFloor> top = new ArrayList<ForumFloor>();
			for (FeedReply reply : feed.replies) {
				// Only replies with toId 0 become floors, numbered 1, 2, 3 in list order. Each
				// goes through JSON so the reply's fields land on a ForumFloor.
				if (reply.toId == 0) {
					ForumFloor floor = toFloor(BaseModel.gson().toJson(reply), feed);
					floor.floorNum = top.size() + 1;
					top.add(floor);
				}
			}
			showFloorPage(row, holder, top);
		}
		// The first floors come with the feed; the rest are paged in from the "more" text.
		if (feed.floorCount > holder.floorContainer.getChildCount()) {
			holder.moreText.setVisibility(View.VISIBLE);
			holder.moreText.setText(context.getString(R.string.more_floors, feed.floorCount - holder.floorContainer.getChildCount()));
			holder.moreText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					holder.progressView.setVisibility(View.VISIBLE);
					tagListUI.loadFloors(1, row, holder, feed);
				}
			});
		} else {
			holder.moreText.setVisibility(View.GONE);
		}
		return row;
	}

	/** A floor parsed from a floor or reply object of the server, kept under its feed. */
	private static ForumFloor toFloor(String json, Feed feed) {
		ForumFloor floor = BaseModel.gson().fromJson(json, ForumFloor.class);
		floor.pictureId = feed.id;
		// A floor without replies gets an empty list, so later additions need no null check.
		if (floor.replies == null) {
			floor.replies = new ArrayList<ForumReply>();
		}
		return floor;
	}

	/** Shows the floors in place of those the row holds. */
	public void showPreviewFloors(View parentView, ViewHolder holder, List<ForumFloor> floors) {
		holder.floorContainer.removeAllViews();
		holder.previewView = null;
		showFloorPage(parentView, holder, floors);
	}

	/** Adds a page of floors under those the row holds; a tap opens the floor in full. */
	public void showFloorPage(View parentView, final ViewHolder holder, List<ForumFloor> floors) {
		// A null page adds nothing and leaves the row as it is.
		if (floors == null) {
			return;
		}
		for (final ForumFloor floor : floors) {
			final FeedListOfView floorView = new FeedListOfView(context);
			floorView.setFeedFloor(floor);
			floorView.bindFeed();
			floorView.contentLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Resolves the feed from the holder's id when tapped, rather than from a value
					// captured here.
					openFloor(holder.row, feeds.get(positionOf(holder.feedId)), floorView.feed);
				}
			});
			holder.floorContainer.addView(floorView);
			// previewView stays the first floor in the container; later pages do not replace it.
			if (holder.previewView == null) {
				holder.previewView = floorView;
			}
		}
	}

	private int positionOf(int feedId) {
		for (int i = 0; i < feeds.size(); i++) {
			if (feeds.get(i).id == feedId) {
				return i;
			}
		}
		// An id no longer in the list falls back to the first feed.
		return 0;
	}

	private void openFloor(View row, Feed feed, ForumFloor floor) {
		// Only one panel at a time: any open one is removed before the new one is laid over the
		// list at full size.
		closeReplyPanel();
		replyPanel = new FeedTagListFullFloorView(tagListUI, context, this, feed, floor, row);
		replyPanel.setBackgroundColor(0xFFFFFFFF);
		tagListUI.listviewLayout.addView(replyPanel, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Shows the reply the server returned: in the open floor panel when no row is given, else as a
	 * new floor of the row's feed.
	 */
	public void addReplyToFloor(ApiResponse js, int targetFloor, ViewHolder holder) {
		String json = js.getString("reply");
		// Without a holder, the reply belongs to the open floor panel; if no panel was ever
		// opened, it is dropped.
		if (holder == null) {
			if (replyPanel != null) {
				replyPanel.addReply(BaseModel.gson().fromJson(json, ForumReply.class));
			}
			return;
		}
		Feed feed = feeds.get(positionOf(holder.feedId));
		// The new floor is numbered after the count goes up: a feed with 5 floors gets floor 6,
		// and the row's count shows 6.
		feed.floorCount++;
		List<ForumFloor> floors = new ArrayList<ForumFloor>();
		ForumFloor floor = toFloor(json, feed);
		floor.floorNum = feed.floorCount;
		floors.add(floor);
		showFloorPage(holder.row, holder, floors);
		holder.replyCount.setText(String.valueOf(feed.floorCount));
	}

	public boolean hasReplyPanelOpen() {
		// The panel object outlives its removal, so being attached to a parent is what marks it
		// open.
		return replyPanel != null && replyPanel.getParent() != null;
	}

	public void closeReplyPanel() {
		if (hasReplyPanelOpen()) {
			((ViewGroup) replyPanel.getParent()).removeView(replyPanel);
			// The title is reset only when a panel was actually removed.
			tagListUI.setTitleText();
		}
	}
}
