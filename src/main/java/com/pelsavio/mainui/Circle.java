/*
 * Draws a progress ring: a background bitmap, with a second ring bitmap shown clockwise from the
 * top up to angle degrees and the rest of it erased. The view always measures to the background
 * bitmap's size. Code outside this class sets angle before a redraw, for example
 * CircleAngleAnimation.
 */
package com.pelsavio.mainui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.us.R;

@Deprecated
public class Circle extends View {

	private Bitmap back, ring;
	private Paint arcPaint;
	private RectF oval;
	private float angle;
	private int _width, _height;

	public Circle(Context context) {
		this(context,null);
	}

	public Circle(Context context, AttributeSet attrs) {
		super(context, attrs);
		final Resources r = getResources();
		// The tablet check picks which pair of drawables is decoded. Both bitmaps are decoded once
		// here and reused on every draw.
		if (Utils.isTablet(context))
			back = BitmapFactory.decodeResource(r, R.drawable.btn_spin_off_p);
		else
			back = BitmapFactory.decodeResource(r, R.drawable.btn_spin_off);
		if (Utils.isTablet(context))
			ring = BitmapFactory.decodeResource(r, R.drawable.btn_spin_on_loading_p);
		else
			ring = BitmapFactory.decodeResource(r, R.drawable.btn_spin_on_loading);
		arcPaint = new Paint();
		arcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		// The oval reaches one pixel past the background bitmap on every side. It serves as both
		// the layer bounds and the bounds of the erasing wedge.
		oval = new RectF(-1, -1, back.getWidth() + 1, back.getHeight() + 1);
		angle = 0;
		_width = back.getWidth();
		_height = back.getHeight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(_width,  _height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(back, 0, 0, null);

		// The ring goes into its own layer so the CLEAR paint erases only ring pixels and leaves
		// the background drawn before it intact. Older API levels use the overload that also takes
		// save flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			canvas.saveLayer(oval, null);
		} else {
			canvas.saveLayer(oval, null,31);
		}
		canvas.drawBitmap(ring, 0, 0, null);
		// Clear the part of the ring not yet covered by the current angle
		canvas.drawArc(oval, (angle - 90), (360 - angle), true, arcPaint);
		// Restoring composites the partly erased ring over the background. For example, angle 90
		// erases from 0 degrees sweeping 270, so only the quarter from the top round to the right
		// stays.
		canvas.restore();
	}

	public float getAngle() {
		return angle;
	}

	public void setAngle(float angle) {
		this.angle = angle;
	}
}
