/*
 * Shows one Pair's picture and details as a draggable card inside a CardStackView, and turns drags
 * or button calls into like or nope decisions. SwipeTouchListener moves and tilts the card while a
 * finger is down, then hands the release to onSwipeEnd. onSwipeEnd either commits past a
 * density-based distance, treats a short still touch as a click or image retry, or springs the
 * card back with resetCard. like and nope may first stop at a one-time confirmation dialog;
 * otherwise they set animatingOut, ask the stack for the next card, slide this card off screen and
 * report the pair id to the server, and the stack hears the outcome through its onLiked, onNoped
 * and failure callbacks. setModel must run before loadPicture or bindCard, because both read pair.
 */
package com.cybevik.ui.pair;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cybevik.R;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.model.ContactBase;
import com.cybevik.model.Pair;
import com.cybevik.stats.PrefsStore;
import com.cybevik.stats.analytics.AnalyticsUtil;
import com.cybevik.ui.base.image.WebImageView;
import com.cybevik.ui.base.widget.CustomDialog;
import com.cybevik.util.AppUtils;
import com.cybevik.util.ImageUtils2;
import com.cybevik.util.ScreenUtils;
import com.cybevik.util.SensitiveWords;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.http.Header;

public class PairCardView extends RelativeLayout {

    public static final String TAG = PairCardView.class.getSimpleName();
    /**
     * Looked up in loadPicture and bindCard; it is shown when pair.isFan is 1 and hidden when it
     * is 0.
     */
    private ImageView redHeartView;
    /**
     * Both option sets are built lazily by their getters and then reused for the life of this
     * card.
     */
    private DisplayImageOptions imageDisplayOptions;
    private DisplayImageOptions imageDisplayOptionsForWifi;
    private Pair pair;
    private ProgressBar spinner;
    private TextView errorText;
    private RelativeLayout contentLayout;
    private View heartGuideView;

    /**
     * Set once a like or nope commits and never cleared in this class, so later touches are
     * ignored and a second like or nope on the same card does nothing.
     */
    private boolean animatingOut;

    private ImageView likeStamp;
    private ImageView nopeStamp;

    /**
     * Track which stamp has already faded in during the current drag, so each direction's fade
     * runs once; resetCard clears both.
     */
    private boolean likeShown = false;
    private boolean nopeShown = false;

    // view element variables
    private int cardWidth = 0;

    /**
     * Lets bindCard be called repeatedly while installing only one SwipeTouchListener.
     */
    private boolean touchListenerSet = false;
    /**
     * True from touch-down until release; read by callers through isSwiping.
     */
    private boolean swiping = false;

    /**
     * The card's Y translation captured at touch-down, so drags and resets are relative to where
     * the stack placed it rather than to 0.
     */
    private float baseTranslationY = 0;
    /**
     * Zero means not computed yet; isBeyondThreshold fills it on first use.
     */
    private int swipeThreshold;

    private class SwipeTouchListener implements OnTouchListener {

