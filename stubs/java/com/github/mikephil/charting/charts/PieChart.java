/* Part of the MPAndroidChart stand-in (see Chart): a pie chart view. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.highlight.Highlight;

public class PieChart extends Chart<PieData> {
    private boolean mUsePercentValues;
    private Highlight[] mHighlights = new Highlight[0];

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUsePercentValues(boolean usePercent) {
        mUsePercentValues = usePercent;
    }

    public void highlightValues(Highlight[] highlights) {
        mHighlights = highlights;
    }

    /** The real chart draws its values in over the given time. */
    public void animateY(int durationMillis) {
    }
}
