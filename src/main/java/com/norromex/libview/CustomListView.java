/*
 * A ListView that draws a highlight bitmap behind the row whose view id equals the focus index.
 * Positions are kept in content coordinates: a scroll offset is estimated from the first child's
 * top and height and the first visible position. setFocusIndex records the row's position, and on
 * later calls it starts a 300 ms ListViewAnimation from the previous start Y to the new one.
 * onDraw uses mFocusStartY to place the bitmap.
 */
package com.norromex.libview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.norromex.showsound.R;

public class CustomListView extends ListView {
	private Bitmap mFocusBitmap;
	private int mFocusIndex=-1;
	/**
	 * -100000 marks "no position yet"; onDraw replaces any negative value with the focused row's
	 * own position.
	 */
	private int mFocusStartY =-100000;

	
	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFocusBitmap = BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.home_button_selected);	
	}
	
	/**
	 * Rows are matched by view id, not by adapter position. The first call only stores the index
	 * and Y; later calls animate.
	 */
	public void setFocusIndex(int index){
		
		
		if(mFocusBitmap != null &&  mFocusBitmap.isRecycled() == false){
			int count = this.getChildCount();
			int scrolly = 0;
			if(count > 0){
				View v = this.getChildAt(0);
				 // For example, with first visible position 3, row height 100 and first child top
				 // -40, scrolly is 340.
				 scrolly = -v.getTop() + getFirstVisiblePosition() * v.getHeight();
			}
			
			// Stays at the sentinel if no visible child has the requested id.
			int y =-100000 ;
			for(int i=0; i<count; i++){
				View v = this.getChildAt(i);
				if(v != null && v.getId() == index){	
					 y = v.getTop() + scrolly;
					break;
				}
			}
			if(mFocusIndex == -1){
				mFocusIndex = index;
				setFocusStartY(y);
				return;
			}
						
			mFocusIndex = index;
			
			this.clearAnimation();
			ListViewAnimation hidAnimation = new ListViewAnimation(this, mFocusStartY,y);
			hidAnimation.setDuration(300);
			this.setAnimation(hidAnimation);	
		}
	}
	
	public int getFocusIndex(){
		return mFocusIndex;
	}
	
	public void setFocusStartY(int starty){
		mFocusStartY = starty;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (mFocusBitmap != null &&  mFocusBitmap.isRecycled() == false ) {
			int count = this.getChildCount();
			int scrolly = 0;

			if(count > 0){
				View t = this.getChildAt(0);
				scrolly = -t.getTop() + getFirstVisiblePosition() * t.getHeight();
			}
			
			for (int i = 0; i < count; i++) {
			
				View v = this.getChildAt(i);
				
				if (v != null) {
					if (  v.getId() == mFocusIndex) {

						int left = v.getLeft();
						int top = v.getTop();
						int width = v.getWidth();
						int height = v.getHeight();
						
						// Scales the bitmap height to the row width while keeping its aspect
						// ratio. For example, a 600-wide row and a 300x60 bitmap give 120.
						int newH = (v.getWidth() * mFocusBitmap.getHeight() / mFocusBitmap
								.getWidth());
						if(mFocusStartY < 0){
							mFocusStartY = top + scrolly;
						}
						
						// Centers the bitmap vertically on the row, then subtracts scrolly to
						// convert back to view coordinates. The destination rect extends 8 pixels
						// further down.
						int newT = mFocusStartY + (height - newH) / 2 - scrolly;
						

						Paint paint = new Paint();
						paint.setFilterBitmap(true);
						canvas.drawBitmap(
								mFocusBitmap,
								new Rect(0, 0, mFocusBitmap.getWidth(), mFocusBitmap
										.getHeight()),
								new Rect(left, newT, left + width, newT + newH + 8),
								paint);

						break;
					}
				}
			}
		}
	}

}
