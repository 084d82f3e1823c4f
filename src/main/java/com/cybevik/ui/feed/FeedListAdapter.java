package com.cybevik.ui.feed;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cybevik.R;
import com.cybevik.model.Feed;
import com.cybevik.ui.base.image.WebImageView;
import com.cybevik.util.ScreenUtils;
import com.huewu.pla.lib.view.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Picture tiles of the feed list and the discovery list (FeedListUI, DiscoveryListUI); a tap opens
 * FeedUI, whose result comes back to the hosting activity with "from" ("dis" for discovery).
 */
public class FeedListAdapter extends BaseAdapter {
	public static final int REQUEST_FEED = 1101;
	private final List<Feed> feeds = new ArrayList<Feed>();
	private final FragmentActivity activity;
	private final String from;
	private final float screenHeight;

	public FeedListAdapter(XListView listView, FragmentActivity activity, Fragment owner, float screenHeight) {
		this.activity = activity;
		this.from = owner instanceof DiscoveryListUI ? "dis" : "feed";
		this.screenHeight = screenHeight;
	}

	/** The lists clear from their request's thread; the rows change on the main thread. */
	public void clear() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					clear();
				}
			});
			return;
		}
		feeds.clear();
		notifyDataSetChanged();
	}

	/** Appends a page of feeds. */
	public void setFeeds(Feed[] page) {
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.feed_list_item, parent, false);
		}
		final Feed feed = feeds.get(position);
		WebImageView image = (WebImageView) convertView.findViewById(R.id.image);
		// One column, as the list lays its rows out; the tile keeps the picture's ratio, at most half the screen high.
		int width = ScreenUtils.getScreenWidth(activity);
		int height = feed.width > 0 ? width * feed.height / feed.width : width;
		image.setLayoutParams(new android.widget.RelativeLayout.LayoutParams(width, (int) Math.min(height, screenHeight / 2)));
		image.setImageUrl(feed.url);
		convertView.findViewById(R.id.video).setVisibility(feed.type == 2 ? View.VISIBLE : View.GONE);
		TextView likeCount = (TextView) convertView.findViewById(R.id.like_count);
		likeCount.setText(String.valueOf(feed.likeCount));
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, FeedUI.class);
				intent.putExtra("trend", (android.os.Parcelable) feed);
				intent.putExtra("position", position);
				intent.putExtra("from", from);
				activity.startActivityForResult(intent, REQUEST_FEED);
			}
		});
		return convertView;
	}
}
