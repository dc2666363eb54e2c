/*
 * Drives the home screen through its tabs, sound rows, share buttons, banner and rating dialog,
 * and through the two ways it can be started. Each test launches the app, taps views, lets the
 * looper settle, and then reads what was shown, started or sent. Shares are read from the latest
 * started intent addressed to the com.tencent.mm package. A restart finishes every activity and
 * begins a new process, so anything the next start shows must come from saved state. The private
 * helpers at the end build the launch intents, find the rating dialog and install the
 * com.tencent.mm package that the tests depend on.
 */
package com.norromex.showsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.norromex.showsound.control.RemoteManager;
import com.norromex.showsound.mysound.model.Const;
import com.norromex.showsound.umeng.xp.UmengAdFragment;
import com.norromex.showsound.utility.NotificationCenter;
import com.norromex.showsound.youmi.YoumiAdWallFragment;
import com.norromex.start.AppHost;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeViewActivityTest extends UiTestBase {
	/**
	 * Server path of the remote config that the app-wall test rewrites. Of its six numbers, only
	 * the last changes between runs, and the ad-wall channel read back follows it (0, then 2).
	 */
	private static final String CONFIG = "/GifShowsound/online/config_android.txt";

	@Test
	public void tabsListInOrderShowSoundsAndTheChosenTabReturnsAtNextStart() throws Exception {
		launchHome();
		// The whole screen's texts in view order: the tab names in this exact order, followed by
		// the first row of the tab shown at launch.
		assertTrue(AppHost.texts(root()), AppHost.texts(root()).contains("最近\n我的语音\n搞笑\n动物\n日常\n更多声音\n精彩推荐\n小狗叫\n1\"\n"));
		tap("日常");
		assertNotNull(((ImageView) row("铃声").findViewById(R.id.sounds_btn_img_id)).getDrawable());
		assertTrue(AppHost.texts(row("铃声")).startsWith("铃声\n1\""));

		// After a restart the 日常 tab is chosen again, so its sound 你好 is on screen and 小狗叫 from
		// the launch tab is not.
		restart();
		assertNotNull(findText(root(), "你好"));
		assertNull(findText(root(), "小狗叫"));
	}

	@Test
	public void tappingAPictureTogglesItsSoundAndAnotherSwitches() throws Exception {
		launchHome();
		tap("动物");
		// The same view is clicked three times: the first click starts the sound, the second stops
		// it, and the third starts it again before another row takes over.
		View dog = row("小狗叫").findViewById(R.id.sounds_btn_img_id);
		dog.performClick();
		assertTrue(playing("小狗叫"));
		assertEquals(View.VISIBLE, row("小狗叫").findViewById(R.id.sounds_cell_progressview_background).getVisibility());
		dog.performClick();
		assertFalse(playing("小狗叫"));

		dog.performClick();
		// Clicking another row's picture stops the first sound, so 小狗叫 is no longer marked as
		// playing.
		row("小猫叫").findViewById(R.id.sounds_btn_img_id).performClick();
		assertFalse(playing("小狗叫"));
		assertTrue(playing("小猫叫"));
		// Both rows play through the same temporary path, so the last played file is that path
		// whatever sound is chosen.
		assertEquals(Const.mAppPath + "soundtmp/tmp", AppHost.mediaFiles.get(AppHost.mediaFiles.size() - 1));
	}

	@Test
	public void weixinButtonsSendTheSoundToAFriendOrMomentsOnlyWhenWeixinIsInstalled() throws Exception {
		launchHome();
		tap("动物");
		row("小猫叫").findViewById(R.id.sound_btn_share_weixin).performClick();
		// Without com.tencent.mm installed, the share button starts nothing addressed to that
		// package.
		AppHost.settle(100);
		assertNull(sentToWeixin());

		installWeixin();
		row("小猫叫").findViewById(R.id.sound_btn_share_weixin).performClick();
		AppHost.settle(100);
		Bundle sent = sentToWeixin();
		assertEquals("语音表情", sent.getString("_wxobject_title"));
		assertEquals("小猫叫", sent.getString("_wxobject_description"));
		// The thumbnail sent must fit in 32 KiB.
		assertTrue(sent.getByteArray("_wxobject_thumbdata").length <= 32 * 1024);
		assertEquals("http://resource-cdn.example/GifShowsound/resource/animal/cat.mp3", sent.getString("_wxmusicobject_musicDataUrl"));
		// Scene 0 comes from the share_weixin button; the share_circle button below sends scene 1.
		assertEquals(0, sent.getInt("_wxapi_sendmessagetowx_req_scene"));

		row("小狗叫").findViewById(R.id.sound_btn_share_circle).performClick();
		AppHost.settle(100);
		assertEquals("小狗叫", sentToWeixin().getString("_wxobject_description"));
		assertEquals(1, sentToWeixin().getInt("_wxapi_sendmessagetowx_req_scene"));

		tap("最近");
		// The 最近 tab lists the shared sounds with the last one shared, 小狗叫, ahead of 小猫叫.
		assertTrue(AppHost.texts(root()).contains("小狗叫\n1\"\n朋友圈\n微信\n小猫叫"));
	}

	@Test
	public void startedByWeixinASentSoundAnswersItsRequestAndCloses() throws Exception {
		installWeixin();
		// The launch intent carries transaction req-7, which the reply must echo back.
		final Activity home = AppHost.start(fromWeixin("req-7"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return findText(root(), "小狗叫") != null;
			}
		});
		// In this start mode the settings button is hidden, a back button shows instead, and a
		// rating request opens no dialog.
		assertEquals(View.INVISIBLE, home.findViewById(R.id.btn_setting).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.btn_back).getVisibility());
		askForRating();
		assertNull(ratingDialog());

		row("小狗叫").findViewById(R.id.sound_btn_share_weixin).performClick();
		AppHost.settle(100);
		// Sharing answers the request with the same transaction and finishes the home activity.
		assertEquals("req-7", sentToWeixin().getString("_wxapi_baseresp_transaction"));
		assertEquals("小狗叫", sentToWeixin().getString("_wxobject_description"));
		assertTrue(home.isFinishing());
	}

	@Test
	public void startedByWeixinMomentsPostsToMomentsAlsoWithTheActivityText() throws Exception {
		installWeixin();
		launchHome();
		// The first launch saves the activity config, and this restart through the Weixin intent
		// reads it back.
		restart(fromWeixin("req-8"));
		tap("搞笑");
		// The hot category's picture has to be on disk before its share button is used.
		assertTrue(waitFor(() -> new File(Const.mHotsoundsResourcePathString + "funny/laugh.jpg").exists()));
		row("大笑").findViewById(R.id.sound_btn_share_circle).performClick();
		AppHost.settle(100);
		// The description is the activity text rather than the sound name. The share still goes to
		// scene 1, no transaction is echoed, and the activity stays open.
		assertEquals("搞笑活动", sentToWeixin().getString("_wxobject_description"));
		assertEquals(1, sentToWeixin().getInt("_wxapi_sendmessagetowx_req_scene"));
		assertNull(sentToWeixin().getString("_wxapi_baseresp_transaction"));
		assertFalse(front().isFinishing());
	}

	@Test
	public void activityBannerLeadsTheCategoryOpensTheWebViewAndCloses() throws Exception {
		launchHome();
		// The banner needs a second start, because the activity config is read from what the first
		// start saved.
		restart();
		tap("搞笑");
		// With the banner shown, the list's first child is the banner, and it carries a close
		// button.
		View banner = list().getChildAt(0);
		assertNotNull(banner.findViewById(R.id.close_btn));
		banner.performClick();
		AppHost.settle(100);
		assertTrue(front() instanceof WebViewActivity);
		assertEquals("http://config-cdn.example/GifShowsound/activity/index.html",
				shadowOf((WebView) front().findViewById(R.id.webview)).getLastLoadedUrl());

		// Tapping record while not logged in gives the login toast.
		tap("录音");
		assertEquals("请先登陆", ShadowToast.getTextOfLatestToast());
		tap("返回");
		// Closing the banner removes it, so the first child becomes the first sound row, 大笑.
		tap("关闭");
		assertNull(list().getChildAt(0).findViewById(R.id.close_btn));
		assertEquals("大笑", AppHost.texts(list().getChildAt(0)).split("\n")[0]);
	}

	@Test
	public void activityConfigCanOpenTheBrowserAndReplacesTheSentName() throws Exception {
		// Takes the served activity config from the server's data directory and serves a copy with
		// activity_switch_webview changed from 1 to 0.
		String config = new String(java.nio.file.Files.readAllBytes(new File(server.dataDir, "GifShowsound/activity/config_android.json").toPath()), "UTF-8");
		server.files.put("/GifShowsound/activity/config_android.json", config.replace("\"activity_switch_webview\": \"1\"", "\"activity_switch_webview\": \"0\"").getBytes("UTF-8"));
		installWeixin();
		launchHome();
		restart();
		tap("搞笑");
		list().getChildAt(0).performClick();
		AppHost.settle(100);
		// With the switch at 0, the banner starts an ACTION_VIEW intent for the same page instead
		// of WebViewActivity.
		Intent browser = AppHost.startedActivities.get(AppHost.startedActivities.size() - 1);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://config-cdn.example/GifShowsound/activity/index.html", browser.getDataString());

		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return new File(Const.mHotsoundsResourcePathString + "funny/laugh.jpg").exists();
			}
		});
		row("大笑").findViewById(R.id.sound_btn_share_weixin).performClick();
		AppHost.settle(100);
		assertEquals("搞笑活动", sentToWeixin().getString("_wxobject_description"));
	}

	@Test
	public void appWallTabFollowsTheChannelOfTheRemoteConfig() throws Exception {
		server.files.put(CONFIG, "1 0 0 1 1 0".getBytes());
		launchHome();
		tap("精彩推荐");
		assertTrue(content() instanceof UmengAdFragment);
		// The channel may settle after the fragment is chosen, so it is polled rather than read
		// once.
		waitForChannel(0);

		server.files.put(CONFIG, "1 0 0 1 1 2".getBytes());
		restart();
		tap("精彩推荐");
		assertTrue(content() instanceof YoumiAdWallFragment);
		waitForChannel(2);

		// On the start after channel 2 was seen, the tab strip has 更多声音 and no 精彩推荐 tab.
		restart();
		assertNotNull(findText(root(), "更多声音"));
		assertNull(findText(root(), "精彩推荐"));
	}

	@Test
	public void updateUiWithShowCommentAsksForARatingInTheMarketOrSaysThereIsNone() throws Exception {
		launchHome();
		askForRating();
		Button go = ratingDialog().getButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("现在就去", go.getText().toString());
		go.performClick();
		AppHost.settle(100);
		// The positive button opens the market page of the app's own package.
		assertEquals("market://details?id=com.norromex.showsound", AppHost.startedActivities.get(AppHost.startedActivities.size() - 1).getDataString());

		// From here Robolectric throws on a start whose intent resolves to no activity, so the
		// market intent fails and the app shows a toast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		askForRating();
		ratingDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle(100);
		assertEquals("没有找到应用市场", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Posts update_ui with show_comment set to 1 on the default notification center, which is how
	 * the tests make the home screen ask for a rating.
	 */
	private static void askForRating() {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("show_comment", 1);
		NotificationCenter.defaultCenter().postNotification("update_ui", data);
	}

	/** The rating dialog on screen, or null (the start's update offer may be showing too). */
	private static AlertDialog ratingDialog() {
		// Matches on the message, because several alert dialogs may have been shown and some may
		// already be closed.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof AlertDialog && "〜万千表情都是情，给个好评行不行〜".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	/** The app's next start in a new process: the screens close and the saved activity config is read anew. */
	private static void restart() throws Exception {
		restart(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.norromex.showsound"));
	}

	private static void restart(Intent intent) throws Exception {
		// Finishing every controller's activity, settling, and then starting a new process makes
		// the next start read saved state rather than objects held in memory.
		for (ActivityController<? extends Activity> c : AppHost.activities) {
			c.get().finish();
		}
		AppHost.settle(100);
		newProcess();
		AppHost.start(intent);
		pass(300);
	}

	private static boolean playing(String name) {
		// A playing row hides its play icon, so INVISIBLE means playing.
		return row(name).findViewById(R.id.sounds_btn_play_id).getVisibility() == View.INVISIBLE;
	}

	private static ListView list() {
		return (ListView) root().findViewById(R.id.sounds_listview);
	}

	private static Object content() {
		// The fragment in content_fragment of the front activity; its type tells which ad wall was
		// chosen.
		return ((FragmentActivity) front()).getSupportFragmentManager().findFragmentById(R.id.content_fragment);
	}

	private static void waitForChannel(final int channel) throws Exception {
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Polls the shared RemoteManager until its channel equals the expected one. If it
				// never does, waitFor's false result fails the assertion.
				return RemoteManager.sharedManager().adWallChannel() == channel;
			}
		}));
	}

	/** The launcher intent as WeChat sends it when it asks for a sound. */
	private static Intent fromWeixin(String transaction) {
		// Starts from the normal launcher intent so the same activity opens, then adds the
		// fromWeixin flag and the transaction that the reply must echo.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.norromex.showsound");
		intent.putExtra("fromWeixin", true);
		intent.putExtra("_wxapi_basereq_transaction", transaction);
		return intent;
	}

	private static void installWeixin() {
		// Registers a bare com.tencent.mm package with the shadow package manager, which is enough
		// for the app's installed check to find it.
		PackageInfo weixin = new PackageInfo();
		weixin.packageName = "com.tencent.mm";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weixin);
	}

	/** The extras of the last message handed to WeChat, or null. */
	private static Bundle sentToWeixin() {
		// Scans from the newest started intent backwards, so the first match is the latest message
		// to that package.
		for (int i = AppHost.startedActivities.size() - 1; i >= 0; i--) {
			if ("com.tencent.mm".equals(AppHost.startedActivities.get(i).getPackage())) {
				return AppHost.startedActivities.get(i).getExtras();
			}
		}
		return null;
	}
}
