/*
 * Base for like-heart animators. It holds a HeartConfig of pixel sizes, offsets and timing, plus
 * one Random that drives both the rotation offset and the path shape. Subclasses implement
 * addHeart and call createPath to get a path that rises from near the container's bottom. The path
 * is made longer as more animations run. HeartConfig.fromTypedArray builds the config from styled
 * attributes and falls back to resource defaults for any attribute that is missing.
 */
package com.cybevik.ui.base.widget;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;

import com.cybevik.R;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 点赞动画实现接口
 * @see BezierHeartAnimator
 */
public abstract class HeartAnimator {
    protected final HeartConfig config;
    /**
     * Shared by randomOffset and createPath, so every call to either advances the same sequence.
     */
    private final Random random;

    /**
     * 点赞动画构造器
     * @param config 参数配置
     * @see HeartConfig
     */
    public HeartAnimator(HeartConfig config) {
        this.config = config;
        random = new Random();
    }

    /**
     * @return 返回偏移角度(单位:度)[-14.3, 14.3]
     */
    public float randomOffset() {
        // nextFloat is in [0, 1), so the result lies in [-14.3, 14.3); a draw of 0.5 gives 0
        // degrees.
        return random.nextFloat() * 28.6f - 14.3f;
    }

    /**
     * 生成动画路径
     *
     * @param activeCount 当前路径动画数量
     * @param container   动画容器
     * @param type        动画类型
     * @return 动画路径
     */
    public Path createPath(AtomicInteger activeCount, View container, int type) {
        Random r = random;
        // Random.nextInt throws IllegalArgumentException unless its bound is positive, so
        // bezierRandX, and lengthRand below, must both be at least 1.
        int bezierXa = r.nextInt(config.bezierRandX);
        int bezierXb = r.nextInt(config.bezierRandX);

        // startY is measured upward from the container's bottom by config.startY; a container of
        // height 0 gives a start point above the top edge.
        int startY = container.getHeight() - config.startY;
        // Example: length 100, type 2, 3 running animations and a random draw of 20 give 200 + 45
        // + 20 = 265; with bezierFactor 5, bezierY is 53 and the path ends 265 px above startY.
        int length = config.length * type + activeCount.intValue() * 15 + r.nextInt(config.lengthRand);
        // Integer division, so bezierFactor must not be 0.
        int bezierY = length / config.bezierFactor;

        int baseY = startY - length;
        int middleX = config.baseX + bezierXa;

        Path path = new Path();
        path.moveTo(config.startX, startY);
        // The first curve rises from the start point to half the length at middleX. Its control
        // points are pushed vertically by bezierY, which bends it into an S.
        path.cubicTo(config.startX, startY - bezierY, middleX, startY - length / 2 + bezierY, middleX, startY - length / 2);
        // moveTo begins a new contour at the same point where the first curve ended.
        path.moveTo(middleX, startY - length / 2);
        // The second curve climbs to baseY at an x independently jittered by bezierXb.
        path.cubicTo(middleX, startY - length / 2 - bezierY, config.baseX + bezierXb, baseY + bezierY, config.baseX + bezierXb, baseY);
        return path;
    }

    /**
     * 添加点赞动画实现
     *
     * @param heartView 子View
     * @param container 动画容器
     */
    public abstract void addHeart(View heartView, ViewGroup container);

    /**
     * 点赞动画配置信息
     */
    public static class HeartConfig {
        /**
         * 动画X起点
         */
        public int startX;
        /**
         * 动画Y起点
         */
        public int startY;
        /**
         * 贝塞尔X范围
         */
        public int bezierRandX;
        /**
         * 动画位移
         */
        public int length;
        /**
         * 动画随机位移
         */
        public int lengthRand;
        /**
         * 贝塞尔因子
         */
        public int bezierFactor;
        /**
         * X基准位置
         */
        public int baseX;
        /**
         * 子View width
         */
        public int width;
        /**
         * 子View height
         */
        public int height;
        /**
         * 动画时长
         */
        public int duration;


        /**
         * Attributes are read by fixed index, so their order must match the styleable declaration.
         * getDimension returns pixels, which are truncated to int. The startX and startY defaults
         * come from the caller, and baseX is stored as given.
         */
        public static HeartConfig fromTypedArray(TypedArray array, float startX, float startY, int baseX) {
            HeartConfig c = new HeartConfig();
            Resources res = array.getResources();
            c.startX = (int) array.getDimension(0, startX);
            c.startY = (int) array.getDimension(1, startY);
            c.bezierRandX = (int) array.getDimension(2,
                    res.getDimensionPixelOffset(R.dimen.heart_anim_bezier_x_rand));
            c.length = (int) array.getDimension(5,
                    res.getDimensionPixelOffset(R.dimen.heart_anim_length));
            c.lengthRand = (int) array.getDimension(3,
                    res.getDimensionPixelOffset(R.dimen.heart_anim_length_rand));
            c.bezierFactor = array.getInteger(8,
                    res.getInteger(R.integer.heart_anim_bezier_factor));

            c.baseX = baseX;
            c.width = (int) array.getDimension(6,
                    res.getDimensionPixelOffset(R.dimen.heart_size_width));
            c.height = (int) array.getDimension(7,
                    res.getDimensionPixelOffset(R.dimen.heart_size_height));
            c.duration = array.getInteger(9,
                    res.getInteger(R.integer.anim_duration));
            return c;
        }
    }
}
