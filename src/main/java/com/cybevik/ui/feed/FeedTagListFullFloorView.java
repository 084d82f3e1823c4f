/*
 * A vertical view that shows one forum floor and its replies. The floor itself is the first list
 * header, followed by a header that holds the loading indicator and the find-more button, and the
 * replies come from a `TrendListAdapter` bound to the floor. The constructor retitles the host
 * `FeedTagListUI`, builds the list, loads replies when the floor holds fewer than its
 * `replyCount`, and calls the host's `openReply` for this floor. `loadMoreReplies` fetches replies
 * by page number: page 1 is appended in order and later pages are put in front, while the
 * `loading` flag blocks overlapping requests.
 */
package com.cybevik.ui.feed;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cybevik.R;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.model.BaseModel;
import com.cybevik.model.Feed;
import com.cybevik.model.ForumFloor;
import com.cybevik.model.ForumReply;
import com.loopj.android.http.RequestHandle;

import org.apache.http.Header;

public class FeedTagListFullFloorView extends LinearLayout {

	private static final String TAG = FeedTagListFullFloorView.class
			.getSimpleName();
	private Context context;
	/**
	 * Built with `new ForumFloor(...)` in the constructor, so it is a separate object from the
	 * argument; loaded and added replies go into its `replies` list.
	 */
	protected ForumFloor tagInfo;
	protected TrendListAdapter replyAdapter;
	public FeedReplyListView replyListView;
	private int fromMargin;
	private int fromHeight;
	/**
	 * Set while a reply request is running and cleared in `onFinish`, so a second call meanwhile
	 * returns at once.
	 */
	private boolean loading;
	private TextView findMoreView;
	private RelativeLayout loadingFooter;
	protected FeedTagAdapter headerHolder;
	private Feed feed;
	private View retractView;
	private LayoutInflater inflater;
	private FeedTagListUI tagListUI;
	EditText replyInput;
	private View listHeader;
	private View bottomBar;
	private RequestHandle requestHandle;
	/**
	 * The next page to request; it starts at 1 and advances only after a non-null parse.
	 */
	private int page = 1;

	public FeedTagListFullFloorView(FeedTagListUI tagListUI, Context context,
			FeedTagAdapter holder, Feed feed, ForumFloor tagInfo,
			View retractView) {
		super(context);
		this.tagListUI = tagListUI;
		this.context = context;
		this.feed = feed;
		this.tagInfo = new ForumFloor(tagInfo);
		this.headerHolder = holder;

		if (tagListUI.clickToTop != null) {
			tagListUI.clickToTop.setVisibility(View.GONE);

		}
		// The host title shows the floor name, and the right button is turned off while this view
		// is open.
		tagListUI.titleText.setText(this.tagInfo.name);
		tagListUI.setRightButton(false, 0, null);
		tagListUI.bindTitleClick();
		inflater = getLayoutInflater();
		setOrientation(LinearLayout.VERTICAL);
		this.retractView = retractView;

		replyListView = new FeedReplyListView(getContext(), null);
		replyListView.setCacheColorHint(0x00000000);
		replyListView.setDivider(null);
		replyAdapter = new TrendListAdapter(getContext());
		replyAdapter.setFeed(this.tagInfo);
		replyListView.setAdapter(replyAdapter);
		replyListView.setBackgroundColor(Color.rgb(245, 247, 250));
		replyListView.setVerticalScrollBarEnabled(false);
		// This must run before `loadMoreReplies`, because it sets `findMoreView`, which
		// `loadMoreReplies` hides and `getLoadingView` adds to the footer.
		View headerView = getListHeaderView();
		replyListView.addHeaderView(headerView);
		// Opening a floor loads its replies when it holds fewer than its count.
		if (this.tagInfo.replies.size() < this.tagInfo.replyCount) {
			loadMoreReplies();
		}

		LinearLayout.LayoutParams lvLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		int[] contentPosition = new int[2];
		((FeedTagAdapter.ViewHolder) retractView.getTag()).locationView
				.getLocationOnScreen(contentPosition);

		replyAdapter.setLayoutMode(contentPosition[0]);

		replyAdapter.setReplyMargin(headerView.getPaddingRight());

		replyListView.setClipChildren(false);

		lvLp.weight = 1.0f;
		// Layout margins are in pixels, so the list ends 90 px above the bottom of this view.
		lvLp.bottomMargin = 90;
		addView(replyListView, lvLp);
		headerView.setClickable(true);
		openTag(this.tagInfo.id, this.tagInfo.name);

		if (bottomBar != null) {
			bottomBar.setBackgroundColor(0x00000000);
		}
	}

	private void openTag(int tagId, String tagName) {
		tagListUI.openReply(feed, tagName, tagId, true, null);
	}

