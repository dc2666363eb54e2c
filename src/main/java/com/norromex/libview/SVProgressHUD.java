package com.norromex.libview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norromex.showsound.R;

/**
 * A message overlay (view_svprogresshud) over the activity's content, with or without a spinning
 * indicator; one per activity. Every call runs on the main thread, whichever thread makes it.
 */
public class SVProgressHUD {
	private static final String TAG = "SVProgressHUD";

	public static void showInView(final Activity activity, final String text,
			final boolean indicator) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				show(activity, text, indicator);
			}
		});
	}

	/**
	 * Shows the text without the indicator and takes it away after the given seconds.
	 */
	public static void showInViewWithoutIndicator(final Activity activity,
			final String text, final float seconds) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final View hud = show(activity, text, false);
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						remove(hud);
					}
				}, (long) (seconds * 1000));
			}
		});
	}

	public static void dismiss(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				remove(activity.findViewById(android.R.id.content).findViewWithTag(TAG));
			}
		});
	}

	private static View show(Activity activity, String text, boolean indicator) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		remove(content.findViewWithTag(TAG));
		View hud = activity.getLayoutInflater().inflate(R.layout.view_svprogresshud,
				content, false);
		hud.setTag(TAG);
		((TextView) hud.findViewById(R.id.waitloadingtextview)).setText(text);
		((ProgressBar) hud.findViewById(R.id.progressBar1))
				.setVisibility(indicator ? View.VISIBLE : View.GONE);
		content.addView(hud);
		return hud;
	}

	private static void remove(View hud) {
		if (hud != null && hud.getParent() != null)
			((ViewGroup) hud.getParent()).removeView(hud);
	}
}
