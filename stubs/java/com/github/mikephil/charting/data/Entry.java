/* Part of the MPAndroidChart stand-in (see charts.Chart): one value at an x index. */
package com.github.mikephil.charting.data;

public class Entry {
    private final float mVal;
    private final int mXIndex;

    public Entry(float val, int xIndex) {
        mVal = val;
        mXIndex = xIndex;
    }
}
