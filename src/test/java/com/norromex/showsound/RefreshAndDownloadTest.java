/*
 * Tests the app's background refresh at start and the download of sounds on demand. Each test
 * seeds the `server` object's files or counts, or writes files on the device, then launches the
 * app. It polls with `waitFor` until a background effect shows up, then compares stored files byte
 * for byte with their copies under `DATA`. The screens are reached by tapping visible text.
 */
package com.norromex.showsound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;

import com.norromex.showsound.mysound.model.Const;
import com.norromex.start.AppHost;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The start's background refresh against the server stand-in, and download-and-play of sounds not on the device. */
public class RefreshAndDownloadTest extends UiTestBase {
	/**
	 * Relative to the working directory; a served path maps onto it, so a request for
	 * /HotResource/hotsounds/index.json is checked against DATA/HotResource/hotsounds/index.json.
	 */
	static final File DATA = new File("stubs/server/data");

	/** Android destroys the download service once it stopped itself, and may start it again with no intent: no thread stays behind, nothing crashes. */
	@Test
	public void destroyedDownloadServiceLeavesNoThreadBehind() throws Exception {
		// Snapshot taken before launch so that worker threads left over from earlier tests do not
		// count against this one.
		final java.util.Set<Thread> before = workers();
		launchHome();
		final String name = com.norromex.download.DownloadService.class.getName();
		// Waiting until the service has stopped itself means onDestroy below runs after its work
		// is done, as the system would do it.
		assertTrue(waitFor(() -> org.robolectric.Shadows.shadowOf(AppHost.services.get(name)).isStoppedBySelf()));
		// Removing the instance and calling onDestroy by hand plays the part of the system
		// destroying the service.
		AppHost.services.remove(name).onDestroy();
		android.app.Service other = org.robolectric.Robolectric.buildService(com.norromex.showsound.download.DownloadService.class).create().get();
		// A null intent is the restart case; START_NOT_STICKY asks the system not to restart the
		// service again.
		assertEquals(android.app.Service.START_NOT_STICKY, other.onStartCommand(null, 0, 1));
		other.onDestroy();
		// Passes once every matching thread alive now already existed before launch, so any thread
		// either service started has ended.
		assertTrue(waitFor(() -> before.containsAll(workers())));
	}

