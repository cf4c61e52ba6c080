/* Part of the MPAndroidChart stand-in (see Chart): a bar chart view. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;

public class HorizontalBarChart extends Chart<BarData> {
    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
