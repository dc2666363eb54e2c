/* Stand-in for the Sina Weibo Android SDK (outside code that can't be had here): the SDK's exception type. */
package com.weibo.sdk.android;

public class WeiboException extends Exception {
}
