package com.norromex.showsound;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norromex.start.AppHost;
import com.norromex.stubserver.StubServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the server stand-in and drives the app from its launcher, as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class UiTestBase {
	protected StubServer server;

	/** Classes whose static state a new app process would not have (AppDelegate and WeixinManager are set by the application itself). */
	private static final Class<?>[] PROCESS_STATE = {com.norromex.download.DownloadService.class, com.norromex.floatwindow.FloatWindowService.class,
			com.norromex.showsound.control.RemoteActivitesManager.class, com.norromex.showsound.control.RemoteManager.class,
			com.norromex.showsound.control.SinaWeiboManager.class, com.norromex.showsound.dal.DalSoundsStorage.class, HomeViewActivity.class,
			HomeViewFloat.class, MoreFragment.class, SoundsViewFragment.class, com.norromex.showsound.mysound.model.AccountManager.class,
			com.norromex.showsound.mysound.model.UploadManager.class, com.norromex.showsound.mysound.model.UserAccount.class,
			com.norromex.showsound.utility.DiracHelper.class, com.norromex.showsound.utility.NotificationCenter.class};

	/** Each test runs as a new install on a new phone: a fresh app process, empty storage. */
	@Before
	public void startServer() throws Exception {
		newProcess();
		delete(new java.io.File(com.norromex.showsound.mysound.model.Const.mAppPath));
		AppHost.reset();
		server = StubServer.start();
	}

	/** The app's statics as a new process has them (the app was closed and is started again). */
	protected static void newProcess() throws Exception {
		for (Class<?> c : PROCESS_STATE) {
			for (java.lang.reflect.Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (java.lang.reflect.Modifier.isStatic(m) && !java.lang.reflect.Modifier.isFinal(m)) {
					f.setAccessible(true);
					if (f.get(null) instanceof java.util.Map) {
						((java.util.Map<?, ?>) f.get(null)).clear();
					} else if (!f.getType().isPrimitive()) {
						f.set(null, null);
					} else if (f.getType() == boolean.class) {
						f.setBoolean(null, false);
					} else {
						f.setInt(null, 0);
					}
				}
			}
		}
	}

	private static void delete(java.io.File file) {
		java.io.File[] children = file.listFiles();
		if (children != null) {
			for (java.io.File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Starts the app from its launcher and waits for the start's refresh (the hot tab shows). */
	protected static Activity launchHome() throws Exception {
		Activity home = AppHost.launch();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return findText(root(), "搞笑") != null;
			}
		});
		AppHost.settle(300);
		return home;
	}

	/** Lets ms of the phone's time pass at once. */
	protected static void pass(long ms) throws Exception {
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
		AppHost.settle(10);
	}

	/** The back key: the front screen closes and the one beneath it comes back. */
	protected static void back() throws Exception {
		front().onBackPressed();
		AppHost.settle(300);
	}

	protected static Activity front() {
		return AppHost.front();
	}

	protected static View root() {
		return front().getWindow().getDecorView();
	}

	protected static boolean waitFor(Callable<Boolean> condition) throws Exception {
		return AppHost.waitFor(condition, 10000);
	}

	/** The visible text view showing exactly this text, or null. */
	protected static TextView findText(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the text, or the nearest parent that takes taps. */
	protected static void tap(View root, String text) throws Exception {
		View view = findText(root, text);
		assertNotNull("no \"" + text + "\" on screen", view);
		while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		view.performClick();
		AppHost.settle(100);
	}

	protected static void tap(String text) throws Exception {
		tap(root(), text);
	}

	/** The list row holding this text. */
	protected static View row(String text) {
		View view = findText(root(), text);
		assertNotNull("no \"" + text + "\" on screen", view);
		while (!(view.getParent() instanceof android.widget.AdapterView)) {
			view = (View) view.getParent();
		}
		return view;
	}
}
