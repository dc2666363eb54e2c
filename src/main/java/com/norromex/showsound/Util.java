package com.norromex.showsound;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;
import com.norromex.libgif.NativeDecoder;
import com.norromex.showsound.dal.DalSoundsStorage;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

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
		AsyncHttpClient client = new AsyncHttpClient() {
			// callers that ignore the answer pass a null handler; this library version needs one
			@Override
			public RequestHandle get(String url, ResponseHandlerInterface handler) {
				return super.get(url, handler != null ? handler : new AsyncHttpResponseHandler());
			}
		};
		client.setTimeout(15000);
		// The library keeps answer handlers only weakly, so a handler collected before the caller's
		// thread takes its answer drops it: each request is kept until that thread has taken it.
		client.setThreadPool(new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>()) {
			@Override
			public Future<?> submit(final Runnable request) {
				final Handler caller = Looper.myLooper() != null ? new Handler() : null;
				return super.submit(new Runnable() {
					public void run() {
						try {
							request.run();
						} finally {
							if (caller != null) {
								caller.post(new Runnable() {
									public void run() {
										request.hashCode();
									}
								});
							}
						}
					}
				});
			}
		});
		return client;
	}

	public static void Statistic(Context context, String event, Map<String, String> map, int value) {
		MobclickAgent.onEvent(context, event, map);
	}
}
