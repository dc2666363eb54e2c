/*
 * Drives the account screens through UiTestBase against a StubServer, checking both what the
 * screens show and what the server recorded in its accounts, sessions, requests and feeds. Logging
 * in starts from the settings row "未绑定" and counts as done once the server's name NAME appears.
 * seedAccount registers that user beforehand with a feed list, so the timeline tests have data.
 * The tests cover a first login, every failing login answer, a late timeline, the timeline kept
 * for the next start, long-press deletion and unbinding.
 */
package com.norromex.showsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.norromex.showsound.mysound.model.Const;
import com.norromex.showsound.mysound.model.UserAccount;
import com.norromex.start.AppHost;
import com.norromex.stubserver.StubServer;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends UiTestBase {
	/** The server's name for the Weibo stand-in's user (uid 1000001). */
	private static final String NAME = "用户1000001";

	private void bindInSettings() throws Exception {
		tap("设置");
		tap("未绑定");
		assertTrue(waitForName());
	}

	private static boolean waitForName() throws Exception {
		return waitFor(() -> findText(root(), NAME) != null);
	}

	/** The Weibo stand-in's user, already known to the server: four feeds, of which the deleted one and the one without fid are not listed. */
	private StubServer.Account seedAccount() {
		StubServer.Account a = new StubServer.Account();
		// The uid differs from the login username, so the checks can tell the server's id from the
		// provider's user.
		a.uid = "777";
		a.provider = "sina";
		a.username = "1000001";
		a.name = NAME;
		a.feeds.add(feed("f1", "第一声", 0));
		a.feeds.add(feed("f2", "删掉的", 1));
		// This feed's sound and pic URLs contain the text null, since fid is concatenated as is.
		a.feeds.add(feed(null, "没有fid", 0));
		a.feeds.add(feed("f3", "第二声", 0));
		server.accounts.put(a.uid, a);
		return a;
	}

	private static Map<String, Object> feed(String fid, String content, int deleted) {
		Map<String, Object> f = new LinkedHashMap<String, Object>();
		if (fid != null) {
			f.put("fid", fid);
		}
		f.put("content", content);
		f.put("sound", "http://cdn.example/upload/" + fid + ".mp3");
		f.put("pic", "http://cdn.example/upload/" + fid + ".jpg");
		f.put("uploaded_at", 1400000000);
		f.put("deleted", deleted);
		return f;
	}

	/** A finger put down on the list row (and held). */
	private static void touch(View row) {
		long t = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent, so the press stays held until a later wait turns it into a
		// long press.
		row.findViewById(R.id.sounds_cell_root).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	@Test
	public void bindWeiboLogsInWithTheServiceAndShowsTheName() throws Exception {
		launchHome();
		bindInSettings();
		// Without seedAccount, the server holds only the account this login created, so the first
		// account is that one.
		StubServer.Account a = server.accounts.values().iterator().next();
		assertEquals("sina", a.provider);
		assertEquals("1000001", a.username);
		UserAccount me = UserAccount.currentAccount();
		assertEquals(a.uid, me.strUserID);
		// The token is a live server session that maps back to the same uid.
		assertEquals(a.uid, server.sessions.get(me.strToken));
		assertEquals(a.uid, me.accountInfo.userID);
		assertEquals(me.strToken, AppDelegate.getSharedPreferences().getString(UserAccount.kToken, null));
		assertEquals(NAME, AppDelegate.getSharedPreferences().getString(UserAccount.KName, null));

		com.norromex.showsound.control.SinaWeiboManager sina = com.norromex.showsound.control.SinaWeiboManager.sharedManager();
		assertTrue(sina.isLoggedIn());
		// The cast fails unless Settings is still the front screen.
		sina.delegate = (Settings) front(); // the screen that answers a Weibo logout
		sina.logOut();
		AppHost.settle(100);
		assertFalse(sina.isLoggedIn());
	}

	@Test
	public void otherLoginAnswersReachSettingsAndLeaveTheUserUnboundUntilALoginSucceeds() throws Exception {
		launchHome();
		tap("设置");
		// -1 no account and -2 waiting close the spinner quietly; -3 wrong password, -4/-5 invalid token,
		// 0 other, not JSON and no answer (404) say the login failed
		String[] answers = {"{\"succ\":-1}", "{\"succ\":-2}", "{\"succ\":-3}", "{\"succ\":-4}", "{\"succ\":-5}", "{\"succ\":0}", "oops", null};
		for (int i = 0; i < answers.length; i++) {
			String answer = answers[i];
			boolean quiet = i < 2;
			server.files.put("/service/account/login", answer == null ? null : answer.getBytes("UTF-8"));
			// Counting before the tap lets the wait below prove that this attempt reached the
			// server.
			int before = server.requests.size();
			tap("未绑定");
			assertTrue(waitFor(() -> server.requests.size() > before));
			// For i = 2 (succ -3), quiet is false, so this holds only once the spinner text is
			// gone and "登录失败" is showing. For i = 0 it needs that text to be absent.
			assertTrue(answer, waitFor(() -> findText(root(), "绑定帐号中...") == null && (findText(root(), "登录失败") == null) == quiet));
			assertFalse(answer, UserAccount.currentAccount().isLogin());
			assertNull(AppDelegate.getSharedPreferences().getString(UserAccount.kUserID, null));
			assertNotNull(findText(root(), "未绑定"));
			assertNull(findText(root(), "登录成功"));
			pass(1500);
		}
		// With the override removed, the server answers normally, so the same row must now log in.
		server.files.remove("/service/account/login");
		tap("未绑定");
		assertTrue(waitForName());
	}

	/** The timeline comes after the home screen is back, as on a phone: my sounds then show it. */
	@Test
	public void loginRowOfMySoundsOpensSettingsWhichLogsInAndClosesAndTheLateTimelineShows() throws Exception {
		seedAccount();
		Activity home = launchHome();
		// Delays the timeline by 1.5 s so it arrives after settings has closed.
		server.delays.put("/service/content/user_time_line", 1500L);
		tap("我的语音");
		tap("微博登录");
		// The activity started last is the one the login row opened.
		Activity settings = AppHost.activities.get(AppHost.activities.size() - 1).get();
		assertTrue(settings instanceof Settings);
		assertTrue(waitFor(() -> settings.isFinishing()));
		assertTrue(UserAccount.currentAccount().isLogin());
		assertEquals(home, front());
		AppHost.settle(300);
		// At 300 ms the delayed timeline has not arrived yet.
		assertNull(findText(root(), "第一声"));
		assertTrue(waitFor(() -> findText(root(), "第一声") != null && findText(root(), "第二声") != null));
	}

	@Test
	public void mySoundsListTheTimelineAndKeepItForTheNextStart() throws Exception {
		StubServer.Account a = seedAccount();
		launchHome();
		bindInSettings();
		// The timeline copy is kept per uid under the local product path.
		File saved = new File(Const.getLocalProductPath() + a.uid + "/feeds.json");
		assertTrue(waitFor(() -> saved.isFile()));
		back();
		tap("我的语音");
		String texts = AppHost.texts(root());
		assertTrue(texts, texts.contains("第一声") && texts.contains("第二声"));
		// The deleted feed and the feed without fid are filtered out of the list.
		assertFalse(texts, texts.contains("删掉的") || texts.contains("没有fid"));

		// next start: the server's timeline fails, the saved copy still lists them
		server.files.put("/service/content/user_time_line", "oops".getBytes());
		// Shutting the account down and launching again models the next start.
		UserAccount.shutdown();
		AppHost.launch();
		pass(200);
		tap("我的语音");
		texts = AppHost.texts(root());
		assertTrue(texts, texts.contains("第一声") && texts.contains("第二声"));
	}

	@Test
	public void longPressEntersEditModeAndDeleteRemovesTheSoundHereAndOnTheServer() throws Exception {
		StubServer.Account a = seedAccount();
		launchHome();
		bindInSettings();
		// Two of the four seeded feeds are listed.
		assertTrue(waitFor(() -> UserAccount.currentAccount().accountInfo.allFeeds.size() == 2));
		back();
		tap("我的语音");
		touch(row("第一声"));
		pass(600);
		AppHost.settle(100);
		// The long press on one row shows the delete button on the other row too.
		assertEquals(View.VISIBLE, row("第二声").findViewById(R.id.sound_btn_delete).getVisibility());

		row("第一声").findViewById(R.id.sound_btn_delete).performClick();
		pass(100);
		assertNull(findText(root(), "第一声"));
		// The server's list goes from f1, f2, (no fid), f3 to f2, (no fid), f3, so f3 is now at
		// index 2.
		assertTrue(waitFor(() -> a.feeds.size() == 3));
		assertEquals("f3", a.feeds.get(2).get("fid"));

		touch(row("第二声"));
		pass(100);
		// A short press while editing leaves edit mode.
		assertEquals(View.GONE, row("第二声").findViewById(R.id.sound_btn_delete).getVisibility());

		// a tap beside the rows leaves edit mode too
		touch(row("第二声"));
		pass(600);
		assertEquals(View.VISIBLE, row("第二声").findViewById(R.id.sound_btn_delete).getVisibility());
		// The rows' grandparent, touched near its bottom-left corner below the rows.
		View frame = (View) row("第二声").getParent().getParent();
		long t = SystemClock.uptimeMillis();
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, frame.getHeight() - 10, 0));
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, frame.getHeight() - 10, 0));
		pass(100);
		assertEquals(View.GONE, row("第二声").findViewById(R.id.sound_btn_delete).getVisibility());
	}

	@Test
	public void unbindAfterConfirmEndsTheSessionAndRecordAsksToLogIn() throws Exception {
		launchHome();
		bindInSettings();
		String token = UserAccount.currentAccount().strToken;
		tap(NAME);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button confirms the unbind.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle(100);
		assertNotNull(findText(root(), "未绑定"));
		assertFalse(UserAccount.currentAccount().isLogin());
		assertNull(AppDelegate.getSharedPreferences().getString(UserAccount.kToken, null));
		// The old token's session is dropped on the server.
		assertTrue(waitFor(() -> !server.sessions.containsKey(token)));

		back();
		int started = AppHost.startedActivities.size();
		tap("录音");
		assertEquals("请先登陆", ShadowToast.getTextOfLatestToast());
		// Recording while logged out only shows a toast and starts no activity.
		assertEquals(started, AppHost.startedActivities.size());
		assertNotNull(findText(root(), "登录微博后就能录制和上传自己的声音"));
	}
}
