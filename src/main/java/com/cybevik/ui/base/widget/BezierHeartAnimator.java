/*
 * Animates a heart view along a random cubic Bezier path inside a container, scaling it up then
 * settling, rotating it by a random angle and fading it out. addHeart adds the view to the
 * container, builds a PathAnimation from the base class's createPath and randomOffset, and starts
 * it. An AtomicInteger counts running animations, and createPath uses that count to lengthen the
 * paths of later hearts. When an animation ends, the view is removed from the container through a
 * main-thread Handler post.
 */
package com.cybevik.ui.base.widget;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 绘边(拖尾)点赞动画
 */
public class BezierHeartAnimator extends HeartAnimator {
    /**
     * Raised in onAnimationStart and lowered in onAnimationEnd; createPath adds 15 pixels of path
     * length per running animation, so rapid taps send each new heart further.
     */
    private final AtomicInteger activeCount = new AtomicInteger(0);

    private Handler handler = new Handler(Looper.getMainLooper());


    /**
     * 绘边(拖尾)点赞动画构造器
     *
     * @param config 参数配置
     */
    public BezierHeartAnimator(HeartAnimator.HeartConfig config) {
        super(config);
    }

    /**
     * 动画插值计算: 将 x 从 [x1, x2] 线性映射到 [value1, value2]
     */
    private static float interpolate(double x, double x1, double x2, double value1, double value2) {
        // Example: interpolate(1/30, 0, 2/30, 0.2, 1.1) is halfway along the input range, so it
        // gives 0.5 * 0.9 + 0.2 = 0.65.
        return (float) ((x - x1) / (x2 - x1) * (value2 - value1) + value1);
    }

    /**
     * Requires the container to be laid out already, because createPath reads its height to place
     * the start point near its bottom edge.
     */
    @Override
    public void addHeart(final View heart, final ViewGroup container) {
        {
            container.addView(heart, new ViewGroup.LayoutParams(config.width, config.height));
            // createPath multiplies config.length by this, so the base travel is twice the
            // configured length.
            final int type = 2;
            final PathAnimation animation = new PathAnimation(createPath(activeCount, container, type), randomOffset(), container, heart);
            animation.setDuration(config.duration);
            animation.setInterpolator(new LinearInterpolator());
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    activeCount.incrementAndGet();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Removal is deferred to a later main-thread message instead of running inside
                    // the end callback itself.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            container.removeView(heart);
                        }
                    });
                    activeCount.decrementAndGet();
                }
            });
            animation.setInterpolator(new LinearInterpolator());
            heart.startAnimation(animation);
        }
    }

    /**
     * 路径动画实现
     */
    static class PathAnimation extends Animation {
        private PathMeasure pathMeasure;
        private float pathLength;
        private View heartView;
        private float rotationDegrees;

        public PathAnimation(Path path, float rotationDegrees, View container, View heartView) {
            this.pathMeasure = new PathMeasure(path, false);
            // The length is measured once, so each frame only needs a position lookup at a
            // fraction of it.
            this.pathLength = pathMeasure.getLength();
            this.heartView = heartView;
            this.rotationDegrees = rotationDegrees;
            // The hardware layer is set on the container, not on the heart, and it stays set after
            // the animation ends.
            container.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        @Override
        protected void applyTransformation(float time, Transformation t) {
            Matrix matrix = t.getMatrix();
            // Only the position flag is requested, so the matrix translates the heart to the point
            // at time × pathLength without turning it along the curve's tangent.
            pathMeasure.getMatrix(pathLength * time, matrix, PathMeasure.POSITION_MATRIX_FLAG);
            // Rotation is applied to the view itself and grows linearly from 0 to the random
            // offset chosen in addHeart.
            heartView.setRotation(rotationDegrees * time);

            // scale ->  [0 - 200ms] (0.2, 1.1)  ,
            //           [200-300ms] (1.1， 1.0)
            //           [300ms - ~] 1.0
            float scaleValue = 1f;
            // time runs from 0 to 1, and 3000 treats the run as 3000 ms whatever config.duration
            // is, so the 200 ms and 300 ms marks are always the fractions 2/30 and 3/30. Example:
            // time 0.05 gives 150 < 200, so the scale is 0.2 + 0.75 × 0.9 = 0.875.
            if (time * 3000 < 200) {
                scaleValue = interpolate(time, 0d, 2f / 30f, 0.2f, 1.1f);
            } else if (time * 3000 < 300) {
                // Example: time 0.08 gives 240, which lies 40% into this band, so the scale is 1.1
                // − 0.04 = 1.06.
                scaleValue = interpolate(time, 2f / 30f, 3f / 30f, 1.1f, 1f);
            }

            heartView.setScaleX(scaleValue);
            heartView.setScaleY(scaleValue);
            // Alpha falls linearly and reaches 0 at the end of the animation.
            t.setAlpha(1 - time);
        }
    }
}
