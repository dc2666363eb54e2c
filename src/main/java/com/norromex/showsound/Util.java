package com.norromex.showsound;

import android.content.Context;
import android.content.SharedPreferences;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;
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
			// the local list restoreVisibility loaded was built before the flags were back
			DalSoundsStorage.getInstance().reloadData();
		}
	}

	public static void encrypt(NativeDecoder decoder, String src, String dst, String key) {
		decoder.encodeFile(src, dst, key.getBytes());
	}

	public static void decrypt(NativeDecoder decoder, String src, String dst, String key) {
		decoder.decodeFile(src, dst, key.getBytes());
	}

	public static AsyncHttpClient CreateAsyncHttpClient() {
		AsyncHttpClient client = new AsyncHttpClient() {
			// callers that ignore the answer pass a null handler; this library version needs one
			@Override
			public RequestHandle get(String url, ResponseHandlerInterface handler) {
				return super.get(url, handler != null ? handler : new AsyncHttpResponseHandler());
			}
		};
		client.setTimeout(15000);
		return client;
	}

	public static void Statistic(Context context, String event, Map<String, String> map, int value) {
		MobclickAgent.onEvent(context, event, map);
	}
}
