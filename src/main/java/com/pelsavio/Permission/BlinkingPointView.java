/*
 * Compound view that draws a point pulsing between full and 40% opacity while attached to a
 * window. A click plays a one-shot fade on the point and an expanding, fading ring. The caller's
 * click listener is stored rather than set directly, and runs only when the point's fade ends. At
 * that moment the point and finger image are hidden, so each view acts as a single-use tap target.
 */
package com.pelsavio.Permission;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelsavio.wifiprotection.us.R;

public class BlinkingPointView extends RelativeLayout {

	private static final int ANIM_DURATION_CIRCLE = 500;
	private static final int ANIM_DURATION_POINT = 500;

	/**
	 * Child views from the blinking_point layout, looked up in init; every constructor calls init,
	 * so they are set before any other method uses them.
	 */
	ImageView mIvPoint = null;
	ImageView mIvCircle = null;
	ImageView mIvFinger = null;

	AlphaAnimation mCircleAlphaAnim = null;
	ScaleAnimation mCircleScaleAnim = null;
	AnimationSet mCircleAnimSet = null;
	AlphaAnimation mPointAlphaAnim = null;
	AlphaAnimation mPointAlphaClickedAnim = null;

	/**
	 * The caller's listener, called from the clicked fade's end callback instead of on the tap
	 * itself.
	 */
	View.OnClickListener mClickListener = null;

	public BlinkingPointView(Context context) {
		super(context);
		init();
	}

	public BlinkingPointView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public BlinkingPointView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@Override
	public void setOnClickListener(final OnClickListener l) {
		mClickListener = l;
		// The real listener only starts the animations; the caller's listener is deferred until
		// mPointAlphaClickedAnim ends.
		super.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				mIvCircle.clearAnimation();
				// The point's animation is cleared unless the clicked fade is already assigned;
				// startAnimation below then plays the clicked fade from the beginning.
				if (mIvPoint.getAnimation() != mPointAlphaClickedAnim) {
					mIvPoint.clearAnimation();
				}

				mIvPoint.startAnimation(mPointAlphaClickedAnim);
				mIvCircle.startAnimation(mCircleAnimSet);
			}
		});
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Blinking starts only while the view is attached, and onDetachedFromWindow clears it.
		mIvPoint.startAnimation(mPointAlphaAnim);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		mIvPoint.clearAnimation();
		mIvCircle.clearAnimation();
	}

	private void init() {
		inflate(getContext(), R.layout.blinking_point, this);
		mIvPoint = (ImageView) findViewById(R.id.blink_point);
		mIvCircle = (ImageView) findViewById(R.id.blink_circle);
		mIvFinger = (ImageView) findViewById(R.id.blink_finger);

		mIvCircle.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						mIvCircle.getViewTreeObserver()
								.removeOnPreDrawListener(this);
						// Puts the finger's top-left corner at the ring's center, once the ring
						// has a measured size.
						RelativeLayout.LayoutParams layoutParams = (LayoutParams) mIvFinger
								.getLayoutParams();
						layoutParams.leftMargin = mIvCircle.getWidth() / 2;
						layoutParams.topMargin = mIvCircle.getHeight() / 2;
						mIvFinger.setLayoutParams(layoutParams);
						mIvFinger.requestLayout();
						return true;
					}
				});
		mCircleAlphaAnim = new AlphaAnimation(1.0f, 0.0f);
		mCircleAlphaAnim.setDuration(ANIM_DURATION_CIRCLE);
		// Scales from 0.6x to 2x around the ring's own center while fading out, both over 500 ms
		// in one shared-interpolator set.
		mCircleScaleAnim = new ScaleAnimation(0.6f, 2.0f, 0.6f, 2.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mCircleAnimSet = new AnimationSet(true);
		mCircleAnimSet.addAnimation(mCircleAlphaAnim);
		mCircleAnimSet.addAnimation(mCircleScaleAnim);
		mCircleAnimSet.setDuration(ANIM_DURATION_CIRCLE);

		mPointAlphaAnim = new AlphaAnimation(1.0f, 0.4f);
		// Reverse with infinite repeats fades to 0.4 and back, each direction taking 500 ms, so
		// one full pulse lasts one second.
		mPointAlphaAnim.setRepeatMode(Animation.REVERSE);
		mPointAlphaAnim.setRepeatCount(Animation.INFINITE);
		mPointAlphaAnim.setDuration(ANIM_DURATION_POINT);

		mPointAlphaClickedAnim = new AlphaAnimation(1.0f, 0.0f);
		mPointAlphaClickedAnim.setDuration(ANIM_DURATION_POINT);
		mPointAlphaClickedAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Hiding the point and finger leaves only the ring's fading end state before the
				// caller's listener runs.
				mIvPoint.setVisibility(View.INVISIBLE);
				mIvFinger.setVisibility(View.INVISIBLE);
				mClickListener.onClick(BlinkingPointView.this);
			}
		});
	}

}
