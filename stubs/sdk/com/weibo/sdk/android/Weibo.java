/* Stand-in for the Sina Weibo Android SDK (outside code that can't be had here): the app's Weibo settings holder. */
package com.weibo.sdk.android;

public class Weibo {

	private static final Weibo instance = new Weibo();

	public static Weibo getInstance(String appKey, String redirectUrl, String scope) {
		return instance;
	}
}
