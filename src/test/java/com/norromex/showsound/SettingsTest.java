/*
 * Tests the settings screen: sending feedback, opening a market page to rate the app, checking for
 * a new version, and the version row. Each test opens the home screen and navigates by tapping
 * text. It then checks what the server received, the latest toast, the dialogs shown, the intents
 * started and the notifications posted. The update test holds the `server` lock to pause the
 * download midway, and `versionChecked` takes the same lock while it reads the requests.
 */
package com.norromex.showsound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norromex.showsound.mysound.model.Const;
import com.norromex.start.AppHost;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends UiTestBase {
	/**
	 * Path of the version data the app fetches; versionChecked looks for it among the logged
	 * requests.
	 */
	private static final String VERSION = "/GifShowsound/update/version_android.json";

	private void openSettings() throws Exception {
		launchHome();
		tap("设置");
		assertTrue(front() instanceof Settings);
	}

	private boolean versionChecked() {
		synchronized (server) {
			for (String r : server.requests) {
				if (r.contains(VERSION)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Only the latest toast counts, so a message shown earlier and then replaced no longer
	 * matches.
	 */
	private static boolean toastSays(String text) {
		return text.equals(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void feedbackSendsTextAndContactAndRefusesEmptyText() throws Exception {
		openSettings();
		tap("意见反馈");
		assertTrue(front() instanceof Feedback);

		tap("发送");
		assertTrue(toastSays("请先写下你的意见"));
		// Waits long enough that a wrongly sent empty message would have reached the server.
		AppHost.settle(300);
		assertTrue(server.feedback.isEmpty());

		((EditText) front().findViewById(R.id.editText1)).setText("  声音太小了 ");
		((EditText) front().findViewById(R.id.editText2)).setText("qq 12345");
		// The screen is kept before sending because front() changes once the screen finishes.
		final Feedback screen = (Feedback) front();
		tap("发送");
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		}));
		assertTrue(toastSays("发送成功，谢谢！"));
		assertEquals(1, server.feedback.size());
		// The content comes back without its leading and trailing spaces, while the contact is
		// stored as typed.
		assertEquals("声音太小了", server.feedback.get(0).get("content"));
		assertEquals("qq 12345", server.feedback.get(0).get("contact"));
	}

	@Test
	public void rateOpensMarketLinkOrToastsWithoutMarket() throws Exception {
		openSettings();
		// With activity checking on, starting an intent that nothing resolves throws, which drives
		// the app into its no-market toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		int started = AppHost.startedActivities.size();
		tap("给我们评分");
		assertTrue(toastSays("没有找到应用市场"));
		assertEquals(started, AppHost.startedActivities.size());

		// The resolve info is registered for exactly this action and URI, fragment included, so
		// only the app's own rate link finds the market.
		Uri market = Uri.parse("market://details?id=com.norromex.showsound#rate");
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.market.example";
		info.activityInfo.name = "com.market.example.Details";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, market), info);
		tap("给我们评分");
		Intent last = AppHost.startedActivities.get(AppHost.startedActivities.size() - 1);
		assertEquals(Intent.ACTION_VIEW, last.getAction());
		assertEquals(market, last.getData());
	}

	@Test
	public void newerVersionOfferedAtStartAndInSettingsThenDownloadedAndInstalled() throws Exception {
		byte[] apk = new byte[300000];
		apk[0] = 'P';
		apk[1] = 'K';
		apk[apk.length - 1] = 7;
		server.files.put("/apk/showsound.apk", apk); // the data file's url; its versionCode 2 > the manifest's 1
		launchHome();
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		}));
		final AlertDialog atStart = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(atStart.isShowing());
		// The start dialog's title is the served versionName; its negative button dismisses the
		// offer.
		assertEquals("2.0", shadowOf(atStart).getTitle().toString());
		atStart.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		tap("设置");
		tap("检查更新");
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// The dialog must be new: atStart stays the latest dialog until the manual check
				// shows another one.
				return d != atStart && d.isShowing() && "新版本：更多语音表情".equals(shadowOf(d).getMessage().toString());
			}
		}));
		final int started = AppHost.startedActivities.size();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		synchronized (server) { // holds the download's answer: the notification shows 0%
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppHost.settle(100);
			// While the download is paused, the single notification is ongoing and shows 0%.
			Notification n = shadowOf(nm).getAllNotifications().get(0);
			assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
			// The content view is applied to real views so that its text and progress can be read.
			View v = n.contentView.apply(RuntimeEnvironment.getApplication(), null);
			assertEquals("ShowSound 0%", ((TextView) v.findViewById(R.id.update_notification_progresstext)).getText().toString());
			assertEquals(0, ((ProgressBar) v.findViewById(R.id.update_notification_progressbar)).getProgress());
		}
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppHost.startedActivities.size() > started;
			}
		}));
		// The first intent started after the click is the install request.
		Intent install = AppHost.startedActivities.get(started);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Const.mAppPath + "showsound.apk", install.getData().getPath());
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		List<Notification> all = shadowOf(nm).getAllNotifications();
		// The same notification is updated rather than a second one posted: it is no longer
		// ongoing and its progress block is hidden.
		assertEquals(1, all.size());
		assertEquals(0, all.get(0).flags & Notification.FLAG_ONGOING_EVENT);
		View v = all.get(0).contentView.apply(RuntimeEnvironment.getApplication(), null);
		assertEquals("ShowSound 下载完成", ((TextView) v.findViewById(R.id.update_notification_progresstext)).getText().toString());
		assertEquals(View.GONE, v.findViewById(R.id.update_notification_progressblock).getVisibility());
	}

	@Test
	public void sameVersionSilentAtStartAndNewestInSettings() throws Exception {
		// A versionCode equal to the manifest's, so no update should be offered.
		server.files.put(VERSION, "{\"versionCode\": 1, \"versionName\": \"1.0\", \"url\": \"http://resources.example/apk/showsound.apk\"}"
				.getBytes("UTF-8"));
		openSettings();
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return versionChecked();
			}
		}));
		// Gives a dialog or toast time to appear after the start check; neither may appear, so the
		// start check stays silent.
		AppHost.settle(300);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(toastSays("已经是最新版本"));

		// A manual check with no newer version answers with a toast and no dialog.
		tap("检查更新");
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return toastSays("已经是最新版本");
			}
		}));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void versionRowShowsAppNameAndManifestVersionName() throws Exception {
		openSettings();
		// The row joins the app name with the manifest's versionName.
		assertNotNull(findText(root(), "ShowSound 1.0"));
	}
}
