/*
 * Animates a Circle's angle from 0 up to a target, recomputing it from the interpolated time on
 * each frame.
 */
package com.pelsavio.mainui;

import android.view.animation.Animation;
import android.view.animation.Transformation;

@Deprecated
public class CircleAngleAnimation extends Animation {
	
	private Circle circle;

	private float NewAngle;

	public CircleAngleAnimation(Circle circle, int newAngle) {
		this.NewAngle =  newAngle;
		this.circle = circle;
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation) {
		// At interpolated time 0.5 with a target of 360, the circle gets 180.
		float angle = NewAngle * interpolatedTime;
		circle.setAngle(angle);
		circle.requestLayout();
	}

	public float getNewAngle() {
		return NewAngle;
	}

	public void setNewAngle(float NewAngle) {
		this.NewAngle = NewAngle;
	}
}
