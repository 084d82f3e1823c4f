// Stand-in for the video SDK's assertion helper.
package com.duanqu.qupai.utils;

public class Assert {
    public static void fail() {
        throw new AssertionError();
    }
}