        private int halfHeight;
        /**
         * The tilt is locked to the sign of the first nonzero rotation in a gesture: after 5
         * degrees, a reading of -3 or 0 keeps 5, so crossing back over the down point does not
         * flip the card.
         */
        private float lastRotation;
        /**
         * Raw screen coordinates of the touch-down point; every delta in the gesture is measured
         * from them.
         */
        private int downX = 0;
        private int downY = 0;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // While the card is animating out, events are still consumed but move nothing.
            if (!animatingOut) {
                // Raw coordinates are used because the card itself translates and rotates, which
                // would skew view-relative positions.
                final int screenX = (int) event.getRawX();
                final int screenY = (int) event.getRawY();
                int deltaX = screenX - downX;
                int deltaY = screenY - downY;

                // Tilt grows by 25 degrees per full card width of horizontal drag, e.g. cardWidth
                // 400 and deltaX 200 give 12.5.
                float rotation = 25.0f * deltaX / cardWidth;
                // rotate the other way when the card is held below its middle
                if (event.getY() > halfHeight) {
                    rotation = -rotation;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        baseTranslationY = ViewHelper.getTranslationY(view);
                        // Read by onSwipeEnd, which treats a release within 200 ms of this time as
                        // a tap candidate.
                        startTime = System.currentTimeMillis();
                        downX = screenX;
                        downY = screenY;
                        cardWidth = view.getWidth();
                        halfHeight = view.getHeight() / 2;
                        lastRotation = 0;
                        swiping = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        swiping = true;
                        if ((lastRotation <= 0 && rotation < 0) || (lastRotation >= 0 && rotation > 0)) {
                            lastRotation = rotation;
                            updateCardPosition(deltaX, deltaY, rotation);
                        } else {
                            updateCardPosition(deltaX, deltaY, lastRotation);
                        }
                        // The farthest excursion is kept so onSwipeEnd can tell a tap from a drag
                        // that returned near its start.
                        if (Math.abs(deltaX) > maxDeltaX) {
                            maxDeltaX = Math.abs(deltaX);
                        }
                        if (Math.abs(deltaY) > maxDeltaY) {
                            maxDeltaY = Math.abs(deltaY);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // The locked rotation is passed, not the raw one, so the card ends at the
                        // tilt it showed.
                        onSwipeEnd(deltaX, deltaY, lastRotation);
                        lastRotation = 0;
                        swiping = false;
                        break;
                }

            }
            // Returning true keeps the move and up events of this gesture coming to this listener.
            return true;

        }

    }
    /**
     * Static, so the small-image hint is shown at most once across all cards; it is seeded from
     * PrefsStore.isAutoLogin and persisted through setAutoLogin in loadPicture.
     */
    static boolean smallImageHintShown = PrefsStore.isAutoLogin();
    /**
     * Set when no network was available; a later tap or bindCard calls loadPicture again.
     */
    protected boolean imageLoadFailed;
    /**
     * Filled by the overridden setOnClickListener; it is called only from the tap branch of
     * onSwipeEnd.
     */
    private View.OnClickListener clickListener;
    private CardStackView cardStack;
    public long startTime;
    private int maxDeltaX;
    private int maxDeltaY;
    private Animator likeAnimator;
    private Animator nopeAnimator;
    /**
     * Static flags shared by every card; each is seeded from or written to PrefsStore so its guide
     * or confirmation appears once.
     */
    private static boolean heartGuideShown;
    private static boolean likeTipShown;
    private static boolean rightSwipeTipPending = PrefsStore.isShowRecommend();
    private static boolean leftSwipeTipPending = PrefsStore.isShowRecommendCopy();
    /**
     * Zero until this card's first like or nope, which seeds it from PrefsStore-independent
     * PairUI.unusedCounter; later calls add one.
     */
    private int swipeCount;

    /**
     * Inflates no layout and sets no cardStack; the two-argument constructor does both.
     */
    public PairCardView(Context context) {
        super(context);
    }

