/*
 * Application object that stores itself in a static field during onCreate, so the static helpers
 * here work only after that point. onCreate also builds the shared NativeDecoder, configures the
 * ImageLoader singleton and registers the Weixin API.
 */
package com.norromex.showsound;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.norromex.libgif.NativeDecoder;
import com.norromex.showsound.control.WeixinManager;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import net.youmi.android.offers.PointsManager;

public class AppDelegate extends Application {

	private static Application mApp;
	public static String mEncKey = "showsound";
	public static NativeDecoder mNativeDecoder;

	public static SharedPreferences getSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(mApp);
	}

	public static Application getApp() {
		return mApp;
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
	 * case returns false.
	 */
	public static boolean isPackageInstalled(String packageName) {
		try {
			mApp.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Moves the points earned on the offers wall into the "gold" balance that the record screen's
	 * unlock spends.
	 */
	public static void checkNewPoint() {
		int p = PointsManager.getInstance(mApp).queryPoints();
		// Points are added to gold only when spending all of them succeeds. For example, with 30
		// points and 100 gold, the balance becomes 130 and the offers wall drops to 0.
		if (p > 0 && PointsManager.getInstance(mApp).spendPoints(p)) {
			SharedPreferences money = mApp.getSharedPreferences("MONEY_INFO", 0);
			money.edit().putInt("gold", money.getInt("gold", 0) + p).commit();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mApp = this;
		mNativeDecoder = new NativeDecoder();

		// Decode threads run two below normal priority, the newest queued request is served first
		// (LIFO), disk cache files are named by MD5, and only one size of each image is kept in
		// memory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		ImageLoader.getInstance().init(config);

		WeixinManager.sharedManager().mWeixin = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID");
		WeixinManager.sharedManager().mWeixin.registerApp("YOUR_WEIXIN_APP_ID");
	}
}
