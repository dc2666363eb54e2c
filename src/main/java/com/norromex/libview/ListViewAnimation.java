package com.norromex.libview;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves CustomListView's highlight linearly from fromY to toY over the animation's duration.
 */
public class ListViewAnimation extends Animation {
	CustomListView listView;
	int fromY = 0;
	int toY = 0;

	public ListViewAnimation(CustomListView listView, int fromY, int toY) {
		this.listView = listView;
		this.fromY = fromY;
		this.toY = toY;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		listView.setFocusStartY((int) (fromY + (toY - fromY) * interpolatedTime));
	}
}
