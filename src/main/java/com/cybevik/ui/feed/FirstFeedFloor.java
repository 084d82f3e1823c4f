/*
 * Binds one photo feed entry to its row views and handles likes on it. getView fills in the name,
 * avatar, time, description and counts, sizes the picture to the screen width, and installs the
 * tap listeners. It reads the feed, currentUser and context fields, so those must be set before it
 * runs. Tapping the picture adds to a per-row pending count, and a two-second Timer sends that
 * count as one request through submitLikes; the like button instead sends a single like at once
 * through likeFeed. Both paths raise feed.likeCount locally before the server answers, emit a
 * heart on FeedUI's shared heartLayout at FeedUI's last touch point, and show request errors as
 * FeedLikeCallback toasts.
 */
package com.cybevik.ui.feed;

import android.app.Activity;
import android.content.Context;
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

import com.animation.view.ViewAnimUtils;
import com.cybevik.R;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.util.ImageUtils2;
import com.cybevik.util.ScreenUtils;
import com.cybevik.util.SensitiveWords;
import com.cybevik.util.TimeUtils;
import com.cybevik.model.Feed;
import com.cybevik.model.User;
import com.cybevik.model.UserBrief;
import com.cybevik.ui.base.image.CircularImage;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

public class FirstFeedFloor extends LinearLayout {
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
    private ImageView feedImage;
    /**
     * Zero until getView first runs, then cached as the screen width and reused for every later
     * bind of this row.
     */
    private int imageWidth;
    /**
     * animPivotX and animPivotY are where getView puts animView back on each bind, so a reused row
     * starts from its resting spot.
     */
    private float animPivotX;
    private float animPivotY;
    private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
    public ImageView likeIcon;
    private Context context;
    public Feed feed;
    private LinearLayout likeUsersContainer;
    /**
     * URL last handed to the image loader; getView skips reloading when the rebound feed has the
     * same URL, so the picture is not reset and faded in again.
     */
    private String lastImageUrl;
    private GridView likeUsersGrid;
    /**
     * Indexed with Random.nextInt(76), which yields 0 to 75, so it must hold at least 76 offsets
     * or the heart runnables throw ArrayIndexOutOfBoundsException.
     */
    private int[] particleOffsets;
    /**
     * Compared by id with feed.userId to pick the owner branch in both click listeners; must be
     * set before any tap.
     */
    User currentUser;
    /**
     * Timer of the current like batch; each picture tap cancels and replaces it, so only the last
     * tap's timer submits.
     */
    Timer likeTimer;
    /**
     * Per row, so taps on this FirstFeedFloor add to its own count for pendingLikeFeed; the row's
     * timer submits the total and resets it to zero.
     */
    private int pendingLikeCount;
    /**
     * Feed that pendingLikeCount belongs to; a tap on a different feed flushes the old count to
     * this feed first.
     */
    private Feed pendingLikeFeed;

    {
        pendingLikeCount =0;
    }

    protected FirstFeedFloor() {
        super(null);
    }

    /**
     * context must be a FeedUI, otherwise the cast throws ClassCastException; the feed's name goes
     * to setReplyTarget with 0 as the first argument.
     */
    private void openUserPage() {
        ((FeedUI)context).setReplyTarget(0, feed.name);
    }


