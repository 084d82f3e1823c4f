/*
 * Shows one feed post, either an image or a looping video, on a detail screen with its likes,
 * paged replies and share, report, hide and delete actions. onCreate reads the Feed from the
 * intent extra "trend", finds the views, calls bindFeedViews to fill them, builds the reply
 * adapter, and then starts background threads that request share info, the first reply page and a
 * fresh copy of the feed. Network callbacks store their results in fields (replies, remain, feed)
 * and send a numbered message to handler, which applies the change to the views; handler also
 * drives the video retry loop through messages 0 to 3. Actions that change the feed end the screen
 * with setResult, passing RESULT_UPDATED or RESULT_DELETED together with the list position and the
 * "from" extra. The static instance, heartLayout, touchX and touchY are set here and read by the
 * nested adapters and callbacks.
 */
package com.cybevik.ui.feed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.alibaba.sdk.android.media.utils.HttpUtils;
import com.cybevik.R;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.util.FileUtils;
import com.cybevik.util.ScreenUtils;
import com.cybevik.util.SensitiveWords;
import com.cybevik.util.TimeUtils;
import com.cybevik.model.BaseModel;
import com.cybevik.model.Feed;
import com.cybevik.model.FeedReply;
import com.cybevik.model.ShareInfo;
import com.cybevik.model.User;
import com.cybevik.model.UserBrief;
import com.cybevik.ui.CommonUI;
import com.cybevik.ui.ProfileUI;
import com.cybevik.ui.base.image.CircularImage;
import com.cybevik.ui.base.image.WebImageView;
import com.cybevik.ui.base.widget.CustomDialog;
import com.cybevik.ui.base.widget.HeartLayout;
import com.cybevik.ui.base.widget.NoScrollListView;
import com.cybevik.ui.setting.CustomProgressDialog;
import com.loopj.android.http.RequestHandle;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.k;
import com.umeng.socialize.controller.l;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.io.File;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

public class FeedUI extends CommonUI {
	private int pendingState;
	/**
	 * Assigned in onCreate and never cleared; the nested callbacks and adapters reach appContext
	 * through it, and profile intents use it as their Context.
	 */
	public static FeedUI instance = null;
	/**
	 * Set from the intent in onCreate and replaced wholesale when loadFeed succeeds; all listeners
	 * read this field rather than a captured copy, so after a reload they act on the new object.
	 */
	private Feed feed;
	private ImageButton shareButton;
	private GridView likeGrid;
	public RelativeLayout replyBar;
	/**
	 * Zero until bindFeedViews first computes it as the screen width minus 20dp, which is then the
	 * width for both the video and the image overlays.
	 */
	private int imageWidth;
	private RelativeLayout loadMoreView;
	private ImageView animView;
	private float pivotX;
	private float pivotY;
	private LinearLayout likeContainer;
	private TextView likeCountsText;
	private Context appContext;
	private RelativeLayout occupyView;
	private View loadingMoreView;
	/**
	 * Pool of 76 drawables, from which every emitHeart call picks one with new
	 * Random().nextInt(76), so indices 0..75 cover every entry; adding or removing a drawable
	 * means changing that bound in all three places.
	 */
	private int[] bubbleRes = { R.drawable.bear_1, R.drawable.bear_2,
			R.drawable.bear_3, R.drawable.bear_4, R.drawable.bear_5,
			R.drawable.bear_6, R.drawable.bear_7, R.drawable.bear_8,
			R.drawable.bubble_1, R.drawable.bubble_2, R.drawable.bubble_3,
			R.drawable.bubble_4, R.drawable.bubble_5, R.drawable.bubble_6,
			R.drawable.bubble_7, R.drawable.bubble_8, R.drawable.bubble_9,
			R.drawable.bubble_10, R.drawable.cat_1, R.drawable.cat_2,
			R.drawable.cat_3, R.drawable.cat_4, R.drawable.cat_5,
			R.drawable.cat_6, R.drawable.cat_7, R.drawable.cat_8,
			R.drawable.colorheart_1, R.drawable.colorheart_2,
			R.drawable.colorheart_3, R.drawable.colorheart_4,
			R.drawable.colorheart_5, R.drawable.colorheart_6,
			R.drawable.colorheart_7, R.drawable.colorheart_8,
			R.drawable.colorheart_9, R.drawable.colorheart_10,
			R.drawable.colorheart_11, R.drawable.colorheart_12,
			R.drawable.colorheart_13, R.drawable.colorheart_14,
			R.drawable.colorheart_15, R.drawable.colorheart_16,
			R.drawable.colorheart_17, R.drawable.colorheart_18,
			R.drawable.colorheart_19, R.drawable.colorheart_20,
			R.drawable.colorheart_21, R.drawable.colorheart_22,
			R.drawable.colorheart_23, R.drawable.colorheart_24,
			R.drawable.colorheart_25, R.drawable.colorheart_26,
			R.drawable.colorheart_27, R.drawable.colorheart_28,
			R.drawable.rabbit_1, R.drawable.rabbit_2, R.drawable.rabbit_3,
			R.drawable.rabbit_4, R.drawable.rabbit_5, R.drawable.rabbit_6,
			R.drawable.rabbit_7, R.drawable.rabbit_8, R.drawable.cow_1,
			R.drawable.cow_2, R.drawable.cow_3, R.drawable.cow_4,
			R.drawable.cow_5, R.drawable.candy_1, R.drawable.candy_2,
			R.drawable.candy_3, R.drawable.star_1, R.drawable.star_2,
			R.drawable.star_3, R.drawable.flower_1, R.drawable.flower_2,
			R.drawable.flower_3 };

	// 回复adapter

