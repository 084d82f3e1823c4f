/*
 * Draws a loading overlay in which two circle images grow to five times their size while fading
 * out, in a loop, under the current user's avatar and a loading text. show() makes the view
 * visible and builds and starts the animation only while animatorSet is null. hide() makes the
 * view gone and posts a reset that cancels the set, sets animatorSet to null and shows the retry
 * tip. The constructor ends with show(), so the view starts visible and animating.
 */
package com.cybevik.ui.pair;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cybevik.R;
import com.cybevik.model.User;
import com.cybevik.ui.base.image.SmartImageView;
import com.cybevik.util.ImageUtils2;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.Collection;

public class PairLoadingView extends LinearLayout {
   private ImageView circleOne;  
   private ImageView circleTwo;  
   private AnimatorSet animatorSet;  
   private AnimatorSet circleOneFade;  
   private AnimatorSet circleTwoFade;  
   private TextView loadingText;  
   private TextView retryTip;  
   private SmartImageView avatarView;  
   /**
    * The reset last posted by hide(); show() removes it from the queue so that a late reset cannot
    * stop a fresh run.
    */
   private Runnable pendingReset;
  
   public PairLoadingView(Context context, AttributeSet attrs) {  
      super(context, attrs);  
 
     LayoutInflater.from(context).inflate(R.layout.view_pair_loading, this, true);  
     // The call to show() at the end of the constructor replaces this GONE, so the view stays
     // hidden only after hide().
     setVisibility(View.GONE);  

     circleOne = (ImageView) findViewById(R.id.img_circle_one);  
     circleTwo = (ImageView) findViewById(R.id.img_circle_two);  
     loadingText = (TextView) findViewById(R.id.loading_text);     
     retryTip = (TextView) findViewById(R.id.retry_tip);     
     avatarView = (SmartImageView) findViewById(R.id.avatar);
     show();
   }  
  
   /**
    * Rebuilds only when animatorSet is null, which means on the first show or after a reset has
    * run; a show() during a run leaves that run going. Scale and alpha go back to 1 first because
    * a reset leaves the circles at alpha 0.
    */
   private void initAnimation() {  
      if (animatorSet == null) {
  
         ViewHelper.setScaleX(circleOne, 1f);  
         ViewHelper.setScaleY(circleOne, 1f);  
         ViewHelper.setAlpha(circleOne, 1f);
  
         ViewHelper.setScaleX(circleTwo, 1f);  
         ViewHelper.setScaleY(circleTwo, 1f);  
         ViewHelper.setAlpha(circleTwo, 1f);  
  
         ObjectAnimator.clearAllAnimations();  
  
         animatorSet = new AnimatorSet();

         circleOneFade = new AnimatorSet();
         Collection<Animator> circleOnefadeAnimatorItems = new ArrayList<Animator>();
         // No start value is given, so each animator starts from the scale 1 and alpha 1 set just
         // above and ends at scale 5 and alpha 0.
         circleOnefadeAnimatorItems.add(ObjectAnimator.ofFloat(circleOne, "scaleX", 5f));
         circleOnefadeAnimatorItems.add(ObjectAnimator.ofFloat(circleOne, "scaleY", 5f));
         circleOnefadeAnimatorItems.add(ObjectAnimator.ofFloat(circleOne, "alpha", 0f));
         circleOneFade.playTogether(circleOnefadeAnimatorItems);
         
         circleTwoFade = new AnimatorSet();
         Collection<Animator> circleTwoFadeAnimatorItems = new ArrayList<Animator>();
         circleTwoFadeAnimatorItems.add(ObjectAnimator.ofFloat(circleTwo, "scaleX", 5f));
         circleTwoFadeAnimatorItems.add(ObjectAnimator.ofFloat(circleTwo, "scaleY", 5f));
         circleTwoFadeAnimatorItems.add(ObjectAnimator.ofFloat(circleTwo, "alpha", 0f));
         circleTwoFade.playTogether(circleTwoFadeAnimatorItems);
         // With the 5000 ms duration set below, circle one runs from 0 to 5000 ms and circle two
         // from 2500 to 7500 ms, so one pass lasts about 7.5 s before the listener restarts it.
         circleTwoFade.setStartDelay(2500);
         
         animatorSet.playTogether(circleOneFade, circleTwoFade);

         animatorSet.setDuration(5000).start();
         
         // Restart the set whenever it ends so the ripple keeps looping
         animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
               super.onAnimationEnd(animation);
               if (animatorSet != null) {
                  animatorSet.start();
               }
               
            }
         });  
           
          // 动画播放  
         animatorSet.start();
         // The avatar and the retry tip are refreshed only when a new set is built.
         loadAvatar();
         retryTip.setVisibility(View.GONE);
      }  
   }  
  
   /**
    * Without a current user or an avatar URL, the image view keeps what it showed before; the
    * cache prefix is the user id.
    */
   private void loadAvatar() {
      User user = User.current();
      if (user!= null && user.getAvatar() != null) { 
         avatarView.setCachePreifx(String.valueOf(user.id));
         avatarView.setImageUrl(ImageUtils2.getSizedImageUrl(user.getAvatar(), 200));
      }
      
   }  
   
   /**
    * The reset is posted instead of run at once, so a show() that follows can still remove it.
    * Listeners are removed before cancel so that the end callback cannot restart the set.
    * animatorSet becomes null so the next show() rebuilds, and the circles are left at scale 1 and
    * alpha 0.
    */
   public void resetAnimation() {
      pendingReset = new Runnable() {
            @Override
            public void run() {
               if (animatorSet != null) {
                  if (animatorSet != null) {
                     animatorSet.removeAllListeners();
                     animatorSet.cancel();
                     animatorSet = null;
                  }
                  ObjectAnimator.clearAllAnimations();
                  circleOne.clearAnimation();
                  circleTwo.clearAnimation();
                  
                  ViewHelper.setScaleX(circleOne, 1f);  
                  ViewHelper.setScaleY(circleOne, 1f);  
                  ViewHelper.setAlpha(circleOne, 0f);
                  
                  ViewHelper.setScaleX(circleTwo, 1f);  
                  ViewHelper.setScaleY(circleTwo, 1f);  
                  ViewHelper.setAlpha(circleTwo, 0f); 
                  
                   retryTip.setVisibility(View.VISIBLE);

               }
            }
         };
      this.post(pendingReset);
   }
  
   /**
    * show() overwrites this with R.string.pair_loading, so custom text must be set after show().
    */
   public void setLoadingText(String text) {  
       loadingText.setText(text);  
   }  
    
   public void show() {  
       // A reset posted by an earlier hide() is dropped, so it doesn't stop the run shown here.
       removeCallbacks(pendingReset);
       this.setVisibility(View.VISIBLE);  
       if (loadingText != null) {
          loadingText.setText(R.string.pair_loading);
       }
      initAnimation(); 
   }  
  
   public void setRetryTipText(String text) {
      retryTip.setText(text);
   }
   
   public void hide() {  
       // Only a visible view posts a reset, so repeated hide() calls queue just one.
       if (this.getVisibility() != View.GONE) {  
           this.setVisibility(View.GONE);  
           resetAnimation();  
       }  
   }

   /**
    * Listeners go to the avatar image, so only taps on the avatar reach them.
    */
   @Override
   public void setOnClickListener(OnClickListener l) {
      avatarView.setOnClickListener(l);
   }  
 

}
