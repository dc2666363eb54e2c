/*
 * A LinearLayout that forces its size to the ratio awidth:aheight. During measure it takes one
 * dimension from the parent's spec, derives the other, and measures with both sizes as EXACTLY
 * specs. The ratio and direction come from the constructor arguments or from XML attributes.
 */
package com.norromex.libview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norromex.showsound.R;

public class RatioLinearLayout extends LinearLayout{

	private ViewGroup.LayoutParams mLayoutParams = null;
	private int mAwidth =100;
	private int mAheight =100;
	/**
	 * 1 derives height from width; any other value derives width from height.
	 */
	private int mCalcHeight =1;
	
	public RatioLinearLayout(Context context,  int awidth,int aheight,boolean calcheight) {
		super(context);
		
		if(calcheight){
			mCalcHeight = 1;			
		}else{
			mCalcHeight = 0;	
		}
		
		mAwidth = awidth;
		mAheight = aheight;
	}
	
	public RatioLinearLayout(Context context,AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.RatioLinearLayout);
		mAwidth =a.getInt(R.styleable.RatioLinearLayout_awidth,100);
		mAheight =a.getInt(R.styleable.RatioLinearLayout_aheight, 100);
		// acalcheight 1 derives height from width.
		mCalcHeight =a.getInt(R.styleable.RatioLinearLayout_acalcheight, 1);
		a.recycle();
	}
	
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		int height = 0;
		
		if (mLayoutParams == null) {
			mLayoutParams = this.getLayoutParams();
		}
		
		if( mCalcHeight == 1){
			width = MeasureSpec.getSize(widthMeasureSpec);
			// Integer math truncates. For example, a 16:9 ratio and a width of 320 give a height
			// of 180.
			height = mAheight * width / mAwidth;
		}else{
			height = MeasureSpec.getSize(heightMeasureSpec);
			width = mAwidth * height / mAheight;
		}
		// EXACTLY makes the children get this size whatever mode the parent's specs used.
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(width,MeasureSpec.EXACTLY);		
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(height,MeasureSpec.EXACTLY);
		
		super.onMeasure(widthMeasureSpec,heightMeasureSpec);
    }
}