    /**
     * Sizes the content area to half the screen width minus 30 px and makes it 60 px taller than
     * wide, e.g. a 1080 px screen gives 510 by 570.
     */
    public PairCardView(Context context, CardStackView cardStack) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_pair_card, this, true);
        likeStamp = (ImageView) findViewById(R.id.stamp_liked);
        nopeStamp = (ImageView) findViewById(R.id.stamp_nope);
        avatarView = (WebImageView) findViewById(R.id.img_avatar);
        spinner = (ProgressBar) findViewById(R.id.card_spinner);
        errorText = (TextView) findViewById(R.id.error_text);
        contentLayout = (RelativeLayout) findViewById(R.id.layout);
        LayoutParams params = (LayoutParams) contentLayout.getLayoutParams();
        contentLayout.measure(0, 0);
        params.width = ScreenUtils.getScreenWidth(context)/2-30;
        params.height = params.width+60;
        contentLayout.setLayoutParams(params);
        // The spinner stays visible until loadPicture settles the image state.
        spinner.setVisibility(View.VISIBLE);
        this.cardStack = cardStack;

    }

    private WebImageView avatarView;

    /**
     * Plays the stack's own animators together with this card's slide and tilt to the given
     * absolute targets over 300 ms, then tells the stack the next card is complete.
     */
    private void animateOffscreen(final float rotation, final float translationX) {

        Log.d(TAG, "oops - onNextAnimation");
        // Stops running animations so a reset or stamp fade cannot fight the exit animation.
        ObjectAnimator.clearAllAnimations();

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator paramAnimator) {
            }

            @Override
            public void onAnimationEnd(Animator paramAnimator) {
                // Only a finished animation advances the stack; cancel does nothing.
                cardStack.completeNextCard();

            }

            @Override
            public void onAnimationCancel(Animator paramAnimator) {
            }

            @Override
            public void onAnimationRepeat(Animator paramAnimator) {
            }
        });
        // The stack's collection receives the card's animators, so stack and card move in one set.
        Collection<Animator> allAnimations = cardStack.createStackAnimators(0);

        final Animator translateX = ObjectAnimator.ofFloat(this, "translationX", translationX);
        final Animator rotate = ObjectAnimator.ofFloat(this, "rotation", rotation);
        allAnimations.add(translateX);
        allAnimations.add(rotate);

        animatorSet.playTogether(allAnimations);
        animatorSet.setDuration(300);
        animatorSet.start();
    }

    /**
     * Applies the drag directly without animation; stamps change only beyond 10 px either way, so
     * small jitter around the start shows neither.
     */
    private void updateCardPosition(int deltaX, int deltaY, float rotation) {

        ViewHelper.setTranslationX(this, deltaX);
        ViewHelper.setTranslationY(this, baseTranslationY + deltaY);
        ViewHelper.setRotation(this, rotation);

        if (deltaX > 10) {
            showLikeStamp(deltaX, deltaY, rotation);

        } else if (deltaX < -10) {
            showNopeStamp(deltaX, deltaY, rotation);
        }

    }

    /**
     * The threshold is 0.7 inch of horizontal travel in physical pixels, e.g. xdpi 400 gives 280,
     * so the distance feels the same across densities; getContext must be an Activity.
     */
    private boolean isBeyondThreshold(int deltaX) {
        int x = Math.abs(deltaX);
        if (swipeThreshold == 0) {
            // 获得手机的密度

            DisplayMetrics metric = new DisplayMetrics();
            Activity activity = (Activity) getContext();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
            swipeThreshold = (int) (metric.xdpi * 0.7);
        }
        return x > swipeThreshold;
    }

    /**
     * Confirm re-enters like with notifyServer true; because rightSwipeTipPending is already
     * cleared, that second call animates instead of asking again. Cancel springs the card back.
     */
    private void confirmLike(final float rotation, final int timeout) {
        CustomDialog.Builder builder = new CustomDialog.Builder(getContext());
        builder.setTitle(PairUI.getLikeTitle(getContext()));
        builder.setMessage(PairUI.getLikeTip(getContext()));
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int paramInt) {
                dialog.dismiss();
                like(rotation, timeout, true);
            }
        }
        );

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int paramInt) {
                dialog.dismiss();
                resetCard();
            }
        }
        );
        builder.create().show();
    }

    /**
     * The card is first snapped to the release position so the following animation starts from
     * where the finger left it.
     */
    private void onSwipeEnd(int deltaX, int deltaY, float rotation) {
        ViewHelper.setTranslationX(this, deltaX);
        ViewHelper.setTranslationY(this, baseTranslationY + deltaY);
        ViewHelper.setRotation(this, rotation);
        // e.g. a 300 px release with a 280 px threshold likes when moving right and nopes when
        // moving left.
        if (isBeyondThreshold(deltaX)) {
            if (deltaX > 10) {
                AnalyticsUtil.logPairLikeBySwipe(getContext());
                like(rotation, 0, true);
            } else if (deltaX < -10) {
                AnalyticsUtil.logPairNopeBySwipe(getContext());
                nope(rotation, 0);
            }
        } else if (maxDeltaX < 6 && maxDeltaY < 6
                && System.currentTimeMillis() - startTime < 200) {
            // On a card whose image failed, a tap retries the load instead of firing the click
            // listener.
            if (imageLoadFailed) {
                imageLoadFailed = false;
                loadPicture();
            } else if (clickListener != null) {
                clickListener.onClick(this);
            }
            resetCard();
        } else {
            resetCard();
        }
        // Cleared here so the next gesture starts its excursion tracking from zero.
        maxDeltaX = 0;
        maxDeltaY = 0;
    }

    /**
     * The id is copied before pair is cleared so the callbacks can still report it; clearing pair
     * makes a second call do nothing.
     */
    private void submitLike(final boolean notifyServer) {
        if (pair != null) {
            final String pairId = pair.id;
            if (!notifyServer) {
                cardStack.onLiked(pairId);

            } else {
                new ApiClient(getContext()).likePair(pair.id, new ApiCallback() {

                    @Override
                    public void onSuccess(ApiResponse response) {
                        Log.v(TAG, response.toString());
                        cardStack.onLiked(pairId);
                    }

                    @Override
                    public void onFailure(int paramInt, Header[] paramArrayOfHeader, byte[] paramArrayOfByte, Throwable paramThrowable) {
                        cardStack.onLikeFailed(pairId);
                    }

                    @Override
                    public void onFinish() {
                        cardStack.onLikeFailed(pairId);
                    }

                    @Override
                    public void onNetworkError() {
                        cardStack.onLikeFailed(pairId);
                    }

                    @Override
                    public void onError2(ApiResponse response) {
                        cardStack.onLikeFailed(pairId);
                    }
                });

            }

            pair = null;
        }
    }

    /**
     * Mirrors confirmLike: confirm re-enters nope after leftSwipeTipPending was cleared, and
     * cancel springs the card back.
     */
    private void confirmNope(final float rotation, final int timeout) {
        CustomDialog.Builder builder = new CustomDialog.Builder(getContext());
        builder.setTitle(PairUI.getNopeTitle(getContext()));
        builder.setMessage(PairUI.getNopeTip(getContext()));
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int paramInt) {
                dialog.dismiss();
                nope(rotation, timeout);
            }
        }
        );

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int paramInt) {
                dialog.dismiss();
                resetCard();
            }
        }
        );
        builder.create().show();
    }

    /**
     * Fades the like stamp from transparent to opaque over 500 ms once per direction change and
     * hides the nope stamp.
     */
    private void showLikeStamp(int deltaX, int deltaY, float rotation) {
        if (!likeShown) {
            likeStamp.setVisibility(View.VISIBLE);
            nopeStamp.setVisibility(View.GONE);
            AnimatorSet provideAnim = new AnimatorSet();
            final Animator imgAlpha = ObjectAnimator.ofFloat(likeStamp, "alpha", 0, 1);
            provideAnim.playTogether(imgAlpha);
            provideAnim.setDuration(500).start();
            likeShown = true;
            nopeShown = false;
        }
        if (nopeShown) {
            nopeStamp.setVisibility(View.GONE);
        }

    }

    /**
     * Mirror of showLikeStamp for the nope stamp.
     */
    private void showNopeStamp(int deltaX, int deltaY, float rotation) {

        if (!nopeShown) {
            nopeStamp.setVisibility(View.VISIBLE);
            likeStamp.setVisibility(View.GONE);

            AnimatorSet animatorSet = new AnimatorSet();
            final Animator imgAlpha = ObjectAnimator.ofFloat(nopeStamp, "alpha", 0, 1);
            animatorSet.playTogether(imgAlpha);
            animatorSet.setDuration(500).start();

            nopeShown = true;
            likeShown = false;
        }

        if (likeShown) {
            likeStamp.setVisibility(View.GONE);
        }
    }

    /**
     * The guide is inflated once and added full size to the grandparent of cardStack so it covers
     * the whole stack; tapping it hides it. Requires an Activity context.
     */
    private void showHeartGuide() {
        if (heartGuideView == null) {
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            heartGuideView = inflater.inflate(R.layout.view_red_heart_guide, null);
            heartGuideView.setVisibility(View.VISIBLE);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            ((ViewGroup) cardStack.getParent().getParent()).addView(heartGuideView, params);
        }
        heartGuideView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                heartGuideView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Posting to a Handler defers the dialog until the current work, such as loadPicture, has
     * returned.
     */
    private void showSmallImageHint() {
        Handler handler = new Handler();
        handler.post(new Runnable() {

            @Override
            public void run() {
                Context context = getContext();
                new AlertDialog.Builder(context).setMessage(context.getText(R.string.why_show_small_image)).setNeutralButton(R.string.i_see,
                        new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int paramInt) {
                        dialog.dismiss();
                    }
                }
                ).setCancelable(true).create().show();
            }
        });
    }

    /**
     * Reports the pass for the current pair and clears pair so it is sent only once; onFinish adds
     * nothing to the outcome.
     */
    private void submitNope() {
        if (pair != null) {
            ApiClient pc = new ApiClient(getContext());
            final String pairId = pair.id;
            pc.nopePair(pair.id, new ApiCallback() {

                @Override
                public void onError2(ApiResponse response) {
                    cardStack.onPassFailed(pairId);
                }

                @Override
                public void onSuccess(ApiResponse response) {
                    Log.v(TAG, response.toString());
                    cardStack.onNoped(pairId);
                }

                @Override
                public void onFailure(int paramInt, Header[] paramArrayOfHeader, byte[] paramArrayOfByte, Throwable paramThrowable) {
                    cardStack.onPassFailed(pairId);
                }

                @Override
                public void onFinish() {
                }

                @Override
                public void onNetworkError() {
                    cardStack.onPassFailed(pairId);
                }
            });

            pair = null;
        }
    }

    /**
     * Commits a pass, optionally after a confirmation dialog; timeout is the delay in ms before
     * the card slides off.
     */
    public void nope(final float rotation, int timeout) {

        // If PairUI.unusedCounter was 0, swipeCount stays 0 and the next call reads the counter
        // again.
        if (swipeCount != 0) {
            swipeCount++;
        } else {
            swipeCount = PairUI.unusedCounter++;
        }

        // mark the guide as shown once enough cards have been swiped
        if (swipeCount == 11 && !likeTipShown) {
            likeTipShown = PrefsStore.isShowGuide();
            if (!likeTipShown) {
                PrefsStore.setShowGuide(true);
                likeTipShown = true;
            }
        }
        // The first nope in the process asks for confirmation and stops here; the dialog calls
        // back in with the pending flag already cleared, so the second pass animates.
        if (leftSwipeTipPending) {
            PrefsStore.setShowRecommend(false);
            leftSwipeTipPending = false;
            confirmNope(rotation, timeout);
        } else if (!animatingOut) {
            animatingOut = true;
            Log.d(TAG, "oops - onNope");
            // Forces the stamp fully visible, which matters when nope came from swipeLeft rather
            // than a drag.
            nopeStamp.clearAnimation();
            nopeStamp.setVisibility(View.VISIBLE);
            ViewHelper.setAlpha(nopeStamp, 1.0f);
            // The stack starts the next card before this one leaves; completeNextCard follows when
            // the slide ends.
            cardStack.startNextCard();
            if (timeout > 0) {
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Slides to minus one and a half card widths, e.g. -600 px for a 400 px
                        // card.
                        animateOffscreen(rotation, -(cardWidth * 1.5f));
                    }
                }, timeout);
            } else {
                animateOffscreen(rotation, -(cardWidth * 1.5f));
            }
            // The server call starts at once, without waiting for the delay.
            submitNope();
        }
    }

    /**
     * When notifyServer is false submitLike is skipped, so neither the server nor
     * cardStack.onLiked hears of this like from here.
     */
    public void like(final float rotation, int delay, final boolean notifyServer) {
        if (swipeCount != 0) {
            swipeCount++;
        } else {
            swipeCount = PairUI.unusedCounter++;
        }
        // Same guide marker as in nope, reached at a count of 12 here instead of 11.
        if (swipeCount == 12 && !likeTipShown) {
            likeTipShown = PrefsStore.isShowGuide();
            if (!likeTipShown) {
                PrefsStore.setShowGuide(true);
                likeTipShown = true;
            }
        }

        if (rightSwipeTipPending) {
            // disable hint info
            PrefsStore.setShowRecommend(false);
            rightSwipeTipPending = false;
            confirmLike(rotation, delay);
        } else if (!animatingOut) {
            animatingOut = true;
            likeStamp.clearAnimation();
            likeStamp.setVisibility(View.VISIBLE);
            ViewHelper.setAlpha(likeStamp, 1.0f);
            if (notifyServer) {
                submitLike(notifyServer);
            }
            cardStack.startNextCard();
            if (delay > 0) {
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        animateOffscreen(rotation, cardWidth * 1.5f);

                    }
                }, delay);
            } else {
                animateOffscreen(rotation, cardWidth * 1.5f);
            }

        }
    }

    /**
     * Fixed 20 degree tilt and a 360 ms pause with the stamp shown before the card slides.
     */
    public void swipeRight(boolean notifyServer) {
        like(20, 360, notifyServer);
    }

    public boolean isSwiping() {
        return swiping;
    }

    /**
     * Requires pair with at least one picture, as the first one is read unconditionally. On Wi-Fi,
     * or when PrefsStore.isShowTips is false, a 750 size image is center-cropped; otherwise a 300
     * size image is fit inside, or, offline, a retry message is shown.
     */
    public void loadPicture() {
        if (cardWidth == 0) {
            cardWidth = getWidth();
        }
        ContactBase.Picture p = pair.pictures.get(0);
        final String url;
        spinner.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);
        if (AppUtils.isWifiConnected(getContext())
                || !PrefsStore.isShowTips()) {
            url = ImageUtils2.getSizedImageUrl(p.url, 750);
            avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatarView.setImageUrl(url);
            // The spinner is hidden as soon as the URL is handed over, not when the image arrives.
            spinner.setVisibility(View.GONE);
            errorText.setVisibility(View.GONE);
            imageLoadFailed = false;
        } else {
            final int sizeLoadWifi = 300;
            url = ImageUtils2.getSizedImageUrl(p.url, sizeLoadWifi);
            avatarView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            if (AppUtils.isNetworkAvailable(getContext())) {
                avatarView.setImageUrl(url);
                // The hint appears once ever: the static flag and the stored preference are both
                // set before showing it.
                if (!smallImageHintShown) {
                    smallImageHintShown = true;
                    PrefsStore.setAutoLogin(true);
                    showSmallImageHint();
                }

                spinner.setVisibility(View.GONE);
                errorText.setVisibility(View.GONE);
                imageLoadFailed = false;

            } else {
                spinner.setVisibility(View.GONE);
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(R.string.image_load_failure_and_retry);
                imageLoadFailed = true;
                // Tapping the error text runs this whole method again, re-checking the network.
                errorText.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        loadPicture();
                    }
                });
            }

        }

        redHeartView = (ImageView) findViewById(R.id.red_heart);
        // Any isFan value other than 0 or 1 leaves the heart's visibility as it was.
        if (pair.isFan == 0) {
            redHeartView.setVisibility(View.GONE);
        } else if (pair.isFan == 1) {

            redHeartView.setVisibility(View.VISIBLE);
        }
        Context context = getContext();
        TextView age = (TextView) findViewById(R.id.text_age);
        int ageInt = 0;
        // A missing or non-numeric age stays 0 and is hidden; e.g. "22" shows with the unit, "15"
        // or "abc" do not.
        try {
            ageInt = Integer.valueOf(pair.age);
        } catch (Exception e) {
        }

        if (ageInt > 15) {
            age.setText(pair.age + context.getString(R.string.age_unit) + "\t");

            age.setVisibility(View.VISIBLE);
        } else {
            age.setVisibility(View.GONE);
        }

        TextView school = (TextView) findViewById(R.id.text_school);
        if (pair.school != null) {

            school.setText(pair.school);

            school.setVisibility(View.VISIBLE);
        } else {
            school.setVisibility(View.GONE);
        }

        redHeartView = (ImageView) findViewById(R.id.red_heart);

        TextView pictureNumberView = (TextView) findViewById(R.id.text_picture_num);

        if (pair.pictures.size() > 0) {
            pictureNumberView.setText(String.format(context.getString(R.string.pictures_number),
                    pair.pictures.size()));
            pictureNumberView.setVisibility(View.VISIBLE);
        } else {
            pictureNumberView.setVisibility(View.GONE);
        }

        // Star text is set only when a birthday exists; otherwise the view keeps whatever it
        // showed.
        if (pair.birthday != null && !pair.birthday.equals("")) {
            TextView starTextView = (TextView) findViewById(R.id.text_star);
            starTextView.setText(pair.constellation(pair.birthday, context));
        }

    }

    /**
     * Safe to call repeatedly: the touch listener is installed once and the heart guide is shown
     * once ever; returns this for chaining.
     */
    public PairCardView bindCard() {
        if (!touchListenerSet) {
            setOnTouchListener(new SwipeTouchListener());
            touchListenerSet = true;
        }
        if (SensitiveWords.isNotEmpty(pair.title)) {
            cardStack.showTitle(pair.title);
        }
        if (imageLoadFailed) {
            loadPicture();
        }

        if (redHeartView == null) {
            redHeartView = (ImageView) findViewById(R.id.red_heart);
        }
        if (pair.isFan == 1) {
            // The static flag caches PrefsStore.isShowPopup so the preference is read only until
            // the guide is known shown.
            if (!heartGuideShown) {
                heartGuideShown = PrefsStore.isShowPopup();
                if (!heartGuideShown) {
                    PrefsStore.setShowPopup(true);
                    heartGuideShown = true;
                    showHeartGuide();
                }
            }

        }
        return this;
    }

    /**
     * Springs the card back to rest over 300 ms with an overshoot tension of 2.0 and fades both
     * stamps to transparent.
     */
    public void resetCard() {
        if (likeAnimator != null) {
            likeAnimator.cancel();
        }
        if (nopeAnimator != null) {
            nopeAnimator.cancel();
        }
        ObjectAnimator.clearAllAnimations();
        AnimatorSet resetSet = new AnimatorSet();
        final Collection<Animator> animatorCollection = new ArrayList<Animator>();

        final Animator rotationReset = ObjectAnimator.ofFloat(this, "rotation", 0.0f);
        final Animator resetLikeAlpha = ObjectAnimator.ofFloat(likeStamp, "alpha", 0.0f);
        final Animator resetNopeAlpha = ObjectAnimator.ofFloat(nopeStamp, "alpha", 0.0f);
        final Animator translateX = ObjectAnimator.ofFloat(this, "translationX", 0.0f);
        // Y returns to baseTranslationY rather than 0, keeping the offset the stack gave the card.
        final Animator translateY = ObjectAnimator.ofFloat(this, "translationY", baseTranslationY);
        animatorCollection.add(rotationReset);
        animatorCollection.add(resetLikeAlpha);
        animatorCollection.add(resetNopeAlpha);
        animatorCollection.add(translateX);
        animatorCollection.add(translateY);
        resetSet.playTogether(animatorCollection);
        resetSet.setInterpolator(new AnticipateOvershootInterpolator(2.0f));
        resetSet.setDuration(300).start();

        likeShown = false;
        nopeShown = false;
    }

    public void swipeLeft() {
        // Mirror of swipeRight: -20 degree tilt and a 360 ms pause.
        nope(-20, 360);
    }

    /**
     * Lazily built options with memory and disk caching off; they differ from the Wi-Fi set only
     * in scale type.
     */
    public DisplayImageOptions getImageDisplayOptions() {
        if (imageDisplayOptions == null) {
            imageDisplayOptions = new DisplayImageOptions.Builder().cacheInMemory(false)
                    .cacheOnDisk(false).considerExifParams(false).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .build();
        }
        return imageDisplayOptions;
    }

    public DisplayImageOptions getImageDisplayOptionsForWifi() {
        if (imageDisplayOptionsForWifi == null) {
            imageDisplayOptionsForWifi = new DisplayImageOptions.Builder().cacheInMemory(false)
                    .cacheOnDisk(false).considerExifParams(false).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .build();
        }
        return imageDisplayOptionsForWifi;
    }

    public Pair getModel() {
        return pair;
    }

    public Pair getPair() {
        return pair;
    }

    /**
     * Loading is posted 10 ms later on the current thread's looper rather than run inline.
     */
    public void setModel(Pair pair) {
        this.pair = pair;
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                loadPicture();
            }
        }, 10);

    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        clickListener = listener;
    }
}