	/**
	 * Builds a fresh set of the live threads named "ServiceStartArguments", taken from
	 * Thread.getAllStackTraces.
	 */
	static java.util.Set<Thread> workers() {
		java.util.Set<Thread> alive = new java.util.HashSet<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("ServiceStartArguments")) {
				alive.add(t);
			}
		}
		return alive;
	}

	@Test
	public void startStoresRemoteFlagsAndWallChannel() throws Exception {
		// The six fields map in order to showHeart, showBanner1, showBanner2, smartupdate,
		// umengapps and kWallChannel, so "1 1 0 0 1 0" gives true true false false true 0.
		server.files.put("/GifShowsound/online/config_android.txt", "1 1 0 0 1 0\n".getBytes());
		launchHome();
		final SharedPreferences p = AppDelegate.getSharedPreferences();
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return p.contains("kWallChannel");
			}
		}));
		// Each default is the opposite of the expected value, for example showBanner2 defaults to
		// true but must read false, so a key that was never written fails the comparison.
		assertEquals("showHeart showBanner1 showBanner2 smartupdate umengapps kWallChannel", "true true false false true 0",
				p.getBoolean("showHeart", false) + " " + p.getBoolean("showBanner1", false) + " " + p.getBoolean("showBanner2", true)
						+ " " + p.getBoolean("smartupdate", true) + " " + p.getBoolean("umengapps", false) + " " + p.getInt("kWallChannel", 1));

		// the next start reads a config with Windows line ends and a doubled space
		server.files.put("/GifShowsound/online/config_android.txt", "0 0 1  1 0 1\r\n".getBytes());
		// Finishing, settling and starting a new process make the next launch run the start
		// refresh again.
		front().finish();
		AppHost.settle(100);
		newProcess();
		launchHome();
		// The stored 0 only turns into 1 once the second config is parsed, so "0 0 1  1 0 1" must
		// yield false false true true false and 1 despite the doubled space and the trailing \r.
		assertTrue(waitFor(() -> AppDelegate.getSharedPreferences().getInt("kWallChannel", 0) == 1));
		assertEquals("false false true true false", p.getBoolean("showHeart", true) + " " + p.getBoolean("showBanner1", true) + " "
				+ p.getBoolean("showBanner2", false) + " " + p.getBoolean("smartupdate", false) + " " + p.getBoolean("umengapps", true));
	}

	@Test
	public void startDownloadsActivityConfig() throws Exception {
		launchHome();
		final File config = new File(Const.mAppPath + "activity/config.json");
		final byte[] served = read(new File(DATA, "GifShowsound/activity/config_android.json"));
		// The isFile check comes first because read throws on a missing file while the download is
		// still running.
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return config.isFile() && java.util.Arrays.equals(served, read(config));
			}
		}));
	}

	@Test
	public void withoutHotIndexStartFetchesItAndTabsShowHotCategories() throws Exception {
		// the online index is current, so only the hot fetch refreshes the tabs
		copy("GifShowsound/resource/soundOnlineIndex.json", Const.mOnlineResourcePathString);
		launchHome();
		// The list of visible texts serves as the failure message.
		assertTrue(AppHost.texts(root()), findText(root(), "搞笑") != null);
		assertTrue(server.requests.contains("GET /HotResource/hotsounds/index.json"));
		assertArrayEquals(read(new File(DATA, "HotResource/hotsounds/index.json")), read(new File(Const.mHotsoundsPath)));
	}

	@Test
	public void withHotIndexDownloadServiceRefreshesItAndTheTabs() throws Exception {
		// The old index names a category the server does not serve, so its name must disappear
		// once the tabs are rebuilt.
		writeOldHotIndex();
		AppHost.launch();
		assertTrue(AppHost.texts(root()), waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return findText(root(), "搞笑") != null;
			}
		}));
		// The old category is gone, so the tabs were replaced from the fresh index, not merged
		// with it.
		assertNull(findText(root(), "旧的"));
		assertArrayEquals(read(new File(DATA, "HotResource/hotsounds/index.json")), read(new File(Const.mHotsoundsPath)));
	}

	@Test
	public void newOnlineIndexMarksMoreSoundsNewUntilSeenAndUnchangedOneDoesNot() throws Exception {
		launchHome();
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return newTip().getVisibility() == View.VISIBLE;
			}
		}));
		// The tip appears once the served online index has been stored in full.
		assertArrayEquals(read(new File(DATA, "GifShowsound/resource/soundOnlineIndex.json")), read(new File(Const.mOnlineResourcePathString)));

		// Opening the row marks it as seen; the relaunch and settle then give the refresh time to
		// run against an index that has not changed.
		tap("更多声音");
		launchHome();
		AppHost.settle(1000);
		assertEquals(View.GONE, newTip().getVisibility());
	}

	@Test
	public void moreSoundsShowServerDownloadCounts() throws Exception {
		// The count for the key "music" must show on the row for that category as "下载量: 99".
		server.counts.put("music", 99);
		launchHome();
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The counts file has to exist before the list opens, so that its rows can read
				// it.
				return new File(Const.mCateDownloadTimesPath).isFile();
			}
		}));
		tap("更多声音");
		assertTrue(AppHost.texts(root()), waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return findText(row("音乐"), "下载量: 99") != null;
			}
		}));
	}

	@Test
	public void tapHotSoundNotOnDeviceDownloadsStoresEncodedAndPlays() throws Exception {
		launchHome();
		tap("搞笑");
		final int played = AppHost.mediaFiles.size();
		row("大笑").findViewById(R.id.sounds_btn_img_id).performClick();
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppHost.mediaFiles.size() > played;
			}
		}));
		byte[] mp3 = read(new File(DATA, "HotResource/hotsounds/funny/laugh.mp3"));
		File stored = new File(Const.mHotsoundsResourcePathString + "funny/laugh.mp3");
		// The stored copy must differ from the served mp3, yet decrypting it with the app's
		// decoder and key must give back the exact bytes.
		assertFalse(java.util.Arrays.equals(mp3, read(stored)));
		File decoded = new File(Const.mAppPath + "decoded");
		Util.decrypt(AppDelegate.mNativeDecoder, stored.getPath(), decoded.getPath(), AppDelegate.mEncKey);
		assertArrayEquals(mp3, read(decoded));
		assertArrayEquals(mp3, read(new File(AppHost.mediaFiles.get(played))));
		assertNull(findText(root(), "加载中。。。"));
	}

	@Test
	public void failedDownloadEndsLoadingWithFailureToast() throws Exception {
		// The test expects the request for this path to fail once the entry is null.
		server.files.put("/HotResource/hotsounds/funny/boing.mp3", null);
		launchHome();
		tap("搞笑");
		row("弹簧").findViewById(R.id.sounds_btn_img_id).performClick();
		// Runs pending UI work so the loading text is shown before the failure comes back.
		AppHost.settle(0);
		assertTrue(findText(root(), "加载中。。。") != null);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "获取失败，请检查网络！".equals(ShadowToast.getTextOfLatestToast());
			}
		}));
		// Gives the UI time to remove the loading text after the toast.
		AppHost.settle(100);
		assertNull(findText(root(), "加载中。。。"));
		// A failed download leaves no partial file behind.
		assertFalse(new File(Const.mHotsoundsResourcePathString + "funny/boing.mp3").exists());
	}

	private View newTip() {
		return row("更多声音").findViewById(R.id.home_tab_new_tips);
	}

	private static void writeOldHotIndex() throws Exception {
		new File(Const.mHotsoundsPath).getParentFile().mkdirs();
		Files.write(new File(Const.mHotsoundsPath).toPath(), ("{\"ModifyDate\": \"2000-01-01\", \"data\": [{\"typePath\": \"old\", \"typeName\": \"旧的\", "
				+ "\"typeURL\": \"http://resources.example/HotResource/hotsounds/old/\", \"typeArray\": []}]}").getBytes("UTF-8"));
	}

	private static void copy(String served, String to) throws Exception {
		new File(to).getParentFile().mkdirs();
		Files.write(new File(to).toPath(), read(new File(DATA, served)));
	}

	private static byte[] read(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}
}
