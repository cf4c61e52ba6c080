/* Part of the MPAndroidChart stand-in (see charts.Chart): a bar chart's x labels and bars. */
package com.github.mikephil.charting.data;

import java.util.List;

public class BarData {
    private final List<String> mXVals;
    private final BarDataSet mDataSet;

    public BarData(List<String> xVals, BarDataSet dataSet) {
        mXVals = xVals;
        mDataSet = dataSet;
    }
}
