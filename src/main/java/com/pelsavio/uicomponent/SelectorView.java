/*
 * A horizontal row of small indicator images, one child ImageView per item, with one of them shown
 * in the selected drawable. addSelector appends an image that starts unselected, removeSelector
 * drops the last one, and setSelectedPosition swaps drawables between the previous and the new
 * index. The drawable IDs are read at the moment an image is added or selected, so setting them
 * before adding selectors keeps every image consistent.
 */
package com.pelsavio.uicomponent;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelsavio.wifiprotection.us.R;

public class SelectorView extends LinearLayout 
{
	private Context mContext;
	private int mSelectedDrawableID;
	private int mUnSelectedDrawableID;
	/**
	 * Holds -1 until the first valid selection; after removeSelector it can point past the last
	 * child.
	 */
	private int mSelectedPosition;
	
	public SelectorView(Context context) 
	{
		super(context);
		init(context);
	}
	
	public SelectorView(Context context, AttributeSet attrs) 
	{
        super(context, attrs);
        init(context);
    }
	
	private void init(Context context)
	{
		mSelectedPosition = -1;
		mSelectedDrawableID = R.drawable.img_paging_selected_r;
		mUnSelectedDrawableID = R.drawable.img_paging;
		mContext = context;
	}
	
	public void setSelectedDrawableID(int id)
	{
		mSelectedDrawableID = id;
	}
	
	public void setUnSelectedDrawableID(int id)
	{
		mUnSelectedDrawableID = id;
	}
	
	public void addSelector()
	{
		ImageView image = new ImageView(mContext);
		
		image.setImageResource(mUnSelectedDrawableID);
		image.setBackgroundColor(Color.TRANSPARENT);
		this.addView(image);
		
        // Layout params exist only once the image is attached, so sizing has to come after
        // addView; each image is a 12dp square.
        image.getLayoutParams().height=dip2px(mContext,12);
        image.getLayoutParams().width =dip2px(mContext,12);
        image.setPadding(dip2px(mContext,1),0, dip2px(mContext,1), 0);
        
        LayoutParams lp = (LayoutParams)image.getLayoutParams();
        lp.setMargins(dip2px(mContext,2),0,dip2px(mContext,1),0);
        image.setLayoutParams(lp);
	}
	
	public void removeSelector()
	{
		int totalSelector = this.getChildCount();
		if(0 == totalSelector)
		{
			return;
		}
		
		this.removeView(this.getChildAt(totalSelector-1));
	}
	
	public void setSelectedPosition(int position)
	{
		if(position < 0 || position >= count()) //Invalid
		{
			return;
		}
		
		// Reverts the old image only if its index still exists, since removals may have shrunk the
		// row below it.
		if(-1 != mSelectedPosition && mSelectedPosition < count())
		{
			ImageView unSelectedPosImage = (ImageView)this.getChildAt(mSelectedPosition);
			unSelectedPosImage.setImageResource(mUnSelectedDrawableID);
		}
		
		mSelectedPosition = position;
		ImageView imageSel = (ImageView)this.getChildAt(position);
		imageSel.setImageResource(mSelectedDrawableID);
	}
	
	public int count()
	{
		return this.getChildCount();
	}
	
	public static int dip2px(Context context, float dpValue) 
	{
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel for non-negative inputs, e.g. 12dp at density 2.0
		// gives 24.5, truncated to 24.
		return (int) (dpValue * scale + 0.5f);
	}
}
