// Stand-in for the video SDK's math helpers.
package com.duanqu.qupai.utils;

public class MathUtil {
    /** Rounds value up to a multiple of align, a power of two. */
    public static int align2(int value, int align) {
        return (value + align - 1) & -align;
    }

    /** The normal density with deviation sigma at x. */
    public static double gaussian(float sigma, int x) {
        return Math.exp(-(x * x) / (2.0 * sigma * sigma)) / (Math.sqrt(2 * Math.PI) * sigma);
    }
}
