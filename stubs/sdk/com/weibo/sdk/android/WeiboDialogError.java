/* Stand-in for the Sina Weibo Android SDK (outside code that can't be had here): the sign-in dialog error type. */
package com.weibo.sdk.android;

public class WeiboDialogError extends Throwable {
}
