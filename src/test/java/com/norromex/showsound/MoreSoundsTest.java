/*
 * Exercises the more-sounds list, where online, hot and packed categories are shown with download
 * counts and can be downloaded, hidden or shown again. Tests change what the server serves, open
 * the list from the home screen, press a row's button and confirm its alert. They then check the
 * toasts, the local.json at Const.mDownloadedsoundsPath, the files under
 * Const.mDownloadedResourcePathString, the tab names and the server's counts. The package-level
 * helpers openMore, moreRow, press and confirm are shared with RecordTest, which hides categories
 * through them.
 */
package com.norromex.showsound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norromex.showsound.mysound.model.Const;
import com.norromex.start.AppHost;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MoreSoundsTest extends UiTestBase {
	@Test
	public void listsOnlineHotAndPackedCategoriesWithPicturesAndCounts() throws Exception {
		// The server's music count is set to 41, so the row must show the number the server gives.
		server.counts.put("music", 41);
		final ListView list = openMore();
		// Each pair is a category name and its expected count. 日常 has none, so its count view must
		// be INVISIBLE.
		String[][] shown = {{"音乐", "41"}, {"自然", "7"}, {"搞笑", "30"}, {"动物", "5"}, {"日常", null}};
		for (final String[] c : shown) {
			TextView count = (TextView) moreRow(list, c[0]).findViewById(R.id.item_info);
			assertEquals(c[1] == null ? View.INVISIBLE : View.VISIBLE, count.getVisibility());
			if (c[1] != null) {
				assertEquals("下载量: " + c[1], count.getText().toString());
			}
			// Pictures load after the list appears, so each row is polled until its image has a
			// drawable.
			assertTrue(c[0], waitFor(() -> ((ImageView) moreRow(list, c[0]).findViewById(R.id.item_img)).getDrawable() != null));
		}
	}

	@Test
	public void downloadsOnlineCategoryEncodedIntoLocalTabThatPlays() throws Exception {
		final ListView list = openMore();
		press(moreRow(list, "音乐"), R.id.settings_emotion_btn_download);
		// the server answers nothing while held, so the download waits at its first picture
		synchronized (server) {
			confirm("共2个声音，现在下载吗？");
			// While the server is held, the hint reads 下载中0/2, which shows that progress appears
			// before any file arrives.
			assertTrue(waitFor(() -> "下载中0/2".equals(hint(list, "音乐"))));
		}
		assertTrue(waitFor(() -> "音乐表情 声音包下载完成".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(View.VISIBLE, moreRow(list, "音乐").findViewById(R.id.settings_emotion_btn_delete).getVisibility());
		// The music count rises by one download, from the 12 listed by default to 13.
		assertTrue(waitFor(() -> Integer.valueOf(13).equals(server.counts.get("music"))));

		// local.json holds a single entry for the downloaded category, with piano's name, prefix
		// and cate stored as given.
		JSONArray local = new JSONArray(Files.readString(new File(Const.mDownloadedsoundsPath).toPath()));
		assertEquals(1, local.length());
		assertEquals("音乐", local.getJSONObject(0).getString("typeName"));
		JSONObject piano = local.getJSONObject(0).getJSONArray("typeArray").getJSONObject(0);
		assertEquals("钢琴 piano music", piano.getString("name") + " " + piano.getString("prefix") + " " + piano.getString("cate"));
		for (String sound : new String[] {"drum", "piano"}) {
			assertTrue(new File(Const.mDownloadedResourcePathString + "music/" + sound + ".jpg").isFile());
			// The stored mp3 differs from the served bytes, so downloads are kept encoded;
			// playback below must give the served bytes back.
			assertFalse(Arrays.equals(served(sound), Files.readAllBytes(new File(Const.mDownloadedResourcePathString + "music/" + sound + ".mp3").toPath())));
		}

		tap(tabs(), "音乐");
		row("钢琴").findViewById(R.id.sounds_btn_img_id).performClick();
		// Playing decodes into the file the player opens, which must equal the served mp3 byte for
		// byte.
		assertArrayEquals(served("piano"), Files.readAllBytes(new File(AppHost.mediaFiles.get(AppHost.mediaFiles.size() - 1)).toPath()));
	}

	/** Two failed answers for each of two files: each file has its own tries, so the catalog still downloads; the other version's service too. */
	@Test
	public void failedAnswersAreRetriedForEachFileAndTheCatalogDownloads() throws Exception {
		final ListView list = openMore();
		// Two failing answers are set on each of the two mp3 files, four in all across the
		// catalog.
		server.failures.put("/GifShowsound/resource/music/piano.mp3", 2);
		server.failures.put("/GifShowsound/resource/music/drum.mp3", 2);
		press(moreRow(list, "音乐"), R.id.settings_emotion_btn_download);
		confirm("共2个声音，现在下载吗？");
		assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("音乐表情 ")));
		assertEquals("音乐表情 声音包下载完成", ShadowToast.getTextOfLatestToast());

		// The second half runs DownloadService directly with an ActionData for the music category,
		// after deleting its sound files, so the service itself has to retry.
		final com.norromex.showsound.dal.SoundsCategory music = com.norromex.showsound.dal.DalSoundsStorage.getInstance().getCategoryByName("music");
		com.norromex.download.ActionData action = new com.norromex.download.ActionData();
		action.mAction = 1;
		action.mDownloadUrl = music.onlineUrlFileBase;
		action.mItemName = "music";
		for (com.norromex.showsound.dal.Sound sound : music.sounds) {
			new File(sound.getSoundFilePath()).delete();
		}
		server.failures.put("/GifShowsound/resource/music/piano.mp3", 2);
		server.failures.put("/GifShowsound/resource/music/drum.mp3", 2);
		final android.app.Service other = org.robolectric.Robolectric.buildService(com.norromex.showsound.download.DownloadService.class,
				new Intent().putExtra("action", action)).create().startCommand(0, 1).get();
		// The service stops itself when done, and every sound file must exist again by then.
		assertTrue(waitFor(() -> shadowOf(other).isStoppedBySelf()));
		for (com.norromex.showsound.dal.Sound sound : music.sounds) {
			assertTrue(sound.prefixString, new File(sound.getSoundFilePath()).isFile());
		}
	}

	@Test
	public void failedDownloadSaysSoAndAddsNoCategory() throws Exception {
		// Serves an index with one category whose second sound, gone, has no files, so the
		// download must fail partway.
		server.files.put("/GifShowsound/resource/soundOnlineIndex.json", ("{\"modifyDate\": \"x\", \"data\": [{\"typePath\": \"broken\", \"typeName\": \"坏的\", \"typeArray\": ["
				+ "{\"name\": \"有\", \"prefix\": \"ok\", \"cate\": \"broken\"}, {\"name\": \"无\", \"prefix\": \"gone\", \"cate\": \"broken\"}]}]}").getBytes("UTF-8"));
		server.files.put("/GifShowsound/resource/broken/ok.jpg", new byte[] {1, 2, 3});
		server.files.put("/GifShowsound/resource/broken/ok.mp3", new byte[] {1, 2, 3});
		ListView list = openMore();
		press(moreRow(list, "坏的"), R.id.settings_emotion_btn_download);
		confirm("共2个声音，现在下载吗？");
		assertTrue(waitFor(() -> "坏的表情 下载失败，请检查网络".equals(ShadowToast.getTextOfLatestToast())));
		// The request for gone.jpg shows that the download reached the missing file before giving
		// up.
		assertTrue(server.requests.contains("GET /GifShowsound/resource/broken/gone.jpg"));
		// After a failure, local.json lacks the category, no tab is added, the download button
		// shows again, and no count is sent.
		assertFalse(new File(Const.mDownloadedsoundsPath).exists() && Files.readString(new File(Const.mDownloadedsoundsPath).toPath()).contains("broken"));
		assertFalse(tabNames().contains("坏的"));
		assertEquals(View.VISIBLE, moreRow(list, "坏的").findViewById(R.id.settings_emotion_btn_download).getVisibility());
		assertEquals(null, server.counts.get("broken"));
	}

	@Test
	public void hidesAndShowsHotAndPackedCategories() throws Exception {
		ListView list = openMore();
		// Each entry is the display name, the category path, and the count expected after showing
		// it again: one more than the listed 30 and 5.
		String[][] cates = {{"搞笑", "funny", "31"}, {"动物", "animal", "6"}};
		for (final String[] c : cates) {
			// Deleting a packed or hot category only hides it, so its download button shows it
			// again at once, with no confirmation.
			press(moreRow(list, c[0]), R.id.settings_emotion_btn_delete);
			confirm("确认要删除 " + c[0] + " 表情包吗?");
			assertFalse(tabNames().contains(c[0]));
			press(moreRow(list, c[0]), R.id.settings_emotion_btn_download);
			assertTrue(tabNames().contains(c[0]));
			// Showing a category again raises the server's count for its path. The count is polled
			// because it arrives after the tab returns.
			assertTrue(waitFor(() -> c[2].equals(String.valueOf(server.counts.get(c[1])))));
		}
	}

	@Test
	public void wechatRowOpensWeixinOnlyWhenInstalled() throws Exception {
		ListView list = openMore();
		// The Weixin row is at the end of the list, so the list scrolls there before the tap looks
		// for it.
		list.setSelection(list.getCount() - 1);
		AppHost.settle(100);
		tap(list, "关注我们的微信，获取更多声音");
		assertEquals("您还没有安装微信哦~", ShadowToast.getTextOfLatestToast());

		PackageInfo weixin = new PackageInfo();
		weixin.packageName = "com.tencent.mm";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weixin);
		tap(list, "关注我们的微信，获取更多声音");
		Intent open = AppHost.startedActivities.get(AppHost.startedActivities.size() - 1);
		// Action and data are joined into one string, so a mismatch shows both.
		assertEquals(Intent.ACTION_VIEW + " weixin://qr/YOUR_QR_CODE_ID", open.getAction() + " " + open.getDataString());
	}

	/** An online category that is packed or hot stays out of the online list; a hot one that is packed, out of the hot list. */
	@Test
	public void eachCategoryIsListedOnceInItsOwnList() throws Exception {
		// The online index lists animal and funny, which are also packed or hot, as well as music;
		// the hot index gains a daily entry, which is packed.
		server.files.put("/GifShowsound/resource/soundOnlineIndex.json", ("{\"modifyDate\": \"x\", \"data\": ["
				+ "{\"typePath\": \"animal\", \"typeName\": \"在线动物\", \"typeArray\": []}, {\"typePath\": \"funny\", \"typeName\": \"在线搞笑\", \"typeArray\": []},"
				+ "{\"typePath\": \"music\", \"typeName\": \"音乐\", \"typeArray\": [{\"name\": \"钢琴\", \"prefix\": \"piano\", \"cate\": \"music\"}]}]}").getBytes("UTF-8"));
		String hot = new String(Files.readAllBytes(new File("stubs/server/data/HotResource/hotsounds/index.json").toPath()), "UTF-8");
		server.files.put("/HotResource/hotsounds/index.json", hot.replace("\"data\": [", "\"data\": [{\"typePath\": \"daily\", \"typeName\": \"热门日常\", \"typeURL\": \"http://resources.example/HotResource/hotsounds/daily/\", \"typeArray\": []},").getBytes("UTF-8"));
		ListView list = openMore();
		String texts = AppHost.texts(list);
		// Only music comes through from the online index, and none of the names beginning with 在线
		// or 热门 appear. The tabs are unchanged because nothing was downloaded.
		assertTrue(texts, texts.startsWith("音乐\n下载量: 12\n搞笑\n下载量: 30\n动物\n下载量: 5\n日常\n") && !texts.contains("在线") && !texts.contains("热门"));
		assertEquals(Arrays.asList("最近", "我的语音", "搞笑", "动物", "日常", "更多声音", "精彩推荐"), tabNames());
	}

	/** local.json keeps one entry a category; a hidden local category stays hidden after a restart. */
	@Test
	public void localCategoryVisibilityIsSavedAndRestored() throws Exception {
		// Writes local.json by hand with two music sounds, as if they had been downloaded before.
		new File(Const.mDownloadedResourcePathString).mkdirs();
		Files.write(new File(Const.mDownloadedsoundsPath).toPath(), ("[{\"typePath\": \"music\", \"typeName\": \"音乐\", \"typeArray\": ["
				+ "{\"name\": \"钢琴\", \"prefix\": \"piano\", \"cate\": \"music\"}, {\"name\": \"鼓声\", \"prefix\": \"drum\", \"cate\": \"music\"}]}]").getBytes("UTF-8"));
		ListView list = openMore();
		assertTrue(tabNames().contains("音乐"));
		press(moreRow(list, "音乐"), R.id.settings_emotion_btn_delete);
		confirm("确认要删除 音乐 表情包吗?");
		assertFalse(tabNames().contains("音乐"));

		// the process ends and the app starts again
		front().finish();
		AppHost.settle(100);
		newProcess();
		// After the new process, the hidden state can only come from saved data.
		list = openMore();
		assertFalse(tabNames().contains("音乐"));

		// Downloading again brings the tab back and rewrites the one entry with both sounds,
		// rather than adding a second entry.
		press(moreRow(list, "音乐"), R.id.settings_emotion_btn_download);
		confirm("共2个声音，现在下载吗？");
		assertTrue(waitFor(() -> "音乐表情 声音包下载完成".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(tabNames().contains("音乐"));
		JSONArray local = new JSONArray(Files.readString(new File(Const.mDownloadedsoundsPath).toPath()));
		assertEquals(1, local.length());
		assertEquals(2, local.getJSONObject(0).getJSONArray("typeArray").length());
	}

	/**
	 * The bytes the server serves for a music sound, read from its data directory.
	 */
	private static byte[] served(String sound) throws Exception {
		return Files.readAllBytes(new File("stubs/server/data/GifShowsound/resource/music/" + sound + ".mp3").toPath());
	}

	/**
	 * Launches the home screen, taps 更多声音, and looks the list up on the new front activity.
	 */
	static ListView openMore() throws Exception {
		launchHome();
		tap("更多声音");
		return (ListView) front().findViewById(R.id.more_sounds_listview);
	}

	static View moreRow(ListView list, String name) {
		// Finds the name anywhere in the list and climbs up to the list's direct child, the row
		// that holds the buttons. It fails with a message if the name is absent.
		View view = findText(list, name);
		assertNotNull("no \"" + name + "\" in more sounds", view);
		while (view.getParent() != list) {
			view = (View) view.getParent();
		}
		return view;
	}

	private static String hint(ListView list, String name) {
		TextView hint = (TextView) moreRow(list, name).findViewById(R.id.settings_download_hint);
		// Returns null unless the hint is VISIBLE, so stale text in a hidden hint never matches.
		return hint.getVisibility() == View.VISIBLE ? hint.getText().toString() : null;
	}

	static void press(View row, int button) throws Exception {
		// performClick fires even on a hidden view, so the visibility is checked first to prove
		// that the user could press the button.
		assertEquals(View.VISIBLE, row.findViewById(button).getVisibility());
		row.findViewById(button).performClick();
		AppHost.settle(100);
	}

	static void confirm(String message) throws Exception {
		// Takes the latest alert dialog, requires its exact message, and presses the positive
		// button.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.settle(100);
	}

	private static View tabs() {
		return front().findViewById(R.id.tab_fragment);
	}

	private static List<String> tabNames() {
		// One tab name per line of the tab strip's texts.
		return Arrays.asList(AppHost.texts(tabs()).split("\n"));
	}
}
