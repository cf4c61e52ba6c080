/*
 * ViewPager whose paging can be switched off entirely, or limited so that rightward finger drags
 * are not handled. Both touch entry points run the same two checks before handing the event to
 * ViewPager. They also share initialX, which records where the gesture started.
 */
package com.pelsavio.uicomponent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * An customed ViewPager supports enable/disable paging
 */
public class CustomViewPager extends ViewPager{

	private boolean isPagingEnabled = true;
	private boolean isSwipeLeftEnabled = false;
	private float initialX;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public void setPagingEnabled(boolean enable){
		isPagingEnabled = enable;
	}

	public void setSwipeLeftEnabled(boolean enable){
		isSwipeLeftEnabled = enable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event){
		if (!isPagingEnabled){
		    return false;
        }

		if(!isSwipeLeftEnabled && isSwipingToLeft(event)){
            return false;
        }

        return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){

		if (!isPagingEnabled){
			return false;
		}

		if(!isSwipeLeftEnabled && isSwipingToLeft(event)){
			return false;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Returns true only for an ACTION_MOVE whose x lies right of the last recorded ACTION_DOWN;
	 * for example, down at 100 and move at 130 gives diffX -30. getAction is not masked, so
	 * pointer events fall to the default case.
	 */
	private boolean isSwipingToLeft(MotionEvent event){
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Remember where the gesture started
				initialX = event.getX();
				break;
			case MotionEvent.ACTION_MOVE:
				float diffX = initialX - event.getX();
				if(diffX < 0){
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}
}
