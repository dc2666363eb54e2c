package com.norromex.showsound;

import android.content.Context;
import android.content.SharedPreferences;

import com.loopj.android.http.AsyncHttpClient;
import com.norromex.libgif.NativeDecoder;
import com.norromex.showsound.dal.DalSoundsStorage;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

public class Util {

	/**
	 * Refills the static state kept in preferences when it is empty.
	 */
	public static void checkStaticVar(SharedPreferences prefs) {
		if (DalSoundsStorage.mVisibilityLocal.isEmpty()) {
			DalSoundsStorage.restoreVisibility(prefs);
		}
	}

	public static void encrypt(NativeDecoder decoder, String src, String dst, String key) {
		decoder.encodeFile(src, dst, key.getBytes());
	}

	public static void decrypt(NativeDecoder decoder, String src, String dst, String key) {
		decoder.decodeFile(src, dst, key.getBytes());
	}

	public static AsyncHttpClient CreateAsyncHttpClient() {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(15000);
		return client;
	}

	public static void Statistic(Context context, String event, Map<String, String> map, int value) {
		MobclickAgent.onEvent(context, event, map);
	}
}
