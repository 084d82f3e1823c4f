/*
 * Binds one video feed entry to its row views, caches its video on external storage and handles
 * likes on it. getView sizes the video and two overlay images to the screen width. It then either
 * plays a cached file or downloads the file on a background thread, posting codes 1, 2 and 3 to
 * the public handler along the way. Taps on the click_img2 image are counted and sent after two
 * quiet seconds through submitLikes, while the like button sends one like at once through
 * likeFeed; both raise feed.likeCount locally first. feed, currentUser, context, handler and
 * videoView must be set before getView runs.
 */
package com.cybevik.ui.feed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.alibaba.sdk.android.media.utils.HttpUtils;
import com.animation.view.ViewAnimUtils;
import com.cybevik.R;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.util.FileUtils;
import com.cybevik.util.ScreenUtils;
import com.cybevik.util.SensitiveWords;
import com.cybevik.util.TimeUtils;
import com.cybevik.model.Feed;
import com.cybevik.model.User;
import com.cybevik.model.UserBrief;
import com.cybevik.ui.ProfileUI;
import com.cybevik.ui.base.image.CircularImage;
import com.cybevik.ui.base.image.WebImageView;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

public class FirstFeedVideoFloor extends LinearLayout {
	private ImageView animView;
	private CircularImage avatarImage;
	private TextView nameText;
	private TextView timeText;
	private TextView descriptionText;
	private LinearLayout likeButton;
	private LinearLayout commentButton;
	public TextView likeCountText;
	private TextView likedUsersText;
	public TextView floorCountText;

	/**
	 * Zero until the first bind, then the screen width; it sizes the video and both overlay
	 * images.
	 */
	private int imageWidth;
	private float animPivotX;
	private float animPivotY;
	private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
	public ImageView likeIcon;
	private Context context;
	public Feed feed;
	private LinearLayout likeUsersContainer;
	private GridView likeUsersGrid;
	/**
	 * Indexed with Random.nextInt(76), so it needs at least 76 entries or the heart runnables
	 * throw.
	 */
	private int[] particleOffsets;
	User currentUser;
	Timer likeTimer;
	/**
	 * Per-row tap count; unlike the photo row it is not tied to a feed, so the timer sends it for
	 * whatever feed the row holds when it fires.
	 */
	private int pendingLikeCount=0;

	/**
	 * Receives code 1 after a download or a retry delay, 2 after a failed download or the last
	 * retry, and 3 after a cached file is prepared or fails.
	 */
	public Handler handler;
	public VideoView videoView;
	/**
	 * Counts playback errors for this row: each of the first 6 schedules a code 1, and later ones
	 * a code 2.
	 */
	private int retryCount;
	/**
	 * External-storage path of this feed's cached .mp4, built in getView from part of feed.url.
	 */
	private String localVideoPath;
	/**
	 * clickImage is click_img2, the view that takes like taps; clickImage2 is click_img, which
	 * shows feed.url over a loading background.
	 */
	private WebImageView clickImage;
	private WebImageView clickImage2;
	private View loadingView;

	protected FirstFeedVideoFloor() {
		super(null);
	}

	private void openUserPage() {
		((FeedUI) context).setReplyTarget(0, feed.name);
	}

