/* Part of the MPAndroidChart stand-in (see charts.Chart): the labelled slices of a pie chart. */
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet {
    private final List<Entry> mEntries;
    private final String mLabel;
    private int[] mColors = new int[0];

    public PieDataSet(List<Entry> entries, String label) {
        mEntries = entries;
        mLabel = label;
    }

    public void setColors(int[] colors) {
        mColors = colors;
    }
}
