/*
 * Shows a looping carousel of HTML-formatted text pages that advances on its own every four
 * seconds. addAllText builds mTotal real pages plus two copies: the last page at index 0 and the
 * first page at index mTotal+1. Positions therefore run from 0 to mTotal+1, and the real pages are
 * 1 to mTotal. The page-change listener keeps mCurrentPos and the indicator in step and silently
 * jumps off the copies, while a Handler reposts a runnable that steps mCurrentPos forward. Touch
 * events only pause and resume that runnable, because the pager's own touch handling is switched
 * off.
 */
package com.pelsavio.mainui;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelsavio.wifiprotection.us.R;

import java.util.ArrayList;
import java.util.List;

public class CustomViewPager extends ViewPager {
    private static final String TAG = "CustomViewPager";
    /**
     * Holds every page view in position order, copies included. The adapter serves views straight
     * from this list.
     */
    private List<View> itemViews = new ArrayList<>();
    private MyPagerAdapter mPagerAdapter;
    private int mCurrentPos;
    private ViewIndicator mViewIndicator;
    private int mTotal;
    private static final int DELAY_TIME = 4000;

    public static final int AUTO_SWITCH = 0;

    private int mCurSwitchMode = AUTO_SWITCH;

    private OnPageChangeListener mPageChangeListener = new SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            mCurrentPos = position;
            if (mViewIndicator != null) {
                // Maps a pager position to a real page index. With mTotal 3, position 0 gives 2,
                // position 1 gives 0 and position 4 gives 0.
                mViewIndicator.setCurrentIndex((position - 1 + mTotal) % mTotal);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Jump between the duplicated edge pages and the real ones to loop endlessly
            switch (state) {
                case ViewPager.SCROLL_STATE_IDLE:
                    // Once a scroll settles on a copy, it is swapped without animation for the
                    // real page it duplicates. That swap fires onPageSelected again, which updates
                    // mCurrentPos.
                    if (mCurrentPos == 0) {
                        setCurrentItem(mTotal, false);
                    }else if(mCurrentPos ==mTotal+1){
                        setCurrentItem(1,false);
                    }
                    break;
                // The same swap is done as soon as a drag starts while a copy is showing.
                case ViewPager.SCROLL_STATE_DRAGGING:
                    if(mCurrentPos==mTotal+1){
                        setCurrentItem(1,false);
                    }
                    else if (mCurrentPos == 0) {
                        setCurrentItem(mTotal, false);
                    }
                    break;
            }
        }
    };

    public CustomViewPager(Context context) {
        this(context,null);
    }

    public CustomViewPager(Context context,AttributeSet attrs) {
        super(context,attrs);
        init();
    }

    private void init() {
        // Starts on position 1, the first real page, matching the layout that addAllText builds.
        mCurrentPos = 1;
        mPagerAdapter = new MyPagerAdapter();
        addOnPageChangeListener(mPageChangeListener);
        setAdapter(mPagerAdapter);
        setCurrentItem(1);
    }

    /**
     * This handler is bound to the looper of the constructing thread.
     */
    private Handler handler = new Handler();
    private Runnable mAutoSwitchRunnable = new Runnable() {
        @Override
        public void run() {
            // Needs at least two real pages and auto mode; otherwise the runnable ends without
            // reposting, which stops the switching.
            if (mTotal > 1 && mCurSwitchMode == AUTO_SWITCH) {
                // Steps through 1, 2, ..., mTotal+1 and wraps to 1. With mTotal 3, position 3 goes
                // to 4 (the copy of the first page), and 4 goes to 4 % 4 + 1 = 1.
                mCurrentPos = mCurrentPos % (mTotal+1) + 1;
                // Landing on 1 from the copy is a silent jump. The runnable reposts at once, so
                // the next animated step to 2 follows without a wait.
                if (mCurrentPos == 1) {
                    setCurrentItem(mCurrentPos, false);
                    handler.post(mAutoSwitchRunnable);
                } else {
                    setCurrentItem(mCurrentPos);
                    handler.postDelayed(mAutoSwitchRunnable, DELAY_TIME);
                }
            }
        }
    };

    public void startAutoSwitch() {
        // Removing first keeps only one runnable pending, so repeated starts do not speed up
        // switching.
        handler.removeCallbacks(mAutoSwitchRunnable);
        handler.postDelayed(mAutoSwitchRunnable, DELAY_TIME);
    }

    public void stopAutoPlay() {
        handler.removeCallbacks(mAutoSwitchRunnable);
    }

    public void setIndicator(ViewIndicator viewIndicator) {
        mViewIndicator = viewIndicator;
        // Uses the current mTotal, so call this after addAllText.
        viewIndicator.setIndicatorViewNum(mTotal);
    }

    /**
     * Both touch methods return false without calling super, which turns off the pager's own
     * swiping and interception. dispatchTouchEvent still sees every event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mCurSwitchMode == AUTO_SWITCH) {
            //如果是自动模式，当用户有触摸事件的时候，停止轮播，当松开的时候重新开始轮播
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    stopAutoPlay();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    startAutoSwitch();
                    break;
                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setSwitchMode(int mode) {
        mCurSwitchMode = mode;
    }

    public void reset() {
        // Returns to auto mode with no switch pending; startAutoSwitch must be called to resume.
        mCurSwitchMode = AUTO_SWITCH;
        handler.removeCallbacks(mAutoSwitchRunnable);
    }

    public void addAll(List<View> views) {
        mTotal = mPagerAdapter.getCount();
    }

    public void addAllText(List<String> strings) {
        mTotal = strings.size();
        // With no strings nothing is built and mTotal stays 0, which also keeps the runnable from
        // switching.
        if (mTotal < 1)
            return;
        // Pages 0 and mTotal+1 duplicate the last and first texts for looping
        for (int i = 0; i <= mTotal + 1; i++) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.circle_feature_item, null);
            TextView t = (TextView) view.findViewById(R.id.prompt_msg);
            if(i==0){
                t.setText(Html.fromHtml(strings.get(mTotal-1)));
            }else if(i==mTotal+1){
                t.setText(Html.fromHtml(strings.get(0)));
            }else{
                t.setText(Html.fromHtml(strings.get(i-1)));
            }
            itemViews.add(view);
        }
        // Tells the pager the page list changed so that it rebuilds its pages.
        mPagerAdapter.notifyDataSetChanged();
    }

    private class MyPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return itemViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The stored view is added as-is and returned as its own key, which isViewFromObject
            // compares by identity. destroyItem only detaches it, so the same views are reused.
            container.addView(itemViews.get(position));
            return itemViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object obj) {
            container.removeView((View)obj);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }
}
