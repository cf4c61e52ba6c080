package com.pelsavio.mainui;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelsavio.wifiprotection.us.R;

/**
 * The row of dots under CustomViewPager's pages: one dot a page, the current page's dot active.
 */
public class ViewIndicator extends LinearLayout {

    public ViewIndicator(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    /**
     * Replaces the dots with num new ones; the first page's dot is active.
     */
    public void setIndicatorViewNum(int num) {
        removeAllViews();
        for (int i = 0; i < num; i++) {
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(8, 0, 8, 0);
            addView(new ImageView(getContext()), params);
        }
        setCurrentIndex(0);
    }

    public void setCurrentIndex(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            ((ImageView) getChildAt(i)).setImageResource(i == index ? R.drawable.indicator_active : R.drawable.indicator_inactive);
        }
    }
}
