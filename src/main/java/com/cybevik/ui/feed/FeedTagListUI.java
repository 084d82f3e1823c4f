/*
 * Shows the feeds under one tag in a pull-to-refresh list that pages forward using the last id the
 * server returns, lets the user read a feed's reply floors page by page, and lets them post
 * replies. The first load starts in onCreate: a short-lived thread posts message 1 to
 * refreshHandler, which resets lastId and calls loadFeeds. Pull-to-refresh resets lastId the same
 * way, while load-more keeps the stored lastId. Floor paging runs through loadFloors, which hands
 * page 1 to bindFloorPage and later pages to the adapter and bindFloorMore; the click listener
 * that bindFloorMore installs calls loadFloors for the next page. Replies go from openReply to
 * showReplyBar to sendReply, and ReplyCallback finishes with onReplyPosted. The static page
 * counter, flags and reply input are shared by every instance of this screen.
 */
package com.cybevik.ui.feed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cybevik.R;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.event.FeedUpdateEvent;
import com.cybevik.event.RefreshEvent;
import com.cybevik.model.BaseModel;
import com.cybevik.model.Feed;
import com.cybevik.model.ForumFloor;
import com.cybevik.stats.PrefsStore;
import com.cybevik.ui.CommonUI;
import com.cybevik.ui.base.widget.HeartLayout;
import com.cybevik.ui.base.widget.LoadMoreListView;
import com.cybevik.ui.base.widget.LoadMoreListView.OnLoadMoreListener;
import com.cybevik.ui.base.widget.PullToRefreshLoadMoreListView;
import com.cybevik.ui.feed.FeedTagAdapter.ViewHolder;
import com.cybevik.ui.setting.CustomProgressDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class FeedTagListUI extends CommonUI implements OnTouchListener, OnLoadMoreListener {
	public static final String TAG = FeedTagListUI.class.getSimpleName();
	/**
	 * The floor page most recently requested by loadFloors. It is static, so all instances share
	 * it, and it is incremented after each non-empty page.
	 */
	private static int pageIndex = 1;
	public static boolean loadingFlag = false;
	public static boolean needReload = false;
	/**
	 * The start-up thread clears this while it posts the first-load message, and onCreate checks
	 * it before starting that thread.
	 */
	public static boolean canStartThread = true;
	/**
	 * Raw screen coordinates of the last finger-down seen by onTouch.
	 */
	public static float touchX, touchY;
	public String tagId;
	/**
	 * Paging cursor for getTagFeeds. A value of 0 asks for the first page and makes the success
	 * branch clear the adapter; after each non-empty page it holds the server's lastId.
	 */
	public int lastId = 0;

	private LinearLayout loadingView;
	public LinearLayout titleLeftButton;	// 左按钮布局
	public TextView titleText, clickToTop;
	public PullToRefreshLoadMoreListView pullToRefreshList;
	public LoadMoreListView feedListView;
	public FeedTagAdapter adapter;
	public RelativeLayout replyBar,listviewLayout;
	/**
	 * Static, so it outlives an instance; onDestroy clears it only if it was created for that
	 * activity.
	 */
	public static EditText replyEditText;
	public List<ForumFloor> floorList;
	private Button replyButton;
	public HeartLayout heartLayout;
	private ImageView leftButton;
	private TextView statusText;
	private TextView noTrendText;
	private RelativeLayout statusLayout;
	/**
	 * tapCount, firstTapTime and secondTapTime track the double tap on clickToTop, and all three
	 * reset after every second tap.
	 */
	private long lastScrollTime = 0, firstTapTime, secondTapTime;
	private int tapCount;
	/**
	 * Screen height in pixels, read in onCreate and passed to every FeedTagAdapter built here.
	 */
	private float listHeight;
	public View noMoreFooter;
	private boolean isActive;
	
	private CustomProgressDialog progressDialog;
	/**
	 * replyFloor is set by openReply and read by sendReply when the button is pressed; sendReply
	 * also stores replyFeedId before calling the API.
	 */
	private int replyFeedId, replyFloor;
	private DisplayMetrics displayMetrics;
	/**
	 * The thread that posts the first load. onPause sets it to null, and refreshIfNeeded treats
	 * null as a return to the screen.
	 */
	private Thread refreshThread;

	/**
	 * Created on the activity's thread, so messages run there. Message 1 restarts the tag feed
	 * from the first page without rebuilding the adapter.
	 */
	Handler refreshHandler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case 1:	
					lastId = 0;
					loadFeeds(tagId, false);
					break;
			}
		}
	};
	
	/** 获取预览楼层列表，返回从第4条起（从0开始为第3条）最多7条评论 */
	public static List<ForumFloor> getPreviewFloors(List<ForumFloor> list) {
		List<ForumFloor> previewList;
		if (list.size() > 0) {
			int size = Math.min(list.size() - 3, 7);
			// The sublist is copied into a new ArrayList, so later changes to the result leave the
			// source list alone.
			previewList = new ArrayList<ForumFloor>(list.subList(3, 3 + size));
		} else {
			previewList = new ArrayList<ForumFloor>();
		}
		return previewList;
	}

	/** 设置双击返回顶部,滑动距离多于4000，显示 "返回顶部"*/
	private void setupDoubleTapToTop(LoadMoreListView listview) {
		// Swaps the title for the back-to-top label. The scroll listener calls this each time the
		// scrolled height passes 4000, installing a fresh touch listener each time.
		clickToTop.setVisibility(View.VISIBLE);
		titleText.setVisibility(View.GONE);
		clickToTop.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only finger-down events count as taps; returning true consumes every event on
				// the label.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					tapCount += 1;
					if (tapCount == 1) {
						firstTapTime = System.currentTimeMillis();
					} else if (tapCount == 2) {
						secondTapTime = System.currentTimeMillis();
						System.out.println(firstTapTime+"~~~~" +secondTapTime);
						// Two taps less than 1000 ms apart jump to the first item and bring back
						// the title. Taps at 0 and 800 ms scroll; taps at 0 and 1200 ms only reset
						// the counters.
						if (secondTapTime - firstTapTime < 1000) {
							adapter.notifyDataSetChanged();
							feedListView.setSelection(0);
							clickToTop.setVisibility(View.GONE);
							titleText.setVisibility(View.VISIBLE);
						}
						tapCount = 0;		// clear
						firstTapTime = 0;
						secondTapTime = 0;
					}
				}
				return true;
			}
		});
	}
	
	/**
	 * 显示回复栏
	 * 
	 * @param feed
	 *            目标动态
	 * @param fromFloor
	 *            是否使用回复面板，回复成功后据此决定是否收起回复条
	 * @param holder
	 *            目标item对应的ViewHolder
	 */
	private void showReplyBar(final Feed feed, final boolean fromFloor, final ViewHolder holder) {
		// The views are looked up once, and later calls reuse them.
		if (replyBar == null) {
			replyBar = (RelativeLayout) findViewById(R.id.reply_bar);
			replyEditText = (EditText) findViewById(R.id.edit);
			replyButton = (Button) findViewById(R.id.btn_reply);
		}
		if (replyButton != null) {
			// The listener is replaced on every call, so the button sends for the feed, mode and
			// holder of the latest openReply.
			replyButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					sendReply(feed, fromFloor, holder);
				}
			});
		}
		replyBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void bindTitleClick() {
		// Shows the back arrow in the title's left slot. Tapping it goes through goBack, which may
		// only close a reply panel instead of finishing.
		titleLeftButton = (LinearLayout) findViewById(R.id.title_left_image_btn);
		titleLeftButton.setVisibility(View.VISIBLE);
		leftButton = (ImageView) findViewById(R.id.left_btn);
		titleLeftButton.setClickable(true);
		leftButton.setImageResource(R.drawable.title_back_btn);
		titleLeftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				goBack();
			}
		});		
	}
	
	/**
	 * 加载更多楼层
	 */
	public void loadFloors(final int pIndex, final View parentView, final ViewHolder holder, final Feed feed) {
		// Fetches one page of floors for a feed. Page 1 with more than three floors goes to
		// bindFloorPage, page 1 with three or fewer may show preview floors, and later pages go to
		// the adapter and are chained to the next page through bindFloorMore.
		ApiClient client = ApiClient.getInstance();
		// Record the requested page. The success branch uses pIndex to tell the first page (1) from
		// later ones.
		pageIndex = pIndex;
		client.getReplies(feed.id, pageIndex, new ApiCallback() {
			@Override
			public void onSuccess(ApiResponse js) {
				String str = js.getString("floors");
				// The floors arrive as a JSON array string and are parsed with the shared Gson; a
				// null or empty result only hides the more label.
				ForumFloor[] newfloors = BaseModel.gson().fromJson(str, ForumFloor[].class);
				List<ForumFloor> list = new ArrayList<ForumFloor>();
				if (newfloors != null && newfloors.length != 0) {
					for (ForumFloor floor : newfloors) {
						list.add(floor);
					}
					//调用js里的remain 和 pageCount值
					int pageCount = js.getInt("pageCount");
					int remain = js.getInt("remain");
					if (pIndex == 1) {
						// More than three floors means there are floors beyond the three shown at
						// the top of the item.
						if ((newfloors.length) > 3) {
							// 没有剩余评论时隐藏“查看剩余”
							if (remain == 0) { holder.moreText.setVisibility(View.GONE); }
							bindFloorPage(parentView, holder, pIndex, pageCount, feed, list, remain);
						} else {
							// 评论较少时，根据楼层高度决定是否显示预览楼层
							if (holder.previewView != null && adapter != null) {
								// With no floor container the height counts as 0 and the previews
								// are shown at once. Otherwise they are shown only when the
								// container is shorter than one preview row per floor; for
								// example, 3 floors with 100 px rows need a container under 300
								// px.
								int hListView = holder.floorContainer == null ? 0 : holder.floorContainer.getHeight();
								int hPreviewView = holder.previewView.getHeight();
								if (holder.floorContainer == null) {
									adapter.showPreviewFloors(parentView, holder, floorList);
								} else if (hListView < newfloors.length * hPreviewView) {
									adapter.showPreviewFloors(parentView, holder, floorList);
									holder.moreText.setVisibility(View.VISIBLE);
								}
							}
						}
					} else {
						if (adapter != null) { adapter.showFloorPage(parentView, holder, list); }
						// 还有剩余时显示剩余条数
						if (remain > 0) {
							// The next page number is pIndex + 1, and bindFloorMore wires the more
							// label to request it.
							bindFloorMore(parentView, holder, pIndex + 1, pageCount, feed, list, remain);
						} else {
							holder.moreText.setVisibility(View.GONE);
						}
						// Keeps this later page as the current floor list; for page 1,
						// bindFloorPage sets it instead.
						floorList = list;
					}
					holder.progressView.setVisibility(View.GONE);
					// Moves the shared page counter past the page just shown.
					pageIndex++;
				} else {
					holder.moreText.setVisibility(View.GONE);
				}
			}
			@Override
			public void onNetworkError() {
				Toast.makeText(FeedTagListUI.this, R.string.network_error, Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] res, Throwable e) {
				Toast.makeText(FeedTagListUI.this, R.string.server_error, Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onError2(ApiResponse res) {
				Toast.makeText(FeedTagListUI.this, res.getErrorDescription(), Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onFinish() {
				if (holder.progressView != null) {
					holder.progressView.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/** 绑定楼层数据并设置moreText的剩余条数 */
	public void bindFloorPage(final View parentView, final ViewHolder holder, final int pIndex, final int pCount, final Feed feed, final List<ForumFloor> floors, int remain) {
		// On page 1 the label first shows floorCount - 3 (15 floors shows 12). It is overwritten
		// with remain when remain is above 0, and hidden when remain is 0.
		holder.moreText.setVisibility(View.VISIBLE);
		int remainCount = pIndex == 1 ? feed.floorCount - 3 : remain;  // 获取评论总数量-顶楼三条层 即剩余评论数
		// The main branch runs when there is no preview view or when its feed's pictureId equals
		// this feed's id. Otherwise the preview is hidden, the label offers a retry, and any page
		// after the first is requested again at once.
		if (holder.previewView == null || holder.previewView.feed.pictureId == feed.id){
			holder.moreText.setText("查看剩余" + remainCount + "条评论");
			List<ForumFloor> newTop = getPreviewFloors(floors);
			if (pIndex == 1) {
				// On page 1, the floors from index 3 onward become the current list and are drawn
				// by the adapter.
				floorList = newTop;
				if (floorList != null) {
					adapter.showFloorPage(parentView, holder, floorList);
				}
				if (remain > 0){
					holder.moreText.setText("查看剩余" + remain + "条评论");
					bindFloorMore(parentView, holder, pIndex + 1, pCount, feed, floors, remain);
				} else {
					holder.moreText.setVisibility(View.GONE);
				}
			}
			// 没有剩余评论时隐藏moreText
			if ( null != floors && remain == 0) {holder.moreText.setVisibility(View.GONE); }
		} else {
			holder.previewView.setVisibility(View.GONE);
			holder.moreText.setText(R.string.load_fail_and_click_to_try_again);
			if (pIndex != 1) loadFloors(pIndex, parentView, holder, feed);
		}
		
	}
	
	/**
	 * 展开键盘
	 */
	@Override
	public void showKeyboard(final EditText edit) {
		// Posts to a Handler on the calling thread, so focus and the soft input request run after
		// the current event finishes; a null edit does nothing.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (edit != null) {
					InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					edit.requestFocus();
					inputManager.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});
	}
	
	/**
	 * 回复成功后清空输入框，收回键盘或收起回复条，然后根据回复的楼层更新ui和楼层数据
	 * 
	 * @param js
	 *            回复成功返回的JSON
	 * @param targetFloor
	 *            回复的楼层
	 * @param useReplyPanel
	 *            是否回复面板上的按钮触发的，如果是，则只收回键盘；否则清空hint并收起回复条
	 * @param holder
	 *            目标item对应的ViewHolder
	 */
	public void onReplyPosted(ApiResponse js, int targetFloor, boolean useReplyPanel, ViewHolder holder) {
		// 清空输入框
		replyEditText.setText("");
		if(!useReplyPanel){			// 从输入框直接回复，hint为""
			replyEditText.setHint("");
			hideReplyBar();
		}else{
			hideKeyboard(replyEditText);
		}
		// Runs after the input is cleared; the adapter inserts the reply JSON under the target
		// floor of the item that holder shows.
		adapter.addReplyToFloor(js, targetFloor, holder);
	}
	
	/**
	 * 打开回复窗口或者展开回复条
	 * 
	 * @param feed
	 *            目标动态
	 * @param target
	 *            回复对象的名字，回复动态则填null
	 * @param floor
	 *            回复的楼层
	 * @param useReplyPanel
	 *            是否使用回复面板
	 * @param holder
	 *            列表项的holder
	 */
	public void openReply(Feed feed, String target, int floor, boolean useReplyPanel, ViewHolder holder) {
		// Stored for sendReply, which reads it only when the button is pressed, so a later
		// openReply changes the floor of the next send.
		replyFloor = floor;
		// Resize mode lets the window shrink for the soft keyboard so the reply bar can stay
		// visible; the keyboard itself starts hidden.
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE | LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		showReplyBar(feed, useReplyPanel, holder);
		if (target != null) {
			replyEditText.setHint("回复" + target + ":");
		} else {
			replyEditText.setHint("");
		}
	}
	
	/** 发送回复 */
	void sendReply(final Feed feed, boolean fromFloor, final ViewHolder holder) {
		// Whitespace-only input counts as empty: it shows the length hint, reopens the keyboard
		// and sends nothing.
		String content = replyEditText.getEditableText().toString().trim();
		if (content.length() == 0 || replyEditText == null) {
			Toast.makeText(this, R.string.confession_content_length_hint, Toast.LENGTH_SHORT).show();
			showKeyboard(replyEditText);
			return;
		}
		// Each send creates a new progress dialog, and ReplyCallback.onFinish dismisses and clears
		// it.
		progressDialog = new CustomProgressDialog(this);
		String label = getString(R.string.replying);
		progressDialog.setMessage(label);
		progressDialog.show();
		replyFeedId = feed.id;
		// The callback captures replyFloor now, so the success path updates the floor this reply
		// was sent to.
		ApiClient.getInstance().replyToFeed(replyFeedId, content, replyFloor, new ReplyCallback(replyFloor, fromFloor, holder));
	}
	
	/** 回复动态api调用回调函数 */
	public class ReplyCallback extends ApiCallback {
		/**
		 * Carries the floor, reply mode and holder from sendReply to onReplyPosted. Every failure
		 * path only shows a toast, and onFinish closes the dialog whatever the outcome.
		 */
		private int floor;
		private boolean fromFloor;
		private ViewHolder holder;
		public ReplyCallback(int floor, boolean fromFloor, ViewHolder holder) {
			this.floor = floor;
			this.fromFloor = fromFloor;
			this.holder = holder;
		}
		@Override
		public void onSuccess(ApiResponse js) {
			Toast.makeText(FeedTagListUI.this, getString(R.string.reply_success), Toast.LENGTH_SHORT).show();
			onReplyPosted(js, floor, fromFloor, holder);
		}
		@Override
		public void onNetworkError() {
			Toast.makeText(FeedTagListUI.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
		}
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] res, Throwable e) {
			Toast.makeText(FeedTagListUI.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
		}
		@Override
		public void onError2(ApiResponse res) {
			Toast.makeText(FeedTagListUI.this, res.getErrorDescription(), Toast.LENGTH_SHORT).show();
		}
		@Override
		public void onFinish() {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}
	
	/** 加载标签下的动态，resetAdapter为true时先重建适配器 */
	public void loadFeeds(String tagId, final boolean resetAdapter) {
		// Rebuilding the adapter drops every loaded feed; the callers in this class all pass false
		// and reset lastId when they need a fresh list.
		if (resetAdapter) {
			adapter = new FeedTagAdapter(feedListView, this, this, listHeight);
			feedListView.setAdapter(adapter);
		}
		ApiClient client = ApiClient.getInstance();
		// The start time used by onFinish to hold the refresh indicator for at least one second.
		final long start = System.currentTimeMillis();
		client.getTagFeeds(tagId, lastId, new ApiCallback() {
			@Override
			public void onSuccess(ApiResponse js) {
				String str = js.getString("feeds");
				try {
					Feed[] feeds = BaseModel.gson().fromJson(str, Feed[].class);
					if (feeds != null && feeds.length > 0) {
						noTrendText.setVisibility(View.GONE);
						feedListView.setVisibility(View.VISIBLE);
						// A lastId of 0 means a fresh first page, so old feeds are cleared and the
						// new-feeds flag is reset before adding.
						if (lastId == 0) {
							adapter.clearFeeds();
							postFeedsLoaded();
						}
						adapter.addFeeds(feeds);
						// The server's lastId becomes the cursor for the next load-more.
						lastId = js.getInt("lastId");
						js.getInt("id");
						feedListView.enableLoadMore();
						if (loadingView != null) {
							loadingView.setVisibility(View.GONE);
						}
					}
					// An empty or null page stops further load-more calls and shows the "no trend"
					// footer. The footer is inflated and added once.
					if (feeds == null || feeds.length == 0) {
						feedListView.disableLoadMore();
						if (noMoreFooter == null) {
							LayoutInflater inflater = LayoutInflater.from(FeedTagListUI.this);
							noMoreFooter = inflater.inflate(R.layout.view_no_more, null);
							TextView noMoreText = (TextView) noMoreFooter.findViewById(R.id.no_more);
							noMoreText.setText(R.string.no_trend);
							feedListView.addFooterView(noMoreFooter);
						}
					}
				} catch (Exception e) {
					// A parse failure is logged and shown as a server error through showStatus.
					Log.e(TAG, "failed to parse feeds", e);
					showStatusById(R.string.server_error);
				}
			}

			@Override
			public void onNetworkError() {
				// showStatus shows a tappable retry panel when the list is empty and a toast
				// otherwise.
				showStatusById(R.string.network_error);
				if (loadingView != null) {
					loadingView.setVisibility(View.GONE);
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,	byte[] res, Throwable e) {
				showStatusById(R.string.server_error);
				if (loadingView != null) {
					loadingView.setVisibility(View.GONE);
				}
			}
			@Override
			public void onError2(ApiResponse res) {
				showStatus(res.getErrorDescription());
				if (loadingView != null) {
					loadingView.setVisibility(View.GONE);
				}
			}
			@Override
			public void onFinish() {
				if (loadingView != null) {
					loadingView.setVisibility(View.GONE);
				}
				if (feedListView != null) {
					feedListView.finishLoading();
					long duration = System.currentTimeMillis() - start;
					// 下拉刷新后，结束刷新之前，至少保证1秒的刷新闪屏
					long delay = duration < 1000 ? 1000 - duration : 0;
					// For example, a 300 ms load waits 700 ms more before ending the refresh,
					// while a 1500 ms load ends it at once.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (pullToRefreshList != null) {
								pullToRefreshList.onRefreshComplete();
							}
						}
					}, delay);
				} 
			}
		});
	}
	
	/** 设置右按钮 */
	public void setRightButton(boolean changeRightButton, int rightButtonImageId, OnClickListener onClick) {
		// Sets the title's right image and click handler. The flag only decides visibility, so the
		// image and listener are set even when the button is hidden.
		View btn = findViewById(R.id.title_right_image_btn);
		if (btn != null) {
			ImageView image = (ImageView) btn;
			image.setOnClickListener(onClick);
			image.setImageResource(rightButtonImageId);
			if (changeRightButton == true) {
				image.setVisibility(View.VISIBLE);
			} else {
				image.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void goBack() {
		// 如果有回复条展开，先收起，否则退出动态杂谈页
		if (adapter != null && adapter.hasReplyPanelOpen()) {
			adapter.closeReplyPanel();
			if (replyEditText != null) {
				replyEditText.setHint(R.string.comment);
			}
			//隐藏软键盘
			hideKeyboard(replyEditText);
			// Hides the keyboard for both the reply bar input and the adapter's panel input, since
			// either may hold focus.
			hideKeyboard(adapter.replyPanel.replyInput);
		} else {
			// With no panel open, back closes the screen.
			finish();
		}
	}

	/**
	 * A pCount of 0 leaves the label shown; with pCount 3, a pIndex of 4 hides it. The click
	 * listener always requests the pIndex captured here.
	 */
	public void bindFloorMore(final View parentView, final ViewHolder holder, final int pIndex, final int pCount, final Feed feed, final List<ForumFloor> floors, final int remain) {
		// 页码已超过总页数时隐藏moreText
		if (pCount != 0 && pCount < pIndex) holder.moreText.setVisibility(View.GONE);
		else holder.moreText.setVisibility(View.VISIBLE);
		if (pIndex != 2){holder.moreText.setText("查看剩余" + remain + "条评论");}	// 第二页时不更新剩余条数
		holder.moreText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pIndex != 1) {
					// 拉取后面的楼层
					loadFloors(pIndex, parentView, holder, feed);
				}
				// Compares the floors known when the listener was built with the feed's total, and
				// hides the label once they match.
				if (floors != null && floors.size() == feed.floorCount)
					holder.moreText.setVisibility(View.GONE);	// 在显示所有评论后隐藏
			}
		});
	}
	
	/**
	 * 收回键盘
	 */
	@Override
	public void hideKeyboard(final EditText edit) {
		// Posted to run after the current event, like showKeyboard; a null edit does nothing.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (edit != null) {
					InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(edit.getWindowToken(), 0);
				}
			}
		});
	}

	/**
	 * With no adapter nothing is shown. With an empty list the status panel appears, and tapping
	 * it hides the panel and reloads from the current lastId; with items already listed the status
	 * becomes a toast.
	 */
	protected void showStatus(String status) {
		if (adapter != null) {
			if (adapter.getCount() == 0) {
				if (statusLayout == null) {
					statusLayout = (RelativeLayout) findViewById(R.id.status_layout);
				}
				if (statusText == null) {
					statusText = (TextView) findViewById(R.id.status_text);
				}
				statusLayout.setVisibility(View.VISIBLE);
				statusText.setText(status);
				statusLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						statusLayout.setVisibility(View.GONE);
						loadFeeds(tagId,false);
					}
				});
			} else {
				// 显示在Toast上
				Toast.makeText(this, status, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 根据资源显示状态
	 * @param messageId 信息资源
	 */
	public void showStatusById(int messageId) {
		showStatus(getString(messageId));
	}
	
	/**
	 * 绑定监听
	 */
	public void setListeners() {
		feedListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int scrollState) {
				// The scrolled distance is the top row's hidden part plus its height times the
				// first visible position, which treats every row as that height. At position 10
				// with 450 px rows and 50 px hidden, this gives 4550, so back-to-top is shown;
				// below 2000 the title returns, and between the two nothing changes.
				View topView = feedListView.getChildAt(0);
				int topItemHeight = -topView.getTop();
				int firstVisiblePosition = feedListView.getFirstVisiblePosition();
				int totalHeight = topView.getHeight() * firstVisiblePosition;
				int listviewHeight =  topItemHeight + totalHeight;
				if(clickToTop != null && feedListView != null){
					if(listviewHeight > 4000){
						setupDoubleTapToTop(feedListView);
					}else if(listviewHeight < 2000){
						clickToTop.setVisibility(View.GONE);
						titleText.setVisibility(View.VISIBLE);
					}
				}
				// Events within 500 ms of lastScrollTime skip the reply bar handling below.
				if (System.currentTimeMillis() - lastScrollTime < 500) return;
				switch (scrollState) {
				// Stopping or flinging hides any open reply bar, while touch scrolling leaves it
				// open.
				case OnScrollListener.SCROLL_STATE_IDLE:	// 滚动停止
					// 如果有回复栏打开，收起
					hideReplyBar();
					break;
				case OnScrollListener.SCROLL_STATE_FLING:	// 惯性滚动
					// 如果有回复栏打开，收起
					hideReplyBar();
					break;
				}
			}
			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
			}
		});
		
		pullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<LoadMoreListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<LoadMoreListView> refreshView) {
				feedListView.disableLoadMore(); // loadMoreListView 重置更多状态 应对零评论情况
				lastId = 0;//提前指定lastid
				loadFeeds(tagId,false);
				Log.d(TAG, "==oo==start refresh, " + pullToRefreshList);
			}
		});
	}
	
	public void setTitleText() {
		// Setting the title also closes the reply bar if it was ever built, since the list content
		// may have changed.
		titleText.setText(R.string.photo_wall);
		// 如果Feed列表重载了，最好把回复栏收起来
		if (replyBar != null) { hideReplyBar(); }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tagtrend_list);
		// The views are looked up first because FeedTagAdapter is built from the list view and
		// listHeight.
		clickToTop = (TextView)findViewById(R.id.click_to_top);
		titleText = (TextView) findViewById(R.id.title);
		listviewLayout = (RelativeLayout) findViewById(R.id.listview_layout);
		heartLayout = (HeartLayout) findViewById(R.id.heart_layout);
		heartLayout.setOnTouchListener(this);
		bindTitleClick();
		pullToRefreshList = (PullToRefreshLoadMoreListView) findViewById(R.id.photo_list);
		loadingView = (LinearLayout) findViewById(R.id.loading_view);
		noTrendText = (TextView)findViewById(R.id.no_trend);
		feedListView = (LoadMoreListView) pullToRefreshList.getRefreshableView();
		feedListView.setCacheColorHint(0);
		feedListView.enableLoadMore();
		// The tag id comes from the launching intent's "id" extra, and every load uses it.
		tagId = getIntent().getStringExtra("id");
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		listHeight = displayMetrics.heightPixels;
		adapter = new FeedTagAdapter(feedListView, this, this, listHeight);
		feedListView.setAdapter(adapter);
		adapter.setHeaderVisible(true);
		feedListView.setOnLoadMoreListener(this);
		setTitleText();
		loadingView.setVisibility(View.VISIBLE);
		((RelativeLayout)findViewById(R.id.listview_layout)).setOnTouchListener(this);
		// 在子线程中发送what为1的消息，触发首次加载
		refreshThread = new Thread(new Runnable(){
			@Override
			public void run()
			{	
				// The flag is false only while this thread posts; onCreate reads it before
				// starting the thread.
				canStartThread = false;
				Message msg = refreshHandler.obtainMessage(1);
				refreshHandler.sendMessage(msg);
				canStartThread = true;
			}
		});
		if (canStartThread)
			refreshThread.start();
		setListeners();
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE | LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Views and the adapter are dropped. The static replyEditText is cleared only when it
		// belongs to this activity, so another live instance keeps its own.
		isActive = false;
		adapter = null;
		replyBar = null;
		replyButton = null;
		if (replyEditText != null && replyEditText.getContext() == this) replyEditText = null;
		feedListView = null;
		pullToRefreshList = null;
		loadingView = null;
	}
	
	/** 隐藏回复栏，如果回复栏打开的话 */
	public void hideReplyBar() {
		// Does nothing until showReplyBar has found the bar.
		if (replyBar != null) {
			hideKeyboard(replyEditText);
			replyBar.setVisibility(View.GONE);
		}
	}

	/**
	 * EventBus calls this only while the screen is registered, between onResume and onPause; it
	 * posts an empty task to the main looper.
	 */
	public void onEvent(FeedUpdateEvent event) {
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	protected void postFeedsLoaded() {
		// Clears the stored new-feeds flag and broadcasts a RefreshEvent; loadFeeds calls this
		// when a first page arrives with feeds.
		PrefsStore.setHasNewFeeds(false);
		EventBus.getDefault().post(new RefreshEvent());
	}

	/**
	 * Receives every RefreshEvent, including the one this screen posts, and does nothing with it.
	 */
	public void onEvent(RefreshEvent event) {
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with register in onResume, so events reach this screen only while it is in front.
		EventBus.getDefault().unregister(this);
		com.umeng.analytics.MobclickAgent.onPause(this);
		// Clearing the thread makes later onResume calls count as returns to the screen.
		refreshThread = null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		EventBus.getDefault().register(this);
		refreshIfNeeded();
		com.umeng.analytics.MobclickAgent.onResume(this);
	}
	
	public void refreshIfNeeded() {
		// A reload happens only on a return to the screen (onPause clears refreshThread, so the
		// first load in onCreate is not repeated), when the new-feeds flag is set and the adapter is
		// empty.
		if (adapter != null && refreshThread == null) {
			reloadIfLoggedIn();
		}
	}

	public void reloadIfLoggedIn() {
		// A reload is attempted only while the stored flag says new feeds exist.
		if (PrefsStore.hasNewFeeds()) {
			reloadIfEmpty();
		}
	}

	public void reloadIfEmpty() {
		// Only an empty list triggers a reload, which shows the loading view and continues from
		// the current lastId.
		if (adapter != null && adapter.getCount() == 0) {
			loadingView.setVisibility(View.VISIBLE);
			loadFeeds(tagId,false);
		} else if (!isActive) {
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// When the static needReload flag is set, every start builds a new adapter and loads from
		// the first page.
		if (needReload) {
			lastId = 0;
			adapter = new FeedTagAdapter(feedListView, this, this, listHeight);
			feedListView.setAdapter(adapter);
			loadFeeds(tagId,false);
		}
	}
	
	/** 加载更多数据 */
	@Override
	public void onLoadMore() {
		// Called by the list at its end, and continues from the stored lastId.
		loadFeeds(tagId, false);
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Records the press position and returns false, so the touched view still handles the
		// event normally.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN://处理手指按下的动作
			touchX = event.getRawX();
			touchY = event.getRawY();
			break;
		}
		return false;
	}
}
