/* Stand-in for the Sina Weibo SDK (outside code that can't be had here): an API whose registration always succeeds. */
package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.api.IWeiboAPI;

public class WeiboSDK {

	public static IWeiboAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboAPI() {
			public boolean registerApp() {
				return true;
			}
		};
	}
}
