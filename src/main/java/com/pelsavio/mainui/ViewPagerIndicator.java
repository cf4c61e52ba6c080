/*
 * Stacks a CustomViewPager that fills the frame with a ViewIndicator overlaid at its bottom
 * centre, and forwards text and auto-play calls to the pager. Both children are created in the
 * constructor, so the setters and addAllText work right away. addAllText wires up the indicator
 * once the page count is known.
 */
package com.pelsavio.mainui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

public class ViewPagerIndicator extends FrameLayout{
    private CustomViewPager mViewPager;
    private ViewIndicator mViewIndicator;
    private int mBottomMargin=0;
    private int mLeftMargin=20;

    public ViewPagerIndicator(Context context) {
        this(context,null);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        addViewPager();
        addIndicatorView();
    }

    private void addViewPager() {
        // The pager is added first, so the indicator added after it is drawn on top.
        mViewPager=new CustomViewPager(getContext());
        LayoutParams params=new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(mViewPager, params);
    }

    private void addIndicatorView(){
        mViewIndicator=new ViewIndicator(getContext());
        LayoutParams params=new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity= Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
        // The margin is read here, during construction, while mBottomMargin is still 0. Later
        // calls to setBottomMargin update these params to move the indicator.
        params.bottomMargin=mBottomMargin;
        addView(mViewIndicator,params);
    }

    public void setBottomMargin(int bottomMargin){
        this.mBottomMargin=bottomMargin;
        // Reuses the indicator's existing FrameLayout params. Passing them back through
        // setLayoutParams requests a new layout with the new margin.
        LayoutParams params=(LayoutParams) mViewIndicator.getLayoutParams();
        params.bottomMargin=bottomMargin;
        mViewIndicator.setLayoutParams(params);
    }

    public void setLeftMargin(int leftMargin){
        this.mLeftMargin=leftMargin;
    }

    public void addAllText(List<String> strings){
        mViewPager.addAllText(strings);
        // The indicator gets its dots once the pager knows how many pages there are.
        mViewPager.setIndicator(mViewIndicator);
    }

    public void startAutoPlay(){
        // Auto-play does nothing until addAllText has supplied at least two texts.
        mViewPager.startAutoSwitch();
    }

    public void stopAutoPlay(){
        mViewPager.stopAutoPlay();
    }
}
