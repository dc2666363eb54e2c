package com.norromex.floatwindow;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.norromex.showsound.AppDelegate;

/**
 * The float home screens of the sibling apps (show, showsound, xuan, bubble): one at a time, and
 * a notice offering a sibling that is not installed.
 */
public class FloatWindowManager {

	public static final String BROADCAST_KILL_WINDOW_SOUND = "com.norromex.floatwindow.KILL_WINDOW_SOUND";
	public static final String BROADCAST_SHOW_WINDOW_INSTALL = "com.norromex.floatwindow.SHOW_WINDOW_INSTALL";

	// This app's window listens for BROADCAST_KILL_WINDOW_SOUND; these are the other apps' ones.
	private static final String[] KILL_OTHERS = { "com.norromex.floatwindow.KILL_WINDOW_SHOW",
			"com.norromex.floatwindow.KILL_WINDOW_XUAN", "com.norromex.floatwindow.KILL_WINDOW_BUBBLE" };
	private static final String[] NAMES = { "show", "showsound", "xuan", "bubble" };
	private static final String[] PACKAGES = { "com.norromex.show", "com.norromex.showsound",
			"com.norromex.xuan", "com.norromex.bubble" };
	private static final String[] CHS_NAMES = { "动图表情", "语音表情", "炫字表情", "气泡表情" };

	/** Closes the float home screens of the other apps, keeping activity's. */
	public static void killOtherWindowExcept(Activity activity) {
		for (String action : KILL_OTHERS) {
			activity.sendBroadcast(new Intent(action));
		}
	}

	/** Offers, once each, the first sibling app that is not installed. */
	public static void showFloatNotice(Activity activity) {
		SharedPreferences sp = AppDelegate.getSharedPreferences();
		for (int i = 0; i < NAMES.length; i++) {
			String key = "float_notice_" + NAMES[i];
			if (!AppDelegate.isPackageInstalled(PACKAGES[i]) && !sp.getBoolean(key, false)) {
				sp.edit().putBoolean(key, true).commit();
				Intent intent = new Intent(BROADCAST_SHOW_WINDOW_INSTALL);
				intent.putExtra("app_name", NAMES[i]);
				activity.sendBroadcast(intent);
				return;
			}
		}
	}

	private static int indexOf(String appname) {
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i].equalsIgnoreCase(appname)) {
				return i;
			}
		}
		return -1;
	}

	public static String getInstallHint(String appname) {
		int i = indexOf(appname);
		return i < 0 ? null : "安装" + CHS_NAMES[i] + "，更多表情随手发";
	}

	public static String getInstallURL(String appname) {
		int i = indexOf(appname);
		return i < 0 ? null : "http://resources.example/apk/" + NAMES[i] + ".apk";
	}

	public static String getChsName(String appname) {
		int i = indexOf(appname);
		return i < 0 ? null : CHS_NAMES[i];
	}
}
