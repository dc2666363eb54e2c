/*
 * Shows the app icon as a small overlay button at the right edge of the screen, and a tap starts
 * HomeViewFloat in a new task. The view is held in a static field shared by the static helpers and
 * the running service. onStartCommand adds it the first time and later only makes it visible
 * again, and onDestroy removes it.
 */
package com.norromex.floatwindow;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.norromex.showsound.HomeViewFloat;
import com.norromex.showsound.R;

/**
 * Keeps a small float button over other apps; a tap opens HomeViewFloat.
 */
public class FloatWindowService extends Service {

	/**
	 * Null until addView succeeds, and null again after onDestroy; both static helpers read it.
	 */
	private static View mFloatView;

	public static void updateFloatWindow(Context context) {
		context.startService(new Intent(context, FloatWindowService.class));
	}

	/**
	 * Reveals the existing button, or starts the service so that it creates the button.
	 */
	public static void onKeyboardHide(Context context) {
		if (mFloatView != null) {
			mFloatView.setVisibility(View.VISIBLE);
		} else {
			updateFloatWindow(context);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (mFloatView == null) {
			ImageView view = new ImageView(this);
			view.setImageResource(R.drawable.icon);
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(FloatWindowService.this, HomeViewFloat.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				}
			});
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
			params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			try {
				// Fails without the overlay permission; the window then stays away.
				((WindowManager) getSystemService(WINDOW_SERVICE)).addView(view, params);
				// Set only after addView returns, so a failed add leaves this null and the next
				// start tries again.
				mFloatView = view;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			mFloatView.setVisibility(View.VISIBLE);
		}
		// START_STICKY lets the system restart the service after killing it; the intent passed
		// then may be null, which this method never reads.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mFloatView != null) {
			((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(mFloatView);
			mFloatView = null;
		}
	}
}
