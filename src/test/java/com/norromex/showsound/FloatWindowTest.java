/*
 * Checks the floating-window path: a boot broadcast starts FloatWindowService and adds one window
 * over other apps. Tapping that window opens HomeViewFloat, which hides settings, shows back and
 * finishes on the kill broadcast. Install notices name a sibling app and show a dialog with that
 * app's background. The dialog's install button starts UpdateService, whose download from the test
 * server must end in an installer intent for the saved APK.
 */
package com.norromex.showsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.norromex.floatwindow.FloatWindowManager;
import com.norromex.floatwindow.FloatWindowService;
import com.norromex.showsound.update.UpdateService;
import com.norromex.start.AppHost;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class FloatWindowTest extends UiTestBase {
	/** The phone boots: BOOT_COMPLETED goes to the manifest's receiver. Returns the windows added over other apps. */
	private static List<View> boot() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppHost.settle(100);
		// Read from Robolectric's shadow of the application's window manager, which lists the
		// views added to it.
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	/** Boots, taps the float window and waits for the float home screen's refresh. */
	private static Activity openFloatHome() throws Exception {
		// Taps the first window the boot added.
		boot().get(0).performClick();
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The float home counts as ready once its "搞笑" category text is showing.
				return front() instanceof HomeViewFloat && findText(root(), "搞笑") != null;
			}
		}));
		AppHost.settle(300);
		return front();
	}

	private static void notice(String appName) throws Exception {
		Intent intent = new Intent(FloatWindowManager.BROADCAST_SHOW_WINDOW_INSTALL);
		// The app_name extra picks which sibling the dialog offers, as xuan and unknown show
		// below.
		intent.putExtra("app_name", appName);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		AppHost.settle(100);
	}

	private static int background(Dialog dialog) {
		// The drawable resource the dialog's background was created from, which tells which
		// sibling the dialog offers.
		return shadowOf(dialog.findViewById(R.id.container).getBackground()).getCreatedFromResId();
	}

	@Test
	public void bootShowsFloatWindowWhoseTapOpensFloatHomeAndBackClosesIt() throws Exception {
		List<View> windows = boot();
		assertNotNull(AppHost.services.get(FloatWindowService.class.getName()));
		assertEquals(1, windows.size());
		// The one window shows the app icon.
		assertEquals(R.drawable.icon, shadowOf(((ImageView) windows.get(0)).getDrawable()).getCreatedFromResId());

		windows.get(0).performClick();
		AppHost.settle(100);
		Activity floatHome = front();
		assertTrue(String.valueOf(floatHome), floatHome instanceof HomeViewFloat);
		tap("返回");
		// Back on the float home finishes it.
		assertTrue(floatHome.isFinishing());
	}

	@Test
	public void floatHomeHidesSettingsShowsBackAndKillBroadcastFinishesIt() throws Exception {
		Activity home = openFloatHome();
		String texts = AppHost.texts(root());
		assertTrue(texts, texts.contains("动物") && texts.contains("日常") && texts.contains("返回"));
		assertEquals(View.GONE, home.findViewById(R.id.btn_setting).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.btn_back).getVisibility());
		// Left and come back to, it stays.
		AppHost.activities.get(AppHost.activities.size() - 1).pause().stop().restart().start().resume();
		AppHost.settle(100);
		assertFalse(home.isFinishing());

		// A sibling app's float home coming up sends this app's kill action.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(FloatWindowManager.BROADCAST_KILL_WINDOW_SOUND));
		AppHost.settle(100);
		assertTrue(home.isFinishing());
	}

	@Test
	public void installNoticeShowsSiblingDialogAndInstallDownloadsIt() throws Exception {
		openFloatHome();
		// Its first showing offers the first sibling not installed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(R.drawable.install_bg_show, background(dialog));
		dialog.findViewById(R.id.btn_cancel).performClick();
		assertFalse(dialog.isShowing());

		notice("xuan");
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(R.drawable.install_bg_xuan, background(dialog));
		dialog.findViewById(R.id.btn_install).performClick();
		assertFalse(dialog.isShowing());
		// The intent that UpdateService was started with.
		Intent update = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
		assertEquals("炫字表情", update.getStringExtra("appName"));
		assertEquals("com.norromex.showsound", update.getStringExtra("packageName"));
		// This URL's last segment, xuan.apk, is the file name UpdateService saves under, which the
		// wait below checks.
		assertEquals("http://resources.example/apk/xuan.apk", update.getStringExtra("url"));
		// The download answers and goes to the installer.
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Intent last = AppHost.startedActivities.isEmpty() ? null : AppHost.startedActivities.get(AppHost.startedActivities.size() - 1);
				// Matches UpdateService's ACTION_VIEW install intent for the downloaded file.
				return last != null && Intent.ACTION_VIEW.equals(last.getAction()) && last.getData().getPath().endsWith("/xuan.apk");
			}
		}));
		// The server must have served the APK that the dialog named.
		assertTrue(server.requests.toString(), server.requests.contains("GET /apk/xuan.apk"));

		notice("unknown");
		// An unknown app name shows no new dialog, so the latest dialog is still the xuan one.
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}
}
