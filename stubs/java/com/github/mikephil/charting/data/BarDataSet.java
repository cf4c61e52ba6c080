/* Part of the MPAndroidChart stand-in (see charts.Chart): the labelled bars of a bar chart. */
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet {
    private final List<BarEntry> mEntries;
    private final String mLabel;
    private float mBarSpacePercent;

    public BarDataSet(List<BarEntry> entries, String label) {
        mEntries = entries;
        mLabel = label;
    }

    public void setBarSpacePercent(float percent) {
        mBarSpacePercent = percent;
    }
}