	public void loadMoreReplies() {
		if (loading) {
			return;
		}

		// `getLoadingView` adds the footer to the list the first time it is called here.
		loading = true;
		ApiClient client = ApiClient.getInstance();
		final View loadingView = getLoadingView();
		loadingView.setVisibility(View.VISIBLE);
		findMoreView.setVisibility(View.GONE);
		requestHandle = client.getFloorReplies(tagInfo.id, page,
				new ApiCallback() {
					@Override
					public void onNetworkError() {
						Toast.makeText(context, R.string.network_error,
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable e) {
						Log.e(TAG, new String(responseBody));
						Toast.makeText(context, R.string.server_error,
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ApiResponse json) {
						String replyJson = json.getString("replies");
						ForumReply[] replies = BaseModel.gson().fromJson(
								replyJson, ForumReply[].class);
						if (replies != null) {
							// The first page calls `clearReplies`, schedules a scroll to the last
							// row, turns off pulling, and appends the replies in response order.
							if (page == 1) {
								replyAdapter.clearReplies();
								replyListView.scrollToBottom();
								replyListView.setPullEnabled(false);
								for (int i = 0; i <= replies.length - 1; i++) {
									tagInfo.replies.add(replies[i]);
								}
							} else {
								// Later pages are inserted from last to first at index 0, so the
								// batch keeps its order at the top. For example, with [C] held and
								// [A, B] received, inserting B gives [B, C] and inserting A gives
								// [A, B, C].
								for (int i = replies.length - 1; i >= 0; i--) {
									tagInfo.replies.add(0, replies[i]);
								}
							}

							// Find-more stays visible while fewer replies are held than
							// `replyCount`; for example, 20 held of 25 keeps it visible.
							if (tagInfo.replies.size() >= tagInfo.replyCount) {
								findMoreView.setVisibility(View.GONE);
							} else {
								findMoreView.setVisibility(View.VISIBLE);
							}
							// A null parse leaves `page` as it is, so the next call asks for the
							// same page again.
							page++;
						}

						replyAdapter.notifyDataSetChanged();
					}

					@Override
					public void onFinish() {
						// Runs after every outcome, so the guard and the indicator are reset even
						// after an error.
						loading = false;
						requestHandle = null;
						loadingView.setVisibility(View.GONE);
					}

					@Override
					public void onError2(ApiResponse json) {
						Log.e(TAG, json.getErrorDescription());
						Toast.makeText(context, json.getErrorDescription(),
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	public void addReply(ForumReply reply) {
		// Appends to the end of the list, after the newest loaded reply.
		tagInfo.replies.add(reply);
		replyAdapter.notifyDataSetChanged();
	}

	public int getFromHeight() {
		return fromHeight;
	}

	public int getFromMargin() {
		return fromMargin;
	}

	public LayoutInflater getLayoutInflater() {
		if (inflater == null) {
			inflater = LayoutInflater.from(context);
		}
		return inflater;
	}

	protected View getListHeaderView() {
		// Reuses the holder's find-more view and detaches it from its current parent, so that
		// `getLoadingView` can add it to the footer. Its click listener is set only when the floor
		// has replies.
		headerHolder.findMoreView.setText(R.string.find_more_reply);
		findMoreView = headerHolder.findMoreView;
		findMoreView.setVisibility(View.GONE);
		ViewGroup parent = (ViewGroup) findMoreView.getParent();
		if (parent != null) {
			parent.removeView(findMoreView);
		}

		if (tagInfo.replyCount > 0) {
			headerHolder.findMoreView
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							loadMoreReplies();
						}
					});
		}

		// The floor itself heads the list of its replies.
		FeedListOfView floorView = new FeedListOfView(context);
		floorView.setFeedFloor(tagInfo);
		floorView.bindFeed();
		listHeader = floorView;
		return listHeader;
	}

	public View getLoadingView() {
		LayoutInflater inflater = getLayoutInflater();
		// The footer is inflated once and added as a further list header. The find-more view goes
		// into it only when `replyCount` is above 1, and its side and bottom padding are copied
		// from that view.
		if (loadingFooter == null) {
			loadingFooter = (RelativeLayout) inflater.inflate(
					R.layout.view_feed_repliy_list_view_footer, null);
			if (tagInfo.replyCount > 1) {
				loadingFooter.addView(findMoreView);
			}

			loadingFooter.setPadding(findMoreView.getPaddingLeft(), 0,
					findMoreView.getPaddingRight(),
					findMoreView.getPaddingBottom());
			replyListView.addHeaderView(loadingFooter);
		}
		// Returns the loading indicator inside the footer rather than the footer itself.
		return loadingFooter.findViewById(R.id.loading);
	}

	public void setFromHeight(int fromHeight) {
		this.fromHeight = fromHeight;
	}

	public void setFromMargin(int fromMargin) {
		this.fromMargin = fromMargin;
	}

	public void setRetractOnClickListener(OnClickListener onClickListener) {
		// Assigning the listener replaces any click listener that `retractView` already had.
		this.retractView.setOnClickListener(onClickListener);
	}
}
