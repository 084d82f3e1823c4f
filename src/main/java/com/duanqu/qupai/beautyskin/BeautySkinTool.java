/*
 * Turns a slider index into a beauty level and a blur radius, with one step for every 16 index
 * units.
 */
package com.duanqu.qupai.beautyskin;

public class BeautySkinTool {

    /**
     * @return 返回值为美肤程度 范围1-7
     */
    public static int getBeautyLevel(int index) {
        return (index / 16 + 1);
    }

    /**
     * @return 返回模糊半径大小 索引为0-6
     */
    private static final int[] mBlurRadius2Level = new int[]{1, 1, 2, 3, 3, 3, 4};

    /**
     * Index 40 gives entry 40/16 = 2, so radius 2. The index must be 0 to 111 to stay inside the
     * seven-entry table.
     */
    public static int getBeautyRadius(int index){
        return mBlurRadius2Level[index/16];
    }

}