	/**
	 * Rebinds the row from feed, sets up caching and playback, and reinstalls every listener each
	 * time the row shows a feed.
	 */
	private void getView() {
		if (feed.name != null) {
			nameText.setText(String.valueOf(feed.name));
		}
		if (SensitiveWords.isNotEmpty(feed.avatar)) {
			avatarImage.setImageUrl(feed.avatar + "!200");
		}
		if (feed.time != 0) {
			timeText.setText(TimeUtils.formatTime(feed.time));
		} else {
			timeText.setVisibility(View.GONE);
		}

		if (imageWidth == 0) {
			imageWidth = ScreenUtils.getScreenWidth(context);
		}
		// Integer aspect-ratio height, e.g. width 720 and a 1280 by 720 feed give 720 * 720 / 1280
		// = 405; a feed width of 0 throws ArithmeticException.
		int imageHeight = imageWidth * feed.height / feed.width;
		RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(imageWidth, imageHeight);

		// videoView, click_img and click_img2 share one LayoutParams, so all three cover the same
		// area.
		videoView.setLayoutParams(imgParams);

		clickImage2 = (WebImageView) findViewById(R.id.click_img);
		clickImage2.setLayoutParams(imgParams);

		loadingView = findViewById(R.id.loading);
		clickImage2.setBackgroundResource(R.drawable.chat_pic_loading);

		clickImage2.setImageUrl(feed.url);


		 // Takes six characters ending one before the last, e.g. a URL ending "123456789" gives
		 // "345678"; a URL shorter than 7 characters throws StringIndexOutOfBoundsException.
		 String fileName = feed.url.substring(feed.url.length()-7, feed.url.length()-1);

		localVideoPath = Environment.getExternalStorageDirectory()+ File.separator+FileUtils.videoDirName+File.separator+fileName+".mp4";

		// Creates the video directory before the download thread writes into it.
		FileUtils.ensureDirectory(Environment.getExternalStorageDirectory()+ File.separator+FileUtils.videoDirName);

		// Whether this file exists decides between downloading and playing from the cache.
		final File file = new File(localVideoPath);

		// Retry playback up to 6 times before reporting failure
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {

                    // Each error schedules a message 2 s later: with retryCount starting at 0,
                    // errors one to six send 1, and the seventh onward send 2. This listener stays
                    // only on the download path; a cached file replaces it below.
                    if (retryCount < 6) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                            handler.sendEmptyMessage(1);
                            }
                        }, 2000);
                        retryCount++;
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                            handler.sendEmptyMessage(2);
                            }
                        }, 2000);
                    }

				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// an OnCompletionListener.
				return true;
			}
		});

		// Downloads on a plain thread and sends 1 when done; a failure is printed and sends 2.
		if (!file.exists()) {
			new Thread() {
				public void run() {
					// Reads feed.videoUrl when the thread runs, not when getView did.
					String url = feed.videoUrl;
					try {
						// The whole response body is held in memory, then written as fileName.mp4
						// into the video directory.
						FileUtils.writeBytesToFile(HttpUtils.get(url).data, Environment.getExternalStorageDirectory()+File.separator+ FileUtils.videoDirName,
								fileName+".mp4");
						handler.sendEmptyMessage(1);
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(2);
					}
				}

			}.start();
		} else {
		                videoView.setVideoPath(localVideoPath);
		                videoView.start();

			// Once prepared, code 3 goes out 800 ms later, and the player is started and set to
			// loop.
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(final MediaPlayer mp) {
					new Handler().postDelayed(new Runnable() {
						public void run() {
						handler.sendEmptyMessage(3);
						}
					}, 800);

		                        mp.start();
					mp.setLooping(true);
				}
			});

			// Replaces the retry listener: for a cached file, every error just sends 3 after 2 s,
			// without counting retries.
			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					new Handler().postDelayed(new Runnable() {
						public void run() {
						handler.sendEmptyMessage(3);
						}
					}, 2000);
					return true;
				}
			});
		}

		clickImage = (WebImageView) findViewById(R.id.click_img2);
		clickImage.setLayoutParams(imgParams);

		clickImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Owner who already liked: only a heart, with no count change or request.
				if (currentUser.id == feed.userId && feed.userLiked != 0) {

					final float y = ScreenUtils.getScreenHeight(context) - FeedUI.touchY;

					FeedUI.heartLayout.post(new Runnable() {
						public void run() {
							int offset = particleOffsets[new Random().nextInt(76)];
							FeedUI.heartLayout.emitHeart(offset, FeedUI.touchX, y);
						}
					});
				} else {
					pendingLikeCount++;

					// Collect rapid taps and send them together 2 seconds after the last one
					if (likeTimer != null) {
						// Cancelling drops the previous submit, so only the last tap in a run
						// leaves a live timer.
						likeTimer.cancel();
					}
					likeTimer=null;

					// New Timer on each tap, since a cancelled Timer cannot take new tasks.
					final Timer timer = new Timer();
					likeTimer = timer;
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							// Stops this timer's thread after its only run.
							timer.cancel();
							// Reads and clears the count on the UI thread, where taps increment it.
							((Activity) context).runOnUiThread(new Runnable() {
								public void run() {
									// Skips when the count is already 0, e.g. when two timers'
									// tasks both fired: the first sends and clears the count, and
									// the second finds 0.
									if (pendingLikeCount > 0) {
										// Sends the count for the row's current feed in one
										// request; submitLikes clears the counter.
										submitLikes(feed, pendingLikeCount);
									}
								}
							});
						}
					}, 2000);

					// Turns the touch Y into distance from the screen bottom, e.g. a 1280 px
					// screen and touchY 300 give 980.
					final float y = ScreenUtils.getScreenHeight(context) - FeedUI.touchY;

					FeedUI.heartLayout.post(new Runnable() {
						public void run() {
							int offset = particleOffsets[new Random().nextInt(76)];
							FeedUI.heartLayout.emitHeart(offset, FeedUI.touchX, y);
						}
					});

					// The local count rises on each tap before the server hears of it.
					feed.likeCount++;
					updateLikeView(feed, true);
				}
				// Set on every tap, so the owner's later taps only show hearts and the like button
				// stops calling likeFeed.
				feed.userLiked = 1;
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

		likeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Non-owners send one immediate like per tap through likeFeed, outside the tap
				// batch; the owner does so only while userLiked is 0.
				if(feed.userId != currentUser.id){

					likeFeed(feed);
				}else{

					if(feed.userLiked == 0 ){

						likeFeed(feed);
						feed.userLiked = 1;
					}
				}

				final float y = ScreenUtils.getScreenHeight(context)- FeedUI.touchY;
				FeedUI.heartLayout.post(new Runnable() {
					public void run() {
						int offset = particleOffsets[new Random().nextInt(76)];
						FeedUI.heartLayout.emitHeart(offset, FeedUI.touchX -25, y);
					}
				});

			}
		});
		commentButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openUserPage();
			}
		});

		// Returns animView, when present, to its stored spot, stopped and hidden, so a reused row
		// shows no leftover animation.
		if (animView != null) {
			animView.clearAnimation();
			ViewAnimUtils.setX(animView, animPivotX);
			ViewAnimUtils.setY(animView, animPivotY);
			animView.setVisibility(View.GONE);
		}
		//点过赞的红心为满颜色
		if (feed.userLiked == 1) {
			likeIcon.setImageResource(R.drawable.ic_heart_liked);
		} else {
			likeIcon.setImageResource(R.drawable.icon_hand_normal);
		}
		if (feed.floorCount > 0) {
			floorCountText.setText(String.valueOf(feed.floorCount));
		} else {
			floorCountText.setText(R.string.comment);
		}
		// Section shown only for a non-empty likeUsers list, whose size may differ from
		// feed.likeCount.
		if (feed.likeUsers != null && feed.likeUsers.size() > 0) {
			likeUsersContainer.setVisibility(View.VISIBLE);
			setGridView(feed);
			int likeCount = feed.likeUsers.size();
			likedUsersText.setText(likeCount + "个人赞过");
		} else {
			likeUsersContainer.setVisibility(View.GONE);
		}

	}

	/**
	 * Width and column width scale with density, while height 80 and spacing 10 stay raw pixels,
	 * e.g. density 2 gives 560 px width and 80 px columns; context must be an Activity.
	 */
	private void setGridView(Feed feed) {

		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float density = metrics.density;

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (280 * density), 80);


		likeUsersGrid.setLayoutParams(params);
		likeUsersGrid.setColumnWidth((int) (40 * density));
		likeUsersGrid.setHorizontalSpacing(10);
		likeUsersGrid.setStretchMode(GridView.NO_STRETCH);
		likeUsersGrid.setNumColumns(7);

		VideoFeedLikeUserAdapter adapter = new VideoFeedLikeUserAdapter(feed.likeUsers);
		likeUsersGrid.setAdapter(adapter);
	}

	/**
	 * Sends one like at once and updates the icon and count locally without waiting; a failure
	 * only shows a toast.
	 */
	public void likeFeed(Feed feed) {
		//点击赞时拉伸效果
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.like_animation);
		likeIcon.startAnimation(animation);

		ApiClient.getInstance().likePicture("feedList", 0, feed.id, 1, new VideoFeedLikeCallback());
		feed.userLiked = 1;
		feed.likeCount++;

		likeIcon.setImageResource(R.drawable.ic_heart_liked);
		likeCountText.setText(String.valueOf(feed.likeCount));

	}

	/**
	 * Clears the row's counter before sending, so taps made during the request start a new batch.
	 */
	public void submitLikes(Feed feed, int count){
		pendingLikeCount = 0;
		ApiClient.getInstance().likePicture("feedList", 0, feed.id, count, new VideoFeedLikeCallback() {
			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}

	/**
	 * Shows network, server and API errors as toasts through context; success and finish do
	 * nothing.
	 */
	public class VideoFeedLikeCallback extends ApiCallback {
		@Override
		public void onFinish() {

		}

		@Override
		public void onNetworkError() {
			Toast.makeText(context, context.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onSuccess(ApiResponse response) {

		}

		@Override
		public void onError2(ApiResponse response) {
			Toast.makeText(context, response.getErrorDescription(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shows the filled heart and feed.likeCount; if likeCountText is null, only the icon changes.
	 */
	public void updateLikeView(Feed feed, boolean isRight) {
		likeIcon.setImageResource(R.drawable.ic_heart_liked);
		if (likeCountText != null) {
			likeCountText.setText(String.valueOf(feed.likeCount));
		}
	}

	/**
	 * Grid adapter over feed.likeUsers, kept without copying; it inflates a new item on each
	 * getView call.
	 */
	public class VideoFeedLikeUserAdapter extends BaseAdapter {

		List<UserBrief> likeUsers;

		public VideoFeedLikeUserAdapter(List<UserBrief> likeUsers) {
			this.likeUsers = likeUsers;
		}

		@Override
		public int getCount() {
			return likeUsers.size();
		}

		@Override
		public Object getItem(int position) {
			return likeUsers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(R.layout.feed_like_list_item, null);
			CircularImage img = (CircularImage) view.findViewById(R.id.image);
			final UserBrief u = likeUsers.get(position);
			if (u != null) {
				img.setImageUrl(u.avatar);
				// Only non-null users get a tap that opens ProfileUI with their id in the "uid"
				// extra.
				img.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent ui = new Intent(context, ProfileUI.class);
						ui.putExtra("uid", u.id);
						context.startActivity(ui);
					}
				});
			}
			return view;
		}

	}

	/**
	 * Built on the first call and then reused for this row, with the same options as the photo
	 * row.
	 */
	public com.nostra13.universalimageloader.core.DisplayImageOptions getImageDisplayOptionsForLargeImage() {
		if (displayOptions == null) {
			displayOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(true).considerExifParams(false)
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(1500))
					.build();
		}
		return displayOptions;
	}
}
