/*
 * An Animation that scrolls a ScrollView rather than transforming the view itself. Each frame it
 * scrolls to the linear blend of initialTop and targetTop at the interpolated time. For example, 0
 * to 400 at a fraction of 0.25 scrolls to 100.
 */
package com.norromex.libview;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ScrollView;

public class VerticalScrollViewAnimation extends Animation {
	ScrollView view;
	int targetTop = 0;
	int initialTop = 0;

	public VerticalScrollViewAnimation(ScrollView view, int initialTop,
			int targetTop) {
		this.view = view;
		this.initialTop = initialTop;
		this.targetTop = targetTop;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		int top = (int) (initialTop + (targetTop - initialTop)
				* interpolatedTime);
		// With equal endpoints the animation never scrolls, so the view keeps its current
		// position.
		if (targetTop != initialTop) {
			
				view.scrollTo(0, top);
		}
	}

	@Override
	public void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}

}
