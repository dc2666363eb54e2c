/* Stand-in for the Umeng analytics SDK (outside code that can't be had here): logs the events, sends nothing. */
package com.umeng.analytics;

import java.util.Map;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

	public static void onError(Context context) {
	}

	public static void onEvent(Context context, String event, Map<String, String> map) {
		Log.d("MobclickAgent", event + " " + map);
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