	public FeedReplyAdapter replyAdapter;
	/**
	 * Result code for when the feed or its author was hidden on the server; the intent carries
	 * "from" and, for a hidden feed, "position".
	 */
	public static int RESULT_UPDATED = 111;
	/**
	 * Result code for the owner's delete choice; the intent carries the parcelled feed and its
	 * position, and no delete request is made from here.
	 */
	public static int RESULT_DELETED = 222;
	private TextView nameText;
	private TextView dateText;
	private TextView descriptionText;
	private CircularImage avatarImage;
	private LinearLayout likeLayout;
	private WebImageView clickImage;
	private LinearLayout replyLayout;
	public TextView replyCountText;
	public TextView likeCountText;
	public ImageView likeIcon;
	public VideoView videoView;
	// 图片加载类
	public ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Runs all view updates that follow async work. 0 plays the cached file at videoPath, 1 waits
	 * 2s and then sends 0, 2 streams feed.videoUrl, 3 means the video is ready, 4 reloads replies,
	 * 5 shows the like users of a freshly loaded feed, and 6 applies a loaded reply page.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:// 重新加载视频
				// The delay, together with the 2s delay in the error listener set under case 0,
				// means a failing cached file is retried about every 4s; that listener switches
				// to streaming once retryCount reaches 6.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						handler.sendEmptyMessage(0);
					}
				}, 2000);
				break;
			case 0:
				// videoPath is built in bindFeedViews, and the download thread there writes the
				// file to this path before it sends message 1.
				videoView.setVideoPath(videoPath);
				videoView.start();
				videoPlaying = true;
				videoView
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								// Looping is set after prepare, so the clip repeats until onPause
								// stops playback; message 3 then removes the loading overlay.
								mp.start();
								mp.setLooping(true);
								handler.sendEmptyMessage(3);
							}
						});
				videoView
						.setOnErrorListener(new MediaPlayer.OnErrorListener() {
							@Override
							public boolean onError(MediaPlayer mp, int what,
									int extra) {
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										handler.sendEmptyMessage(retryCount++ < 6 ? 1 : 2);
									}
								}, 2000);
								return true;
							}
						});
				break;

			case 2:// 重新加载视频
				// Plays from the remote URL instead of the local file. bindFeedViews only switches
				// to this after six failed local attempts, and its own error listener keeps
				// reposting 2 every 2s.
				videoView.setVideoURI(Uri.parse(feed.videoUrl));
				videoView.start();
				videoPlaying = true;
				videoView
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								mp.start();
								mp.setLooping(true);
								handler.sendEmptyMessage(3);
							}
						});
				videoView
						.setOnErrorListener(new MediaPlayer.OnErrorListener() {
							@Override
							public boolean onError(MediaPlayer mp, int what,
									int extra) {
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										handler.sendEmptyMessage(2);
									}
								}, 2000);
								return true;
							}
						});
				break;
			case 3:
				// Hides the spinner and the still image laid over the video, resets the retry
				// budget for later errors, and re-enables tap-to-like, which onCreate turned off
				// for videos.
				loadingView.setVisibility(View.GONE);
				clickImage.setVisibility(View.GONE);
				retryCount = 0;
				canLike = true;
				break;
			case 4:
				loadReplies();
				break;
			case 5:
				// Runs after loadFeed has replaced feed, so the like strip reflects the server's
				// list rather than the one passed in the intent.
				if (feed.likeUsers == null || feed.likeUsers.size() <= 0) {
					likeContainer.setVisibility(View.GONE);
				} else {
					likeContainer.setVisibility(View.VISIBLE);
					initLikeGrid(feed);
					int likeCounts = feed.likeUsers.size();
					// Counts every like user even though the grid shows at most 7 avatars; for
					// example, 12 likers give "等12个人赞过" above seven faces.
					likeCountsText.setText("等" + likeCounts + "个人赞过");
				}
				break;
			case 6:
				loadingMoreView.setVisibility(View.GONE);
				// Page 1 replaces the adapter contents and later pages append to them; replyPage
				// is incremented only here, after a page has actually been applied, so the next
				// loadReplies asks for the following page.
				if (replyPage == 1) {
					replyAdapter.clearReplies();
					replyAdapter.addReplies(replies);
				} else {
					replyAdapter.addReplies(replies);
				}
				replyPage++;
				// remain is the server's count of unsent replies; any non-zero value brings back
				// the "load more" row that its click handler hid.
				if (remain == 0) {
					loadMoreView.setVisibility(View.GONE);
				} else {
					loadMoreView.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	};
	/**
	 * Read once when the activity object is built; it is compared with feed.userId to decide
	 * whether the viewer owns the post.
	 */
	final User currentUser = User.current();
	private NoScrollListView replyList;
	private EditText replyEdit;
	private Button replyButton;
	private com.umeng.socialize.weixin.a.a weixinHandler;
	private com.umeng.socialize.c.b qzoneHandler;
	private com.umeng.socialize.weixin.a.a weixinCircleHandler;
	private com.umeng.socialize.c.a qqHandler;
	private ShareInfo shareInfo;
	/**
	 * Filled when loadShareImage completes; if it is still null when sharing, shareFeed
	 * substitutes the launcher icon.
	 */
	private Bitmap shareBitmap;
	private l mController;
	/**
	 * List position of this feed in the calling screen, -1 when the intent lacks it, echoed back
	 * in the result intents.
	 */
	private int position;
	private CustomProgressDialog progressDialog;
	/**
	 * Reply target sent with each reply; startReply sets 0 for a reply to the post itself.
	 */
	private int replyIndex;
	private int replyFeedId;
	/**
	 * Next page to request, starting at 1; handler message 6 advances it.
	 */
	private int replyPage = 1;
	/**
	 * Taps on the image since the last batched like request; submitLikes sends this count and
	 * resets it.
	 */
	private int likeClickCount = 0;
	/**
	 * Failed attempts at playing the cached file; after 6 the error handler switches to streaming,
	 * and message 3 resets it.
	 */
	private int retryCount = 0;
	private View loadingView;
	private boolean videoPlaying = false;
	private RelativeLayout replyCountsView;
	/**
	 * False for videos from onCreate until message 3 reports playback, so image taps cannot like a
	 * video that has not started.
	 */
	private boolean canLike = true;
	private WebImageView clickImage2;
	private RelativeLayout titleBack;
	public LinearLayout root;
	/**
	 * Static so the touch listener and the like handlers share them; touchX and touchY hold the
	 * raw screen coordinates of the last ACTION_DOWN on heartLayout.
	 */
	public static HeartLayout heartLayout;
	public static float touchX;
	public static float touchY;
	/**
	 * True between onResume and onPause; the touch and focus handlers check it before hiding the
	 * keyboard or resuming the video.
	 */
	private boolean resumed = false;
	private String videoPath;
	private String from;

	/**
	 * Written by the loadReplies callback and read by handler message 6; they hold only the most
	 * recent page.
	 */
	private FeedReply[] replies;

	private int remain;

	private RequestHandle requestHandle;

	/**
	 * At most one pending batch; every image tap cancels it and schedules a new one 2s later.
	 */
	Timer likeTimer;

	/**
	 * Scratch fields filled by the report dialog's click handlers just before they open the
	 * confirmation dialogs.
	 */
	private String dialogMessage;

	private String successMessage;

	private String reportType;

	/**
	 * Confirms with dialogMessage, then hides the feed feedId on the server. On success the screen
	 * finishes with RESULT_UPDATED, the field position and "from"; network, server and API errors
	 * only show a toast, and onFinish always dismisses the progress dialog.
	 */
	private void confirmHideFeed(int position, final String dialogMessage,
			final int feedId) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.tip);
		builder.setMessage(dialogMessage);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						final CustomProgressDialog progressDialog = new CustomProgressDialog(
								FeedUI.this);
						progressDialog
								.setMessage(getString(R.string.progress_loading));
						progressDialog.show();
						ApiClient.getInstance().hideFeed(feedId,
								new ApiCallback() {
									@Override
									public void onNetworkError() {
										Toast.makeText(
												appContext,
												getString(R.string.network_error),
												Toast.LENGTH_SHORT).show();
									}

									@Override
									public void onFailure(int statusCode,
											Header[] headers,
											byte[] responseBody, Throwable error) {
										Toast.makeText(
												appContext,
												getString(R.string.server_error),
												Toast.LENGTH_SHORT).show();
									}

									@Override
									public void onSuccess(ApiResponse response) {
										Intent intent = new Intent();
										intent.putExtra("position", FeedUI.this.position);
										intent.putExtra("from", from);
										setResult(RESULT_UPDATED, intent);
										finish();
									}

									@Override
									public void onFinish() {
										progressDialog.dismiss();
									}

									@Override
									public void onError2(
											ApiResponse response) {
										Toast.makeText(appContext,
												response.getErrorDescription(),
												Toast.LENGTH_SHORT).show();
									}
								});
					}
				});

		builder.setNegativeButton(R.string.give_up,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	/**
	 * Starts an async image load of shareInfo.image; only a completed load sets shareBitmap, so
	 * after a failure or cancel it stays as it was.
	 */
	private void loadShareImage(ShareInfo shareInfo) {
		imageLoader.getInstance().loadImage(shareInfo.image, new ImageLoadingListener() {

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {

			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				shareBitmap = loadedImage;
			}

			@Override
			public void onLoadingStarted(String imageUri, View view) {

			}
		});
	}

	/**
	 * Confirms, then hides every post by userId on the server. On success the screen finishes with
	 * RESULT_UPDATED and only "from", without the position; errors only show a toast.
	 */
	private void confirmHideUserPosts(final String dialogMessage,
			final int userId, final String successMessage) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.tip);
		builder.setMessage(dialogMessage);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						final CustomProgressDialog progressDialog = new CustomProgressDialog(
								FeedUI.this);
						progressDialog
								.setMessage(getString(R.string.progress_loading));
						progressDialog.show();
						ApiClient.getInstance().hideUser(userId,
								new ApiCallback() {
									@Override
									public void onNetworkError() {
										Toast.makeText(
												FeedUI.this,
												getString(R.string.network_error),
												Toast.LENGTH_SHORT).show();
									}

									@Override
									public void onFailure(int statusCode,
											Header[] headers,
											byte[] responseBody, Throwable error) {
										Toast.makeText(
												FeedUI.this,
												getString(R.string.server_error),
												Toast.LENGTH_SHORT).show();
									}

									@Override
									public void onSuccess(ApiResponse response) {
										Intent intent = new Intent();
										intent.putExtra("from",
												from);
										setResult(RESULT_UPDATED, intent);
										finish();
									}

									@Override
									public void onFinish() {
										progressDialog.dismiss();
									}

									@Override
									public void onError2(
											ApiResponse response) {
										Toast.makeText(FeedUI.this,
												response.getErrorDescription(),
												Toast.LENGTH_SHORT).show();
									}
								});
					}
				});

		builder.setNegativeButton(R.string.give_up,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	/**
	 * Sends one report with the type number chosen in the radio dialog and toasts successMessage
	 * when the server accepts it; the progress dialog is dismissed in onFinish whatever the
	 * outcome.
	 */
	private void sendReport(String reportType, String id,
			int selectedReportType, final String successMessage) {
		final CustomProgressDialog progressDialog = new CustomProgressDialog(
				FeedUI.this);
		progressDialog.setMessage(getString(R.string.progress_loading));
		progressDialog.show();
		ApiClient.getInstance().reportContent(reportType, id, selectedReportType, new ApiCallback() {
			@Override
			public void onNetworkError() {
				Toast.makeText(FeedUI.this,
						appContext.getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Toast.makeText(FeedUI.this,
						appContext.getString(R.string.server_error),
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ApiResponse response) {

				Toast.makeText(FeedUI.this, successMessage,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinish() {
				progressDialog.dismiss();
			}

			@Override
			public void onError2(ApiResponse response) {
				Toast.makeText(FeedUI.this,
						response.getErrorDescription(),
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Shows nothing when dialogMessage is null. Confirming opens a second dialog of radio options,
	 * and checking any option dismisses it and sends the report right away.
	 */
	private void showReportTypeDialog(final String dialogMessage, final String reportType,
			final String id, final String successMessage) {

		if (null != dialogMessage) {
			CustomDialog.Builder builder = new CustomDialog.Builder(FeedUI.this);
			builder.setTitle(R.string.tip);
			builder.setMessage(dialogMessage);
			builder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							final AlertDialog dialog2 = new AlertDialog.Builder(
									FeedUI.this).create();
							dialog2.show();
							final Window window = dialog2.getWindow();
							// 设置窗口的内容页面
							window.setContentView(R.layout.opnion_view_selete_report_type);
							final RadioGroup radioGroup = (RadioGroup) window
									.findViewById(R.id.radioGroup1);
							radioGroup
									.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
										@Override
										public void onCheckedChanged(
												RadioGroup group, int checkedId) {
											dialog2.dismiss();
											RadioButton selectedReportType = ((RadioButton) window
													.findViewById(checkedId));
											String selectedReportTypeString = (String) selectedReportType
													.getText();
											if (SensitiveWords
													.isNotEmpty(selectedReportTypeString)) {
												// 选项文字的第一个字符是举报类型编号
												int selectedType = Integer.valueOf((String) selectedReportTypeString
														.subSequence(0, 1));
												sendReport(reportType, id, selectedType, successMessage);
											}
										}
									});
						}
					});

			builder.setNegativeButton(R.string.give_up,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builder.create().show();
		}
	}

	/**
	 * Lays out the like avatars in one fixed 210dp by 40dp row of 7 columns, which matches the
	 * 7-item cap in LikeUsersAdapter.getCount.
	 */
	private void initLikeGrid(Feed feed) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ScreenUtils.dpToPx(this,
						210),
				ScreenUtils.dpToPx(this, 40));
		likeGrid.setLayoutParams(params);
		likeGrid.setColumnWidth(ScreenUtils.dpToPx(this,
				30));
		likeGrid.setHorizontalSpacing(ScreenUtils.dpToPx(this,
				5));
		likeGrid.setStretchMode(GridView.NO_STRETCH);
		likeGrid.setNumColumns(7);
		LikeUsersAdapter adapter = new LikeUsersAdapter(feed.likeUsers);
		likeGrid.setAdapter(adapter);
	}

	/**
	 * Action sheet for posts by other users: hide all of this author's pictures through
	 * confirmHideUserPosts, hide this one through confirmHideFeed, or report it.
	 */
	private void showReportDialog(final Feed feed) {
		final AlertDialog dialog2 = new AlertDialog.Builder(this).create();
		dialog2.show();
		final Window window = dialog2.getWindow();
		window.setContentView(R.layout.option_report_feed);

		TextView deleteAllPicture = (TextView) window
				.findViewById(R.id.delete_all_pic);
		deleteAllPicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog2.dismiss();
				int userId = feed.userId;
				dialogMessage = "你确定要 "
						+ getString(R.string.delete_all_pic) + " 吗？";
				successMessage = getString(R.string.delete_all_pic)
						+ getString(R.string.success) + "，"
						+ "主页菌会尽快处理的";
				confirmHideUserPosts(dialogMessage, userId, successMessage);
			}
		});

		TextView hidePic = (TextView) window.findViewById(R.id.hide_pic);
		hidePic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog2.dismiss();
				dialogMessage = "你确定要 "
						+ getString(R.string.hide_pic) + " 吗？";
				successMessage = getString(R.string.hide_pic)
						+ getString(R.string.success) + "，"
						+ "主页菌会尽快处理的";
				confirmHideFeed(1,dialogMessage,feed.id);
			}
		});

		// from is null when a notification opened the feed; for "dis" only report and cancel
		// remain.
		if ("dis".equals(from)) {
			deleteAllPicture.setVisibility(View.GONE);
			hidePic.setVisibility(View.GONE);
		}

		TextView reportText = (TextView) window.findViewById(R.id.report);
		reportText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog2.dismiss();
				// The report is sent with type "picture" and the feed id as a string.
				reportType = "picture";
				String id = String.valueOf(feed.id);
				dialogMessage = "你确定要 "
						+ getString(R.string.report) + " 吗？";
				successMessage = getString(R.string.report)
						+ getString(R.string.success);
				showReportTypeDialog(dialogMessage,reportType, id, successMessage);
			}
		});
		TextView Dialog = (TextView) window.findViewById(R.id.cancel);
		Dialog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog2.dismiss();

			}
		});
	}

	/**
	 * Owner's delete path: the feed is sent back to the caller in the result instead of being
	 * deleted here.
	 */
	private void showDeletePictureDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.delete_this_picture);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent();
						// tags and likeUsers are nulled before the feed is put into the intent, so
						// only the remaining fields travel back through the parcel.
						feed.tags = null;
						feed.likeUsers = null;
						intent.putExtra("picture", feed);
						intent.putExtra("position", position);
						setResult(RESULT_DELETED, intent);
						finish();
					}
				});

		builder.setNegativeButton(R.string.give_up,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	private void bindFeedViews() {

		// 设置feed内容
		if (feed.name != null) {
			nameText.setText(feed.name);
		}
		String head_image_url = feed.avatar;
		if (SensitiveWords.isNotEmpty(head_image_url)) {
			avatarImage.setImageUrl(head_image_url + "!200");
		}
		avatarImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening the author's profile also finishes this screen.
				Intent intent = new Intent(instance, ProfileUI.class);
				intent.putExtra("uid", feed.userId);
				FeedUI.this.startActivity(intent);
				FeedUI.this.finish();
			}
		});
		// A time of 0 hides the date row.
		if (feed.time != 0) {
			String date = TimeUtils.formatTime(feed.time);
			dateText.setText(date);
		} else {
			dateText.setVisibility(View.GONE);
		}

		// 对图像View的布局，大小，显示属性等进行动态设置。
		if (imageWidth == 0) {
			imageWidth = ScreenUtils.getScreenWidth(this) - ScreenUtils.dpToPx(this, 20);
		}
		// Height keeps the post's aspect ratio in integer pixels, e.g. imageWidth 1060 and a
		// 800x600 feed give 1060*600/800 = 795; feed.width must be non-zero.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(imageWidth,
				imageWidth * feed.height / feed.width);
		videoView.setLayoutParams(layoutParams);
		clickImage = (WebImageView) findViewById(R.id.click_img);
		clickImage.setLayoutParams(layoutParams);
		loadingView = findViewById(R.id.loading_view);
		// Type 2 is handled as video, with a loading drawable behind the still image, and type 1
		// hides the video view.
		if (feed.type == 2) {
			clickImage.setBackgroundResource(R.drawable.chat_pic_loading);
		}
		if (feed.type == 1) {
			videoView.setVisibility(View.GONE);
		}
		clickImage.setImageUrl(feed.url);
		// Video playback also starts when videoUrl is set, whatever the type. The cache name is
		// the six characters that end one before the last character of feed.url, e.g. indices
		// 13..18 of a 20-character URL, so the URL needs at least 7 characters.
		if (feed.type == 2 || feed.videoUrl != null) {
			final String fileName = feed.url.substring(
					feed.url.length() - 7, feed.url.length() - 1);
			videoPath = Environment.getExternalStorageDirectory()
					+ File.separator + FileUtils.videoDirName + File.separator
					+ fileName + ".mp4";
			FileUtils.ensureDirectory(Environment
					.getExternalStorageDirectory()
					+ File.separator
					+ FileUtils.videoDirName);
			File file = new File(videoPath);

			// Initial error policy: up to 6 retries of the cached file (message 1, then 0) at 2s
			// intervals, then streaming (message 2). Message 0 installs its own listener, so this
			// one covers only the first failure.
			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(final MediaPlayer mp, int what, int extra) {
					if (retryCount < 6) {

						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								handler.sendEmptyMessage(1);
							}
						}, 2000);
						retryCount++;
					} else {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								handler.sendEmptyMessage(2);
							}
						}, 2000);
					}
					return true;
				}
			});

			// With no cached file the whole video is downloaded on a new thread and written to
			// videoPath, and message 1 starts playback 2s later; if the download throws, the trace
			// is printed and message 2 streams the video instead.
			if (!file.exists()) {
				new Thread() {
					@Override
					public void run() {
						String url1 = feed.videoUrl;
						try {
							FileUtils.writeBytesToFile(HttpUtils
									.get(url1).data, Environment
									.getExternalStorageDirectory()
									+ File.separator + FileUtils.videoDirName,
									fileName + ".mp4");
							handler.sendEmptyMessage(1);
						} catch (Exception e) {
							e.printStackTrace();
							handler.sendEmptyMessage(2);
						}

					}
				}.start();
			} else {
				// A cached file plays at once; after prepare, message 3 follows 800ms later, and
				// an error here only hides the overlay after 2s without retrying.
				videoView.setVideoPath(videoPath);
				videoView.start();
				videoPlaying = true;
				videoView
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										handler.sendEmptyMessage(3);
									}
								}, 800);
								mp.start();
								mp.setLooping(true);
							}
						});
				videoView
						.setOnErrorListener(new MediaPlayer.OnErrorListener() {
							@Override
							public boolean onError(MediaPlayer mp, int what,
									int extra) {
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										handler.sendEmptyMessage(3);
									}
								}, 2000);
								return true;
							}
						});
			}
		} else {
			// Images need no loading step, so the spinner goes away at once.
			loadingView.setVisibility(View.GONE);
		}
		clickImage2 = (WebImageView) findViewById(R.id.click_img2);

		clickImage2.setLayoutParams(layoutParams);
		// Tapping the picture likes it. The owner of an already liked post only gets a heart; in
		// every other case each tap counts locally and restarts a 2s timer, so a burst of taps
		// becomes one request. For example, three taps 0.5s apart send one request with count 3
		// about 2s after the last tap.
		clickImage2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canLike) {
					if (currentUser.id == feed.userId
							&& feed.userLiked != 0) {
						// Turns the raw touch y into distance from the bottom of the screen, e.g.
						// screen 1920 and touch 500 give 1420.
						final float y2 = ScreenUtils
								.getScreenHeight(instance.appContext)
								- touchY;
						heartLayout.post(new Runnable() {
							@Override
							public void run() {
								heartLayout
										.emitHeart(
												bubbleRes[new Random()
														.nextInt(76)],
												touchX, y2);
							}
						});
					} else {
						likeClickCount++;
						if (likeTimer != null) {
							likeTimer.cancel();
						}
						final Timer timer = new Timer();
						likeTimer = timer;
						timer.schedule(new TimerTask() {

							@Override
							public void run() {
								// The timer's thread ends once its one task has run.
								timer.cancel();
								// Hands the batch to the UI thread, where taps are counted.
								handler.post(new Runnable() {
									@Override
									public void run() {
										submitLikes(feed,likeClickCount);
									}
								});
							}
						}, 2000);
						final float y2 = ScreenUtils
								.getScreenHeight(instance.appContext)
								- touchY;
						heartLayout.post(new Runnable() {
							@Override
							public void run() {
								heartLayout
										.emitHeart(
												bubbleRes[new Random()
														.nextInt(76)],
												touchX, y2);
							}
						});
						// Each tap adds one to the local count right away, whatever the server
						// answers later.
						feed.likeCount += 1;
						updateLikeState(feed, true);
					}
					// Set after any accepted tap, so a later tap by the owner takes the heart-only
					// branch.
					feed.userLiked = 1;
				}
			}
		});
		if (feed.likeCount > 0) {
			likeCountText.setText(String.valueOf(feed.likeCount));
		} else {
			likeCountText.setText(R.string.like);
		}
		if (SensitiveWords.isNotEmpty(feed.description)) {
			descriptionText.setText(feed.description);
		} else {
			descriptionText.setText("");
		}
		// Like button: for other users' posts every click sends a separate count-1 request,
		// while the owner can like their own post only once. A heart is shown in either case, 25px
		// left of the touch.
		likeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (feed.userId != currentUser.id) {
					likeFeed(feed);
				} else {
					if (feed.userLiked == 0) {
						likeFeed(feed);
						feed.userLiked = 1;
					}
				}
				final float y2 = ScreenUtils.getScreenHeight(instance.appContext)
						- touchY;
				heartLayout.post(new Runnable() {
					@Override
					public void run() {
						heartLayout.emitHeart(
								bubbleRes[new Random().nextInt(76)], touchX - 25,
								y2);
					}
				});
			}
		});
		replyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startReply();
			}
		});

		if (animView != null) {
			animView.clearAnimation();
			com.nineoldandroids.view.ViewHelper.setX(animView, pivotX);
			com.nineoldandroids.view.ViewHelper.setY(animView, pivotY);
			animView.setVisibility(View.GONE);
		}
		if (feed.userLiked == 1) {
			likeIcon.setImageResource(R.drawable.ic_heart_liked);
		} else {
			likeIcon.setImageResource(R.drawable.icon_hand_normal);
		}

		// With no replies the button shows its label instead of 0.
		if (feed.replyCount > 0) {
			replyCountText.setText(String.valueOf(feed.replyCount));
		} else {
			replyCountText.setText(R.string.comment);
		}
	}

	/**
	 * Index 0 targets the post itself, and the hint names the post's author.
	 */
	private void startReply() {
		setReplyTarget(0, feed.name);
	}

	private void prepare() {

	}

	/**
	 * Fetches the viewer's profile and copies only emName, emPassword and permission onto the
	 * stored current user before saving it. The reply button reads permission, so until this
	 * succeeds replies from a non-friend viewer are refused.
	 */
	private void loadUserPermission() {
		ApiClient.getInstance().updateProfile(new ApiCallback() {
			@Override
			public void onNetworkError() {
			}

			@Override
			public void onFailure(int statusCode,
					Header[] headers, byte[] responseBody, Throwable error) {
				Log.d("main", error.toString());
			}

			@Override
			public void onSuccess(ApiResponse response) {
				String updateProfiles = response.getString("updateProfiles");
				User user = BaseModel.gson().fromJson(updateProfiles,
						User.class);
				User localUser = User.current();
				localUser.emName = user.emName;
				localUser.emPassword = user.emPassword;
				localUser.permission = user.permission;
				User.current(localUser);
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onError2(ApiResponse response) {
				Log.d("main", response.toString());
			}
		});
	}

	/**
	 * Sends the trimmed text of the reply box. Empty text shows a hint toast and reopens the
	 * keyboard; otherwise the box is cleared before the request, and the progress dialog kept in
	 * the field is dismissed by ReplyCallback.onFinish.
	 */
	private void sendReply() {
		String reply = replyEdit.getEditableText().toString().trim();
		if (reply.length() != 0 && replyEdit != null) {
			replyEdit.setText("");
			replyEdit.setHint("");
			progressDialog = new CustomProgressDialog(this);
			String msg = getString(R.string.replying);
			progressDialog.setMessage(msg);
			progressDialog.show();
			replyFeedId = feed.id;
			// replyIndex is read both as a request argument and for the callback, so a target
			// chosen later does not change this request's callback.
			ApiClient.getInstance().replyToFeed(replyFeedId, reply, replyIndex,
					new ReplyCallback(replyIndex));
		} else {
			Toast.makeText(this, R.string.confession_content_length_hint,
					Toast.LENGTH_SHORT).show();
			showKeyboard(replyEdit);
		}
	}

	/**
	 * Runs on a background thread from onCreate. If shareInfo is already known it only loads the
	 * image; otherwise it requests the share info and then loads the image. Every failure is
	 * silent, and shareFeed does nothing while shareInfo is null.
	 */
	private void loadShareInfo() {
		if (shareInfo != null) {
			loadShareImage(shareInfo);
		} else {
			mController = com.umeng.socialize.controller.k.a("com.umeng.share");
			requestHandle = ApiClient.getInstance().getFeedShareInfo(feed.id, new ApiCallback() {
				@Override
				public void onNetworkError() {
				}

				@Override
				public void onFailure(int statusCode,
						Header[] headers, byte[] responseBody, Throwable error) {
				}

				@Override
				public void onSuccess(ApiResponse response) {
					String shareInfoStr = response.getString("shareInfo");
					shareInfo = BaseModel.gson().fromJson(shareInfoStr, ShareInfo.class);
					loadShareImage(shareInfo);
				}

				@Override
				public void onFinish() {
				}

				@Override
				public void onError2(ApiResponse response) {
				}
			});
		}
	}

	/**
	 * Does nothing until loadShareInfo has filled shareInfo. It then builds the four platform
	 * handlers and gives mController one content object each for WeiXin, circle, QZone and QQ, all
	 * with the same description, title, url and image.
	 */
	private void shareFeed() {
		if (shareInfo != null) {
			if (mController == null) {
				mController = k.a("com.umeng.share");
			}
			if (mController != null) {
				mController.a().a(SHARE_MEDIA.TENCENT, SHARE_MEDIA.RENREN, SHARE_MEDIA.SINA);
				weixinHandler = new com.umeng.socialize.weixin.a.a(this,
						"YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
				weixinHandler.h();
				weixinCircleHandler = new com.umeng.socialize.weixin.a.a(this,
						"YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
				weixinCircleHandler.b(true);
				weixinCircleHandler.h();
				qqHandler = new com.umeng.socialize.c.a(this, "YOUR_QQ_APP_ID",
						"YOUR_QQ_APP_KEY");
				qqHandler.h();
				qzoneHandler = new com.umeng.socialize.c.b(this, "YOUR_QQ_APP_ID",
						"YOUR_QQ_APP_KEY");
				qzoneHandler.h();
				// The launcher icon stands in when the share image has not loaded.
				if (shareBitmap == null) {
					shareBitmap = BitmapFactory.decodeResource(getResources(),
							R.drawable.ic_launcher);
				}
				UMImage mUMImage = new UMImage(this, shareBitmap);
				WeiXinShareContent weixinContent = new WeiXinShareContent();
				weixinContent.c(shareInfo.description);
				weixinContent.a(shareInfo.title);
				weixinContent.b(shareInfo.url);
				weixinContent.a(mUMImage);
				mController.a(weixinContent);
				CircleShareContent circleMedia = new CircleShareContent();
				circleMedia.c(shareInfo.description);
				circleMedia.a(shareInfo.title);
				circleMedia.a(mUMImage);
				circleMedia.b(shareInfo.url);
				mController.a(circleMedia);
				QZoneShareContent qzone = new QZoneShareContent();
				qzone.c(shareInfo.description);
				qzone.b(shareInfo.url);
				qzone.a(shareInfo.title);
				qzone.a(mUMImage);
				mController.a(qzone);
				QQShareContent qqShareContent = new QQShareContent();
				qqShareContent.c(shareInfo.description);
				qqShareContent.a(shareInfo.title);
				qqShareContent.a(mUMImage);
				qqShareContent.b(shareInfo.url);
				mController.a(qqShareContent);
				mController.a(this, false);
			}
		}
	}

	/**
	 * Stores the reply target and shows "回复name:" as the hint, or no hint for a null name. It
	 * pauses a playing video and opens the keyboard.
	 */
	public void setReplyTarget(int index, String name) {
		replyIndex = index;
		if (replyEdit != null) {
			if (name != null) {
				replyEdit.setHint("回复" + name + ":");
			} else {
				replyEdit.setHint("");
			}
		}
		if (feed.type == 2 && videoView != null) {
			videoView.pause();
			videoPlaying = false;
		}
		showKeyboard(replyEdit);
	}

	/**
	 * Resets the box and hides the keyboard; clearing focus fires the focus listener from
	 * onCreate, which resumes a video while the screen is resumed.
	 */
	public void hideReplyInput(ApiResponse response,
			int position) {
		replyEdit.setText("");
		replyEdit.setHint("");
		Context context = FeedUI.instance.appContext;
		// InputMethodManager方法用于获取系统软键盘的管理器，该类可以对软键盘进行管理。
		// InputMethodManager.hideSoftInputFromWindow方法用于隐藏输入法。
		InputMethodManager imm = (InputMethodManager) getSystemService(
				context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(replyEdit.getWindowToken(), 0);
		replyEdit.clearFocus();

	}

	/**
	 * Optimistic like: the icon, flag and count change at once and the request goes out with
	 * count 1. LikeCallback only shows errors, so a failed request leaves the local count
	 * raised.
	 */
	public void likeFeed(Feed feed) {
		Animation anim = AnimationUtils.loadAnimation(
				FeedUI.instance.appContext, R.anim.like_animation);
		likeIcon.startAnimation(anim);
		String from = "feedList";
		int cancelLike = 0;
		int count = 1;
		ApiClient.getInstance().likePicture(from, cancelLike, feed.id, count, new LikeCallback());
		feed.userLiked = 1;
		feed.likeCount += 1;
		likeIcon.setImageResource(R.drawable.ic_heart_liked);
		likeCountText.setText(String.valueOf(feed.likeCount));
	}

	/**
	 * Sends a batched like with the tap count as count. The counter is reset before the request
	 * goes out, so taps made while it is in flight start a new batch.
	 */
	public void submitLikes(Feed feed,int likeCount ) {
		likeClickCount = 0;
		String from = "feedList";
		int cancelLike = 0;
		ApiClient.getInstance().likePicture(from, cancelLike, feed.id, likeCount, new LikeCallback() {
			@Override
			public void onFinish() {	
				super.onFinish();
				
			}
		});
	}

	/**
	 * Sets only the liked icon and the current count; the count itself is changed by the caller.
	 */
	public void updateLikeState(Feed feed, boolean animate) {
		likeIcon.setImageResource(R.drawable.ic_heart_liked);
		if (likeCountText != null) {
			likeCountText.setText(String.valueOf(feed.likeCount));
		}
	}

	/**
	 * Shared callback for like requests. Failures only toast through instance.appContext, and
	 * success and finish do nothing.
	 */
	public class LikeCallback extends ApiCallback {
		@Override
		public void onNetworkError() {
			Toast.makeText(FeedUI.instance.appContext,
					FeedUI.instance.appContext.getString(R.string.network_error), Toast.LENGTH_SHORT)
					.show();
		}

		@Override
		public void onFailure(int statusCode,
				Header[] headers, byte[] responseBody, Throwable error) {
			Toast.makeText(FeedUI.instance.appContext,
					FeedUI.instance.appContext.getString(R.string.server_error), Toast.LENGTH_SHORT)
					.show();
		}

		@Override
		public void onSuccess(ApiResponse response) {
			
		}

		@Override
		public void onFinish() {
			
		}

		@Override
		public void onError2(ApiResponse response) {
			Toast.makeText(FeedUI.instance.appContext,
					response.getErrorDescription(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Handles a finished reply. On success it adds the returned reply to the list, clears and
	 * hides the input, and resumes a paused video.
	 */
	public class ReplyCallback extends ApiCallback {
		private int replyPosition;

		public ReplyCallback(int position) {
			super();
			replyPosition = position;
		}

		@Override
		public void onNetworkError() {
			Toast.makeText(FeedUI.this, getString(R.string.network_error),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFailure(int statusCode,
				Header[] headers, byte[] responseBody, Throwable error) {
			Toast.makeText(FeedUI.this, getString(R.string.server_error),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onSuccess(ApiResponse response) {
			Toast.makeText(FeedUI.this, getString(R.string.reply_success),
					Toast.LENGTH_SHORT).show();
			String reply = response.getString("reply");
			FeedReply feedReply = BaseModel.gson().fromJson(reply, FeedReply.class);
			FeedReply[] feedReplies = { feedReply };
			// For a post with no replies a new adapter is built over feed.replies, which must be
			// non-null, and it replaces the adapter set in onCreate; otherwise the reply is
			// appended to the current adapter.
			if (feed.replyCount == 0) {
				replyAdapter = new FeedReplyAdapter(FeedUI.this, FeedUI.this);
				feed.replies.add(feedReply);
				replyAdapter.setFeed(feed);
				replyList.setAdapter(replyAdapter);
				feed.replyCount++;
			} else {
				replyAdapter.addReplies(feedReplies);
			}
			hideReplyInput(response, replyPosition);
			if (feed.type == 2 && videoView != null) {
				videoView.resume();
				videoPlaying = true;
			}
		}

		@Override
		public void onFinish() {
			// Nulling the field lets sendReply create a fresh dialog for the next reply.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}

		@Override
		public void onError2(ApiResponse response) {
			Toast.makeText(FeedUI.this, response.getErrorDescription(),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * After onCreate replyAdapter is never null, so the first branch runs: the hint is reset and
	 * the keyboard hidden without leaving. The screen finishes only when the soft input mode is
	 * SOFT_INPUT_STATE_VISIBLE.
	 */
	@Override
	protected void goBack() {
		if (replyAdapter != null) {
			if (replyEdit != null) {
				replyEdit.setHint(R.string.comment);
			}
			hideKeyboard(replyEdit);
		} else {
			hideKeyboard(replyEdit);
			super.goBack();
		}

		WindowManager.LayoutParams params = getWindow().getAttributes();
		int mode = params.softInputMode;
		if (mode == WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) {
			FeedUI.this.finish();
		}
	}

	/**
	 * Requests replyPage of the replies. Success stores the page and the remaining count in fields
	 * and sends message 6, and that message advances the page. It is called from a background
	 * thread in onCreate, from the "load more" row, and by message 4.
	 */
	public void loadReplies() {
		ApiClient.getInstance().getReplies(feed.id, replyPage, new ApiCallback() {
			@Override
			public void onNetworkError() {
				Toast.makeText(
						FeedUI.instance.appContext,
						FeedUI.instance.appContext
								.getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(int statusCode,
					Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(
						FeedUI.instance.appContext,
						FeedUI.instance.appContext
								.getString(R.string.server_error),
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ApiResponse response) {
				String replyString = response.getString("replies");
				String remainString = response.getString("remain");
				replies = BaseModel.gson().fromJson(replyString, FeedReply[].class);
				// remain must be numeric text, otherwise Integer.valueOf throws; it also becomes
				// the adapter's highlight index.
				remain = Integer.valueOf(remainString);
				replyAdapter.setHighlightIndex(Integer.valueOf(remainString));
				handler.sendEmptyMessage(6);
			}

			@Override
			public void onFinish() {
				loadingMoreView.setVisibility(View.GONE);
			}

			@Override
			public void onError2(ApiResponse response) {
				Toast.makeText(FeedUI.instance.appContext,
						response.getErrorDescription(), Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	/**
	 * Replaces feed with the server copy and sends message 5 to rebuild the like strip; no other
	 * view is rebound, and likes counted locally before the reply arrives are overwritten by the
	 * server's values.
	 */
	public void loadFeed(int feedId) {
		ApiClient.getInstance().viewFeed(feedId, new ApiCallback() {
			@Override
			public void onNetworkError() {
				Log.d("User", "onNetworkFailre");
			}

			@Override
			public void onFailure(int statusCode,
					Header[] headers, byte[] responseBody, Throwable error) {
				Log.d("User", "onFailure");
			}

			@Override
			public void onSuccess(ApiResponse response) {
				String joinedFeedString = response.getString("feed");
				Feed mfeed = BaseModel.gson().fromJson(joinedFeedString,
						Feed.class);
				feed = mfeed;
				handler.sendEmptyMessage(5);
			}

			@Override
			public void onFinish() {
				Log.d("User", "onComplete");
			}

			@Override
			public void onError2(ApiResponse response) {
				Log.d("User", "onError");
			}
		});
	}

	/**
	 * Back closes the screen directly without calling goBack.
	 */
	@Override
	public void onBackPressed() {
		hideKeyboard(replyEdit);
		finish();
	}
	/**
	 * Shows at most the first 7 like users. Each call inflates a new row, and a null user leaves
	 * an empty avatar.
	 */
	public class LikeUsersAdapter extends BaseAdapter {
		List<UserBrief> likeUsers;

		public LikeUsersAdapter(List<UserBrief> likeUsers) {
			this.likeUsers = likeUsers;
		}

		@Override
		public int getCount() {
			return (likeUsers.size() < 7) ? likeUsers.size() : 7;
		}

		@Override
		public Object getItem(int arg0) {
			return likeUsers.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			View view = LayoutInflater.from(FeedUI.instance.appContext)
					.inflate(R.layout.feed_like_list_item, null);
			final CircularImage userImage = (CircularImage) view
					.findViewById(R.id.image);
			final UserBrief user = likeUsers.get(position);
			if (user != null) {
				// "!80" is appended to the avatar URL as-is; tapping an avatar opens that user's
				// profile and finishes this screen.
				userImage.setImageUrl(user.avatar + "!80");
				userImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(instance,
								ProfileUI.class);
						intent.putExtra("uid", user.id);
						FeedUI.this.startActivity(intent);
						FeedUI.this.finish();
					}
				});
			}
			return view;
		}
	}

	/**
	 * Sets up the screen in a fixed order: read the intent, find views, bind the feed, create the
	 * reply adapter, hook up touch tracking and the reply bar, and then start the loads.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed);
		this.getWindow().setFormat(PixelFormat.TRANSLUCENT);
		// Nulled so that the reply-bar block below always runs on creation.
		replyBar = null;
		prepare();
		instance = this;
		appContext = this.getApplicationContext();
		// 图片加载器生成配置文件，imageLoader使用前都需要初始化。
		imageLoader.init(ImageLoaderConfiguration.createDefault(FeedUI.this));

		// 获取控件，以方便使用和利于阅读理解
		loadMoreView = (RelativeLayout) findViewById(R.id.load_more_reply);
		// 将添加“更多更新”的View隐藏起来，如果要用的话，就显示出来。
		loadMoreView.setVisibility(View.GONE);
		loadingMoreView = findViewById(R.id.loading_more);
		occupyView = (RelativeLayout) findViewById(R.id.occupy_view);

		// 当点击“加载更多“时，将会加载更多评论。
		loadMoreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadingMoreView.setVisibility(View.VISIBLE);
				loadMoreView.setVisibility(View.GONE);
				loadReplies();
			}
		});

		// 评论列表
		replyList = (NoScrollListView) findViewById(R.id.listview_floors);
		replyList.setCacheColorHint(0);
		Intent intent = getIntent();
		// The intent must carry the Feed under "trend"; everything below assumes it is non-null.
		feed = (Feed) intent.getParcelableExtra("trend");
		position = intent.getIntExtra("position", -1);
		from = intent.getStringExtra("from");
		retryCount = 0;
		replyCountsView = (RelativeLayout) findViewById(R.id.reply_counts_view);
		root = (LinearLayout) findViewById(R.id.root);
		nameText = (TextView) findViewById(R.id.name);
		dateText = (TextView) findViewById(R.id.date);
		descriptionText = (TextView) findViewById(R.id.description_tv);
		likeCountText = (TextView) findViewById(R.id.praise_count);
		replyCountText = (TextView) findViewById(R.id.reply_count);
		avatarImage = (CircularImage) findViewById(R.id.head_portrait_reply);
		likeIcon = (ImageView) findViewById(R.id.praise_img);
		videoView = (VideoView) findViewById(R.id.image);
		likeLayout = (LinearLayout) findViewById(R.id.like_layout);
		replyLayout = (LinearLayout) findViewById(R.id.reply_layout);
		ImageView report = (ImageView) findViewById(R.id.report);
		likeContainer = (LinearLayout) findViewById(R.id.heart_layout1);
		likeGrid = (GridView) findViewById(R.id.grid_view);
		likeCountsText = (TextView) findViewById(R.id.like_counts);
		titleBack = (RelativeLayout) findViewById(R.id.title_back);
		shareButton = (ImageButton) findViewById(R.id.share);
		titleBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard(replyEdit);
				finish();
			}
		});
		// 分享图标
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareFeed();
			}
		});

		// 设置举报按钮的事件监听。
		report.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The owner gets the delete dialog and everyone else the report sheet.
				if (currentUser.id == feed.userId) {
					showDeletePictureDialog();
				} else {
					showReportDialog(feed);
				}
			}
		});

		// Runs before canLike is cleared for videos, so the taps wired up here stay disabled until
		// message 3.
		bindFeedViews();
		if (feed.type == 2) {
			canLike = false;
		}

		// 初始化adapter
		replyAdapter = new FeedReplyAdapter(FeedUI.this, FeedUI.this);
		replyAdapter.setFeed(feed);
		replyList.setAdapter(replyAdapter);

		// 添加heart生成器
		heartLayout = (HeartLayout) findViewById(R.id.heart_layout);
		// 记录按下的位置
		heartLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchX = event.getRawX();
					touchY = event.getRawY();
					WindowManager.LayoutParams params = getWindow()
							.getAttributes();
					int mode = params.softInputMode;
					if (mode != WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) {
						if (resumed) {
							replyEdit.clearFocus();
							hideKeyboard(replyEdit);
						}
					}

				}
				return false;
			}
		});

		if (replyBar == null) {
			replyBar = (RelativeLayout) findViewById(R.id.view_reply_bar);
			replyEdit = (EditText) findViewById(R.id.edit);
			replyButton = (Button) findViewById(R.id.btn_reply);
			// 评论框获得焦点时暂停视频，失去焦点时恢复播放
			replyEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						if (feed.type == 2 && videoView != null) {
							videoView.pause();
							videoPlaying = false;
						}
					} else {
						// resumed is checked so that focus loss while the screen is paused does
						// not restart playback that onPause stopped.
						if (feed.type == 2 && videoView != null && resumed) {
							videoView.resume();
							videoPlaying = true;
						}
					}
				}
			});
		}
		// Loaded only when missing; the reply button below depends on it.
		if (User.current().permission == null) {
			loadUserPermission();
		}
		// Friend posts always allow a reply. For other posts the permission's
		// forumCommentAnonymous.value decides, and its text is shown as the refusal; with no
		// permission loaded the reply is refused without a message.
		replyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				User user = User.current();
				boolean isAnomyous = true;
				if (feed.isFriend == 1) {
					isAnomyous = true;
				} else {
					if (user.permission != null) {
						isAnomyous = user.permission.forumCommentAnonymous.value;
					} else {
						isAnomyous = false;
					}
				}
				if (!isAnomyous) {
					if (user.permission != null) {
						Toast.makeText(FeedUI.this,
								user.permission.forumCommentAnonymous.text,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					sendReply();
				}
			}
		});

		// 加载分享信息
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadShareInfo();
			}
		}).start();
		// 导入历史的评论列表
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadReplies();
			}
		}).start();
		// 导入具体feed
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadFeed(feed.id);
			}
		}).start();
		if (pendingState == 1) {
		}
	}

	/**
	 * Only replyBar is cleared; the static instance and heartLayout keep their last values.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		replyBar = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.resumed = false;
		// Stopping (not pausing) releases the video player when the screen leaves the foreground.
		if (feed.type == 2 && videoView != null) {
			videoView.stopPlayback();
		} 
		com.umeng.analytics.MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.resumed = true;
		com.umeng.analytics.MobclickAgent.onResume(this);
	}

}
