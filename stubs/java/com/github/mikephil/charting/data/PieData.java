/* Part of the MPAndroidChart stand-in (see charts.Chart): a pie chart's x labels and slices. */
package com.github.mikephil.charting.data;

import java.util.List;

public class PieData {
    private final List<String> mXVals;
    private final PieDataSet mDataSet;
    private boolean mHighlightEnabled = true;

    public PieData(List<String> xVals, PieDataSet dataSet) {
        mXVals = xVals;
        mDataSet = dataSet;
    }

    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
    }
}
