/*
 * The host's part: what Android itself does for the app, played by Robolectric. It starts the
 * launcher activity, runs the main looper, brings up the activities and services the app starts
 * (Robolectric only records those intents), gives MediaPlayer the real length of the file it is
 * handed, and prints or draws what is on screen. Used by the start (ShowSoundStart) and the tests.
 */
package com.norromex.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

public final class AppHost {
	/** Every activity intent the app started, in order (those of other apps too: market, WeChat, browser). */
	public static final List<Intent> startedActivities = new ArrayList<Intent>();
	public static final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	public static final Map<String, Service> services = new HashMap<String, Service>();
	/** The screens now in front of the user, and which screen started each one. */
	static final java.util.Set<Activity> resumed = new java.util.HashSet<Activity>();
	static final Map<Activity, Activity> starters = new HashMap<Activity, Activity>();
	/** Every file handed to a MediaPlayer, in order. */
	public static final List<String> mediaFiles = new ArrayList<String>();

	private AppHost() {
	}

	/** Forgets the screens and services of an earlier run in this JVM. */
	public static void reset() {
		startedActivities.clear();
		activities.clear();
		services.clear();
		mediaFiles.clear();
		resumed.clear();
		starters.clear();
	}

	/** Starts the manifest's launcher activity, as the phone's launcher does. */
	public static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(main);
	}

	public static Activity start(Intent intent) throws Exception {
		// the phone's SD card: 1 GB free (Robolectric reports none by default)
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				mediaFiles.add(path(source));
				return new ShadowMediaPlayer.MediaInfo(lengthMs(path(source)), 0);
			}
		});
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		activities.add(controller);
		resumed.add(controller.get());
		settle(50);
		return controller.get();
	}

	/** The activity in front: the last one started that is not finishing. */
	public static Activity front() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity a = activities.get(i).get();
			if (!a.isFinishing()) {
				return a;
			}
		}
		return null;
	}

	/** Runs the main looper for about ms milliseconds while background work goes on. */
	public static void settle(long ms) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return false;
			}
		}, ms);
	}

	/** Runs the main looper until the condition holds; false when ms pass first. */
	public static boolean waitFor(Callable<Boolean> condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		long last = System.currentTimeMillis();
		while (true) {
			// the phone's clock follows real time, so what the app posts for later runs on time
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
			last = now;
			bringUpStarted();
			closeFinished();
			if (condition.call()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(10);
		}
	}

	/** Brings up what the app started: its own activities and services, as Android would. */
	private static void bringUpStarted() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			Service service = services.get(name);
			if (service == null) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
				services.put(name, service);
			}
			service.onStartCommand(intent, 0, services.size());
		}
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			startedActivities.add(intent);
			if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				ActivityController<? extends Activity> below = controllerOf(front());
				if (below != null && resumed.remove(below.get())) {
					below.pause();
				}
				ActivityController<? extends Activity> started = Robolectric.buildActivity(cls, intent).setup();
				activities.add(started);
				resumed.add(started.get());
				if (below != null) {
					below.stop();
					starters.put(started.get(), below.get());
				}
			}
		}
	}

	/** A screen that finished closes; the one that started it gets its result and comes back. */
	private static void closeFinished() {
		for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(activities)) {
			Activity done = c.get();
			if (!done.isFinishing() || done.isDestroyed()) {
				continue;
			}
			if (resumed.remove(done)) {
				c.pause().stop();
			}
			c.destroy();
			Activity starter = starters.remove(done);
			if (starter != null && !starter.isFinishing()) {
				try {
					shadowOf(starter).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
				} catch (RuntimeException notStartedForResult) {
				}
				if (starter == front() && resumed.add(starter)) {
					controllerOf(starter).resume();
				}
			}
		}
	}

	public static ActivityController<? extends Activity> controllerOf(Activity activity) {
		for (ActivityController<? extends Activity> c : activities) {
			if (c.get() == activity) {
				return c;
			}
		}
		return null;
	}

	/** The file a MediaPlayer was handed (Robolectric keeps it in a private field). */
	private static String path(DataSource source) {
		try {
			java.lang.reflect.Field field = DataSource.class.getDeclaredField("dataSource");
			field.setAccessible(true);
			return (String) field.get(source);
		} catch (Exception e) {
			return "";
		}
	}

	/** Play length of a WAV or MP3 file, read from its header as the phone's decoder would. */
	static int lengthMs(String path) {
		try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
			byte[] head = new byte[44];
			f.readFully(head);
			if (head[0] == 'R' && head[1] == 'I') {
				int byteRate = (head[28] & 0xff) | (head[29] & 0xff) << 8 | (head[30] & 0xff) << 16 | (head[31] & 0xff) << 24;
				return (int) ((f.length() - 44) * 1000 / byteRate);
			}
			long start = 0;
			if (head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
				start = 10 + ((head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14 | (head[8] & 0x7f) << 7 | (head[9] & 0x7f));
			}
			f.seek(start);
			int b2 = 0;
			for (int b; (b = f.read()) >= 0;) {
				if (b == 0xff && (b2 = f.read()) >= 0xe0) {
					break;
				}
			}
			int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
			int kbpsLow = (b2 & 0x08) == 0 ? 1 : 0;
			int index = (f.read() >> 4) & 0x0f;
			int rate = kbpsLow == 1 ? new int[] {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}[index] : kbps[index];
			return (int) ((f.length() - start) * 8 / Math.max(rate, 1));
		} catch (Exception e) {
			return 1000;
		}
	}

	/** Every text shown in the view tree, one per line. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
