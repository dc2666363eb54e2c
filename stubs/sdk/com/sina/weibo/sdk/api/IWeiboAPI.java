/* Stand-in for the Sina Weibo SDK (outside code that can't be had here): the API type. */
package com.sina.weibo.sdk.api;

public interface IWeiboAPI {
	boolean registerApp();
}