    /**
     * Rebinds the whole row from feed and reinstalls every listener, so it runs again whenever the
     * row shows another feed; feed, currentUser and context must be set first.
     */
    private void getView() {
        if (feed.name != null) {
            nameText.setText(String.valueOf(feed.name));
        }
        if (SensitiveWords.isNotEmpty(feed.avatar)) {
            // The "!200" suffix is appended to the avatar URL as is.
            avatarImage.setImageUrl(feed.avatar + "!200");
        }
        // A time of 0 counts as unknown and hides the time text.
        if (feed.time != 0) {
            timeText.setText(TimeUtils.formatTime(feed.time));
        } else {
            timeText.setVisibility(View.GONE);
        }

        if (imageWidth == 0) {
            imageWidth = ScreenUtils.getScreenWidth(context);
        }
        // Keeps the feed's aspect ratio at full width with integer division, e.g. width 1080 and a
        // 750 by 1000 feed give 1080 * 1000 / 750 = 1440; a feed width of 0 throws
        // ArithmeticException.
        int imageHeight = imageWidth * feed.height / feed.width;
        RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
        feedImage.setLayoutParams(imgParams);

        // Same URL as the last bind leaves the loaded picture alone, since the display options
        // reset the view before loading and would blank it.
        if (lastImageUrl == null || !lastImageUrl.equals(feed.url)) {
            ImageUtils2.initImageLoader(context).displayImage(ImageUtils2.getSizedImageUrl(feed.url, 750), feedImage,
		            getImageDisplayOptionsForLargeImage());
            lastImageUrl = feed.url;
        }


        feedImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Owner who already liked: only a heart is shown, with no count change and no
                // request.
                if (currentUser.id == feed.userId && feed.userLiked != 0) {

                    // Converts the last touch Y into distance from the screen bottom, e.g. a 1920
                    // px screen and touchY 500 give 1420.
                    final float y = ScreenUtils.getScreenHeight(context) - FeedUI.touchY;

                    FeedUI.heartLayout.post(new Runnable() {
                        public void run() {
                            int offset = particleOffsets[new Random().nextInt(76)];
                            FeedUI.heartLayout.emitHeart(offset, FeedUI.touchX, y);
                        }
                    });
                } else {
	                // Taps still pending for another feed, as after the row was rebound, are sent
	                // for that feed before counting restarts; e.g. 3 taps on A then a tap on B
	                // send 3 for A, and B's count starts at 1.
	                if (FirstFeedFloor.this.pendingLikeCount > 0 && FirstFeedFloor.this.pendingLikeFeed != feed) {
	                    FirstFeedFloor.this.submitLikes(FirstFeedFloor.this.pendingLikeFeed, FirstFeedFloor.this.pendingLikeCount);
	                }
	                FirstFeedFloor.this.pendingLikeFeed = feed;
	                FirstFeedFloor.this.pendingLikeCount++;

                    // Collect rapid taps and send them together 2 seconds after the last one
                    if (FirstFeedFloor.this.likeTimer != null) {
                        // Cancelling drops the earlier scheduled submit, so a run of taps leaves
                        // one live timer.
                        FirstFeedFloor.this.likeTimer.cancel();
                    }
                    FirstFeedFloor.this.likeTimer=null;

                    // A fresh Timer each time, since a cancelled Timer rejects new tasks with
                    // IllegalStateException.
                    final Timer timer = new Timer();
                    FirstFeedFloor.this.likeTimer = timer;
                    FirstFeedFloor.this.likeTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
	                        // Runs on the Timer's background thread; the submit is handed to the UI thread.
	                        timer.cancel();
	                        ((Activity) context).runOnUiThread(new Runnable() {
	                            public void run() {
	                                // Only the timer still stored in likeTimer submits; a task
	                                // that fired just before a later tap replaced its timer does
	                                // nothing and leaves the count to the newer timer.
	                                if (FirstFeedFloor.this.likeTimer == timer) {
	                                    // Sends the whole batch, e.g. five quick taps give one
	                                    // request with count 5, and submitLikes sets the counter
	                                    // back to 0.
	                                    FirstFeedFloor.this.submitLikes(FirstFeedFloor.this.pendingLikeFeed, FirstFeedFloor.this.pendingLikeCount);
	                                }
	                            }
	                        });
                        }
                    }, 2000);

                    final float y = ScreenUtils.getScreenHeight(context) - FeedUI.touchY;

                    FeedUI.heartLayout.post(new Runnable() {
                        public void run() {
                            int offset = particleOffsets[new Random().nextInt(76)];
                            FeedUI.heartLayout.emitHeart(offset, FeedUI.touchX, y);
                        }
                    });

                    // The local count rises on each tap at once; the server only learns of the
                    // taps when the batch is sent.
                    feed.likeCount++;
                    updateLikeView(feed, true);
                }
                // Set on every tap, so afterwards the owner's taps only show hearts and the
                // owner's like button stops calling likeFeed.
                feed.userLiked = 1;
            }
        });
        // Shows the number, or the like label when the count is 0 or below.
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

        // Like button: non-owners send one like per tap, while the owner sends one only while
        // userLiked is 0.
        likeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap here calls likeFeed, which sends a request of count 1 at once instead
                // of joining the picture-tap batch.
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


        // animView may be null; when present, any running animation stops and it goes back,
        // hidden, to its stored position, so a reused row shows no leftover animation.
        if (animView != null) {
            animView.clearAnimation();
            ViewAnimUtils.setX(animView, animPivotX);
            ViewAnimUtils.setY(animView, animPivotY);
            animView.setVisibility(View.GONE);
        }
        //点过赞的红心为满颜色
        if (feed.userLiked == 1) {
            // Filled heart only for userLiked exactly 1; any other value shows the normal icon.
            likeIcon.setImageResource(R.drawable.ic_heart_liked);
        } else {
            likeIcon.setImageResource(R.drawable.icon_hand_normal);
        }
        if (feed.floorCount > 0) {
            floorCountText.setText(String.valueOf(feed.floorCount));
        } else {
            floorCountText.setText(R.string.comment);
        }
        // The grid and its text count the users in likeUsers, which may differ from
        // feed.likeCount; an empty or null list hides the whole section.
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
     * Fixes the grid at 280 dp wide with 7 columns of 40 dp, while the height of 80 and the
     * spacing of 10 stay raw pixels; e.g. density 3 gives 840 px width and 120 px columns. context
     * must be an Activity for the cast.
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

        // A new adapter on each bind wraps feed.likeUsers without copying it.
        FeedLikeUserAdapter adapter = new FeedLikeUserAdapter(feed.likeUsers);
        likeUsersGrid.setAdapter(adapter);
    }


    /**
     * Immediate single like: starts the animation, sends count 1, then marks the feed liked and
     * raises the count locally without waiting for the answer; on failure only a toast appears and
     * the local values stay.
     */
    public void likeFeed(Feed feed) {
        //点击赞时拉伸效果
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.like_animation);
        likeIcon.startAnimation(animation);

        ApiClient.getInstance().likePicture("feedList", 0, feed.id, 1, new FeedLikeCallback());
        feed.userLiked = 1;
        feed.likeCount++;

        likeIcon.setImageResource(R.drawable.ic_heart_liked);
        likeCountText.setText(String.valueOf(feed.likeCount));

    }

    /**
     * Resets the row's counter before the request, so taps that arrive while it is in flight
     * start a new batch.
     */
    public void submitLikes(Feed feed, int count){
        pendingLikeCount = 0;
        // One call carries the whole batched count; any error is shown by FeedLikeCallback as a
        // toast.
        ApiClient.getInstance().likePicture("feedList", 0, feed.id, count, new FeedLikeCallback() {
            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * Reports like-request errors to the user as toasts through context; success and finish do
     * nothing, so local counts are never rolled back here.
     */
    public class FeedLikeCallback extends ApiCallback {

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
            // Shows the error description carried in the server's response.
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
     * Feeds the like-user grid from the given list; each getView inflates a new item view, and a
     * null user leaves its avatar empty.
     */
    public class FeedLikeUserAdapter extends BaseAdapter {

        List<UserBrief> likeUsers;

        public FeedLikeUserAdapter(List<UserBrief> likeUsers) {
            this.likeUsers = likeUsers;
        }

        @Override
        public int getCount() {
            // The list must be non-null; getView only installs this adapter for a non-empty list.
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
            UserBrief u = likeUsers.get(position);
            if (u != null) {
                img.setImageUrl(u.avatar);
            }
            return view;
        }

    }

    /**
     * Built once per row on first use and reused: resets the view before loading, caches in memory
     * and on disk, downsamples by powers of two and fades the picture in over 1500 ms.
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
