/*
 * Tests the record screen: the login gate, the picture menu (camera, album, existing pictures),
 * recording, voice modes that shift pitch, unlocking modes with gold, and saving with upload. A
 * @Before hook installs a Robolectric AudioRecord source that writes a 440 Hz tone as 16-bit
 * little-endian samples at 44100 Hz. Three static volatile fields set its amplitude, its shape and
 * a one-time failure, and tests change them while the recorder thread reads. Results are checked
 * by reading the recording files under external storage and estimating pitch from zero crossings.
 * Helpers at the end perform user steps, host events and screen readings.
 */
package com.norromex.showsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norromex.showsound.mysound.model.Const;
import com.norromex.showsound.mysound.model.UserAccount;
import com.norromex.start.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RecordTest extends UiTestBase {
	/** The microphone hears a 440 Hz tone, a sine or a square wave (a steady volume), in reads of 10 ms as a phone's would be. */
	static volatile double amp;
	/**
	 * When set, samples are amp times the sign of the sine, so every sample's magnitude equals
	 * amp.
	 */
	static volatile boolean square;
	/** The next read fails (the microphone went away). */
	static volatile boolean failing;

	@Before
	public void microphone() {
		// The fields are static and would carry over between tests, so each test starts from amp
		// 8000 and a sine.
		amp = 8000;
		square = false;
		failing = false;
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Counts samples across reads, so the sine continues without a jump from one read to
			// the next.
			long n;

			public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
				if (failing) {
					failing = false;
					// The flag is cleared before throwing, so exactly one read fails, and a test
					// can see that the read happened.
					throw new IllegalStateException("microphone lost");
				}
				// 882 bytes is 441 samples, which is 10 ms at 44100 Hz. &~1 keeps the length even,
				// so no sample is split.
				len = Math.min(len, 882) & ~1;
				for (int i = 0; i < len; i += 2, n++) {
					double s = Math.sin(2 * Math.PI * 440 * n / 44100);
					// The 1e-9 offset counts a zero sine as positive, so a square sample is never
					// 0.
					short v = (short) (amp * (square ? Math.signum(s + 1e-9) : s));
					// Low byte first, the little-endian order that wav() reads back.
					b[off + i] = (byte) v;
					b[off + i + 1] = (byte) (v >> 8);
				}
				try {
					// Sleeps as long as the samples would last in real time, at 88200 bytes a
					// second, so 882 bytes sleep 10 ms.
					Thread.sleep(len * 1000L / 88200);
				} catch (InterruptedException e) {
				}
				return len;
			}
		});
	}

	@Test
	public void recordButtonNeedsLoginAndHintShowsUntilKnown() throws Exception {
		launchHome();
		tap("录音");
		assertEquals("请先登陆", ShadowToast.getTextOfLatestToast());
		assertFalse(front() instanceof RecordView);
		login();
		tap("录音");
		View hint = front().findViewById(R.id.record_hint_root);
		assertEquals(View.VISIBLE, hint.getVisibility());
		// 知道了 closes the hint, and after that the hint stays GONE when the screen opens again.
		tap("知道了");
		assertEquals(View.GONE, hint.getVisibility());
		tap("取消");
		tap("录音");
		assertEquals(View.GONE, front().findViewById(R.id.record_hint_root).getVisibility());
	}

	/**
	 * The 300dp height keeps the picker grid taller than the screen, so it can scroll.
	 */
	@Test
	@Config(qualifiers = "h300dp")
	public void pictureFromCameraOrAlbumIsCroppedAndExistingOneBringsItsLine() throws Exception {
		// a category downloaded before
		new File(Const.mDownloadedResourcePathString + "music").mkdirs();
		Files.write(new File(Const.mDownloadedsoundsPath).toPath(), "[{\"typePath\": \"music\", \"typeName\": \"音乐\", \"typeArray\": [{\"name\": \"钢琴\", \"prefix\": \"piano\", \"cate\": \"music\"}]}]".getBytes("UTF-8"));
		Files.copy(new File("stubs/server/data/GifShowsound/resource/music/piano.jpg").toPath(), new File(Const.mDownloadedResourcePathString + "music/piano.jpg").toPath());
		RecordView rec = openRecord();

		// A one-colour camera photo must come back cropped to 200x200 and shown.
		photo(rec, 0xff3366cc);
		assertShows(rec, 0xff3366cc);

		menu(rec, "相册");
		Intent album = lastStarted();
		assertEquals(Intent.ACTION_PICK, album.getAction());
		File photo = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "photo.jpg");
		// The album gives a 300x900 photo, taller than wide, which must also end up as a 200x200
		// crop.
		picture(photo.getPath(), 300, 900, 0xffcc9933);
		shadowOf(rec).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		AppHost.settle(200);
		assertShows(rec, 0xffcc9933);

		menu(rec, "选择已有图片");
		PickImageView pick = (PickImageView) front();
		// Category buttons in order: the hot 搞笑, the downloaded 音乐, then the packed ones.
		assertEquals("搞笑\n音乐\n动物\n日常\n", AppHost.texts(pick.findViewById(R.id.pick_name_btn_area)));
		GridView grid = (GridView) pick.findViewById(R.id.pick_image_gridview);
		assertEquals(3, grid.getNumColumns());
		// 12 pictures in 3 columns make 4 rows.
		assertEquals(12, grid.getCount());
		grid.setSelection(9);
		pass(1000);
		assertTrue(grid.getFirstVisiblePosition() > 0);
		// The category is indexed by the first visible row (position / 3 columns), and the
		// selected button must name it.
		assertEquals(pick.gifsCategories.get(grid.getFirstVisiblePosition() / 3).chName, ((TextView) pick.findViewById(R.id.pick_selected_btn)).getText().toString());
		// The flat list position of the first sound of the fourth category, used as the grid
		// position to click.
		int hello = pick.soundsList.indexOf(pick.gifsCategories.get(3).sounds.get(0));
		grid.performItemClick(null, hello, hello);
		AppHost.settle(200);
		// Picking a sound's picture also sets that sound's line as the reference text and shows
		// its packed picture.
		assertEquals("参考台词：你好", rec.taiciTextView.getText().toString());
		Bitmap asset = android.graphics.BitmapFactory.decodeStream(rec.getAssets().open("sounds/daily/hello.jpg"));
		assertTrue(asset.sameAs(shown(rec)));
	}

	/** The category column names the category of the grid's first row, an empty category taking no row. */
	@Test
	@Config(qualifiers = "h300dp")
	public void pickerNamesTheFirstRowsCategoryPastAnEmptyOne() throws Exception {
		new File(Const.mDownloadedResourcePathString + "music").mkdirs();
		Files.write(new File(Const.mDownloadedsoundsPath).toPath(), ("[{\"typePath\": \"empty\", \"typeName\": \"空\", \"typeArray\": []}, "
				+ "{\"typePath\": \"music\", \"typeName\": \"音乐\", \"typeArray\": [{\"name\": \"钢琴\", \"prefix\": \"piano\", \"cate\": \"music\"}]}]").getBytes("UTF-8"));
		Files.copy(new File("stubs/server/data/GifShowsound/resource/music/piano.jpg").toPath(), new File(Const.mDownloadedResourcePathString + "music/piano.jpg").toPath());
		RecordView rec = openRecord();
		menu(rec, "选择已有图片");
		PickImageView pick = (PickImageView) front();
		GridView grid = (GridView) pick.findViewById(R.id.pick_image_gridview);
		// The empty category still gets a button, though it adds no cells to the grid.
		assertEquals("搞笑\n空\n音乐\n动物\n日常\n", AppHost.texts(pick.findViewById(R.id.pick_name_btn_area)));
		grid.setSelection(grid.getCount() - 1);
		pass(1000);
		// Scrolled to the end, the first visible cell is 音乐's first sound, and the button names
		// 音乐, not the empty category before it.
		assertEquals(pick.soundsList.indexOf(pick.gifsCategories.get(2).sounds.get(0)), grid.getFirstVisiblePosition());
		assertEquals("音乐", ((TextView) pick.findViewById(R.id.pick_selected_btn)).getText().toString());

	}

	@Test
	public void pickerOpensEmptyWithEveryCategoryHidden() throws Exception {
		// Hides all three shown categories through the more-sounds list, reusing that test's
		// helpers.
		android.widget.ListView list = MoreSoundsTest.openMore();
		for (String name : new String[] {"搞笑", "动物", "日常"}) {
			MoreSoundsTest.press(MoreSoundsTest.moreRow(list, name), R.id.settings_emotion_btn_delete);
			MoreSoundsTest.confirm("确认要删除 " + name + " 表情包吗?");
		}
		login();
		tap("录音");
		tap("知道了");
		menu((RecordView) front(), "选择已有图片");
		// With every category hidden, the picker's grid is empty.
		assertEquals(0, ((GridView) front().findViewById(R.id.pick_image_gridview)).getCount());
	}

	/** A voice change that fails, or a picture that can't be written at save, leaves the screen ready to record, play and change again. */
	@Test
	public void failedTransformOrPictureWriteLeavesTheScreenUsable() throws Exception {
		final RecordView rec = openRecord();
		// A directory x inside recording.wav's path makes recording.wav a directory, so writing
		// the WAV fails.
		new File(recording("wav"), "x").mkdirs();
		View button = rec.findViewById(R.id.record_record_btn);
		button.performLongClick();
		AppHost.settle(1000);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// Even with the failed write, the screen returns to paused.
		assertTrue(waitFor(() -> rec.currentMode == RecordView.RecordMode.RecordModePaused));
		// Removing both directories lets the next transform write its WAV.
		new File(recording("wav"), "x").delete();
		recording("wav").delete();
		transform(rec, "男人");
		// 男人 scales 440 Hz by 0.75 to 330 Hz, checked to within 3%.
		assertEquals(440 * 0.75, hz(wav()), 440 * 0.75 * 0.03);
		assertTrue(waitFor(() -> rec.currentMode == RecordView.RecordMode.RecordModePaused));

		photo(rec, 0);
		// The same method applied to the picture: recording.jpg becomes a directory, so
		// compressing the picture at save fails with its toast.
		new File(recording("jpg"), "x").mkdirs();
		tap("保存");
		assertEquals("压缩图片失败！", ShadowToast.getTextOfLatestToast());
		assertEquals(RecordView.RecordMode.RecordModePaused, rec.currentMode);
		// Another transform still works after the failed save.
		transform(rec, "鸭子");
	}

	@Test
	public void longPressRecordsWithVolumeMeterAndReleasePlaysNormalWav() throws Exception {
		RecordView rec = openRecord();
		// A square wave keeps every sample at amp, so the meter sees a steady level.
		square = true;
		final ImageView meter = (ImageView) rec.findViewById(R.id.record_volume_img);
		View button = rec.findViewById(R.id.record_record_btn);
		button.performLongClick();
		// At amp 8000 the meter reaches frame record_animate_14, and after amp drops to 1000 it
		// shows record_animate_06.
		assertTrue(waitFor(() -> meter.getVisibility() == View.VISIBLE && frame(meter) == R.drawable.record_animate_14));
		amp = 1000;
		assertTrue(waitFor(() -> frame(meter) == R.drawable.record_animate_06));
		AppHost.settle(500);
		// Counting played files before the release makes the next entry the recording's WAV.
		int played = AppHost.mediaFiles.size();
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertTrue(waitFor(() -> AppHost.mediaFiles.size() > played));
		assertEquals(recording("wav").getPath(), AppHost.mediaFiles.get(played));
		byte[] wav = Files.readAllBytes(recording("wav").toPath());
		byte[] raw = Files.readAllBytes(recording("pcm").toPath());
		// the same samples (the recorder's last read may land just after the release)
		assertTrue(raw.length + 44 - wav.length <= 882);
		// After the 44-byte header, the WAV's samples equal the start of the raw PCM byte for
		// byte.
		assertEquals(ByteBuffer.wrap(raw, 0, wav.length - 44), ByteBuffer.wrap(wav, 44, wav.length - 44));
		assertEquals(View.VISIBLE, rec.findViewById(R.id.btn_save).getVisibility());
	}

	/** A release at the instant the long press fires (the recorder stopped right after it started) still stops the recording. */
	@Test
	public void stopRightAfterStartEndsTheRecording() throws Exception {
		openRecord();
		com.norromex.showsound.jni.ExtAudioRecorder recorder = com.norromex.showsound.jni.ExtAudioRecorder.getInstanse(new android.os.Handler());
		// The recorder is started and stopped at once, with no settling in between.
		recorder.start();
		recorder.stop();
		// The file must not grow between two checks 300 ms apart, so no recording thread is still
		// writing.
		AppHost.settle(300);
		assertFalse(recorder.isRecording());
		long length = recording("pcm").length();
		AppHost.settle(300);
		assertEquals(length, recording("pcm").length());
	}

	/** A failed read ends the session and releases the microphone: the next start of that recorder records afresh. */
	@Test
	public void failedReadReleasesTheRecorderAndItsNextStartRecords() throws Throwable {
		openRecord();
		// The same check runs on the screen's recorder and on a separately built recorder.
		com.norromex.libgif.PCMRecorder screens = com.norromex.showsound.jni.ExtAudioRecorder.getInstanse(new android.os.Handler());
		com.norromex.showsound.libgif.PCMRecorder spare = new com.norromex.showsound.libgif.PCMRecorder(new android.os.Handler());
		failThenRecord(screens::startRecording, screens::stopRecording);
		failThenRecord(spare::startRecording, spare::stopRecording);
	}

	/**
	 * The first start meets the failing read, which clears the flag and proves it ran. The second
	 * start must then record a non-empty file.
	 */
	static void failThenRecord(org.junit.function.ThrowingRunnable start, org.junit.function.ThrowingRunnable stop) throws Throwable {
		failing = true;
		start.run();
		AppHost.settle(200);
		assertFalse(failing);
		start.run();
		AppHost.settle(300);
		stop.run();
		AppHost.settle(100);
		assertTrue(recording("pcm").length() > 0);
	}

	/** The spare recorder: stopped and started again at once it records a new file, timed at 88200 bytes a second; silence is its lowest level; a new play releases the last player. */
	@Test
	public void spareRecorderRestartsOnANewFileTimesItAndReportsSilenceLow() throws Exception {
		openRecord();
		final java.util.List<Integer> levels = new java.util.ArrayList<Integer>();
		com.norromex.showsound.libgif.PCMRecorder spare = new com.norromex.showsound.libgif.PCMRecorder(new android.os.Handler() {
			public void handleMessage(android.os.Message msg) {
				levels.add(msg.arg1);
			}
		});
		// The first session runs 500 ms at amp 8000, and a silent 300 ms session starts right
		// after it stops.
		spare.startRecording();
		AppHost.settle(500);
		spare.stopRecording();
		amp = 0;
		spare.startRecording();
		AppHost.settle(300);
		spare.stopRecording();
		AppHost.settle(100);
		long length = recording("pcm").length();
		// The silent session alone takes about 26460 bytes (0.3 s at 88200 bytes a second). 500 ms
		// would already be 44100 bytes, so the file was started anew rather than appended to.
		assertTrue(length + " bytes", length < 44100);
		// Duration is length divided by 88200; for example, 26460 bytes give 0.3 s.
		assertEquals(length / 88200f, spare.getDuration(), 0.001);
		assertTrue(levels.get(levels.size() - 1) + "", levels.get(levels.size() - 1) <= 0);
		// Copying the PCM to the WAV path gives play() a file to open.
		Files.copy(recording("pcm").toPath(), recording("wav").toPath());
		spare.play();
		// Reads the private mediaPlayer field to keep the first player, which the second play must
		// release (state END).
		android.media.MediaPlayer first = (android.media.MediaPlayer) org.robolectric.util.ReflectionHelpers.getField(spare, "mediaPlayer");
		spare.play();
		assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.END, shadowOf(first).getState());
	}

	@Test
	public void eachVoiceModeShiftsThePitchAndSelectedOneTogglesPlayback() throws Exception {
		final RecordView rec = openRecord();
		// Records once; each transform then plays a WAV derived from that recording.
		record(rec);
		String[] names = {"男人", "鸭子"};
		// Expected factors: 440 Hz becomes 330 Hz for 男人 and 1100 Hz for 鸭子.
		double[] pitch = {0.75, 2.5};
		for (int i = 0; i < names.length; i++) {
			transform(rec, names[i]);
			assertEquals(names[i], 440 * pitch[i], hz(wav()), 440 * pitch[i] * 0.03);
			// The WAV holds as many samples as the PCM (PCM bytes / 2), within 441 samples, one 10
			// ms read.
			assertEquals(names[i], recording("pcm").length() / 2, wav().length, 441);
		}
		assertTrue(waitFor(() -> rec.currentMode == RecordView.RecordMode.RecordModePaused));
		// the display's frames now come only as the clock moves (else a running animation moves it to the sound's end)
		ShadowChoreographer.setPaused(true);
		View selected = (View) findText(rec.findViewById(R.id.record_items_layout), "鸭子").getParent();
		// Tapping the selected mode again plays it with the progress area shown, and a further tap
		// pauses and hides it.
		selected.findViewById(R.id.record_tab_button).performClick();
		assertEquals(RecordView.RecordMode.RecordModePlaying, rec.currentMode);
		assertEquals(View.VISIBLE, rec.progressAreaView.getVisibility());
		// progress() reads fromX, which must grow as 300 ms of clock pass.
		float before = progress(rec);
		pass(300);
		assertTrue(progress(rec) > before);
		selected.findViewById(R.id.record_tab_button).performClick();
		assertEquals(RecordView.RecordMode.RecordModePaused, rec.currentMode);
		assertEquals(View.GONE, rec.progressAreaView.getVisibility());
		// Unpauses the choreographer, a static setting, so later tests get frames again.
		ShadowChoreographer.setPaused(false);
	}

	@Test
	public void lastFourModesUnlockFor200Gold() throws Exception {
		RecordView rec = openRecord();
		record(rec);
		for (int i = 0; i < 10; i++) {
			// Modes 0 to 5 have no lock, and 6 to 9 are locked.
			assertEquals(i >= 6 ? View.VISIBLE : View.GONE, lock(rec, i));
		}
		mode(rec, "牛");
		// With 0 gold the unlock is refused, and the offer to earn opens an offers wall with
		// nothing in it.
		tap(dialogWith("解锁这种变声需要200乐币，你现在有0乐币"), "解锁");
		tap(dialogWith("乐币不够了，去赚一些吧？"), "去赚乐币");
		assertEquals("no offers", ShadowToast.getTextOfLatestToast());
		// Returning to the screen rereads gold, which is still 0, so mode 6 stays locked.
		resume();
		assertEquals(0, gold(rec));
		assertEquals(View.VISIBLE, lock(rec, 6));

		// points earned on the offers wall (given by the test: the stand-in pays nothing)
		rec.getSharedPreferences("youmi_points", 0).edit().putInt("points", 200).commit();
		// On resume the 200 points are taken in as gold.
		resume();
		assertEquals(200, gold(rec));
		mode(rec, "牛");
		int played = AppHost.mediaFiles.size();
		// Unlocking spends all 200 gold and plays 牛, which halves 440 Hz to 220 Hz.
		tap(dialogWith("解锁这种变声需要200乐币，你现在有200乐币"), "解锁");
		assertEquals("解锁成功~", ShadowToast.getTextOfLatestToast());
		assertEquals(0, gold(rec));
		assertTrue(waitFor(() -> AppHost.mediaFiles.size() > played));
		assertEquals(220, hz(wav()), 220 * 0.03);
		assertEquals(View.GONE, lock(rec, 6));

		// The unlock is kept: a new record screen shows mode 6 open and mode 7 still locked.
		tap("取消");
		tap("录音");
		assertEquals(View.GONE, lock((RecordView) front(), 6));
		assertEquals(View.VISIBLE, lock((RecordView) front(), 7));
	}

	@Test
	public void saveUploadsMp3WithTextAndSmallPictureAndKeepsLocalCopyInMySounds() throws Exception {
		RecordView rec = openRecord();
		rec.findViewById(R.id.btn_save).performClick(); // hidden until there is a recording
		assertEquals("请先录音！", ShadowToast.getTextOfLatestToast());
		// Colour 0 gives a noisy photo, which compresses poorly, yet the upload must still be
		// under 32 KiB.
		photo(rec, 0);
		record(rec);
		tap("保存");
		assertTrue(waitFor(() -> dialogWith("上传成功！") != null));
		tap(dialogWith("上传成功！"), "确定");
		// Confirming the success dialog closes the record screen.
		assertTrue(rec.isFinishing());

		tap("录音");
		rec = (RecordView) front();
		photo(rec, 0xff3366cc); // replaced by the sound's picture picked next
		menu(rec, "选择已有图片");
		PickImageView pick = (PickImageView) front();
		// The first sound of the third category, 日常 here, whose line is 你好.
		int hello = pick.soundsList.indexOf(pick.gifsCategories.get(2).sounds.get(0));
		((GridView) pick.findViewById(R.id.pick_image_gridview)).performItemClick(null, hello, hello);
		AppHost.settle(200);
		record(rec);
		tap("保存");
		assertTrue(waitFor(() -> dialogWith("上传成功！") != null));
		// The single account's feeds, newest first: the picked sound's line, then the default text
		// of the first save.
		java.util.List<Map<String, Object>> feeds = server.accounts.values().iterator().next().feeds;
		assertEquals("你好", feeds.get(0).get("content"));
		assertEquals("我的语音表情", feeds.get(1).get("content"));
		byte[] jpg = server.files.get("/upload/" + feeds.get(1).get("fid") + ".jpg"); // the noisy photo
		// Under 32 KiB and starting with the JPEG start-of-image marker ff d8.
		assertTrue(jpg.length < 32 * 1024 && (jpg[0] & 0xff) == 0xff && (jpg[1] & 0xff) == 0xd8);
		Bitmap sent = android.graphics.BitmapFactory.decodeStream(new java.io.ByteArrayInputStream(server.files.get("/upload/" + feeds.get(0).get("fid") + ".jpg")));
		Bitmap picked = android.graphics.BitmapFactory.decodeStream(rec.getAssets().open("sounds/daily/hello.jpg"));
		// Shifts 0, 8 and 16 compare blue, green and red at one pixel within 8, since JPEG changes
		// exact values.
		for (int shift = 0; shift < 24; shift += 8) {
			assertEquals(picked.getPixel(50, 50) >> shift & 0xff, sent.getPixel(50, 50) >> shift & 0xff, 8);
		}
		byte[] mp3 = server.files.get("/upload/" + feeds.get(0).get("fid") + ".mp3");
		// Either an ID3 tag or an MPEG frame sync, the two ways an MP3 starts.
		assertTrue((mp3[0] == 'I' && mp3[1] == 'D' && mp3[2] == '3') || ((mp3[0] & 0xff) == 0xff && (mp3[1] & 0xe0) == 0xe0));

		tap(dialogWith("上传成功！"), "确定");
		AppHost.settle(300);
		tap("我的语音");
		row("你好").findViewById(R.id.sounds_btn_img_id).performClick();
		// The 我的语音 tab plays a local copy equal to the upload, and no /upload/ file is fetched
		// from the server.
		assertTrue(java.util.Arrays.equals(mp3, Files.readAllBytes(new File(AppHost.mediaFiles.get(AppHost.mediaFiles.size() - 1)).toPath())));
		assertFalse(server.requests.toString().contains("/upload/"));
	}

	/** The upload is answered after the user left the screen and unbound: nothing is added, nothing breaks. */
	@Test
	public void uploadAnsweredAfterUnbindingAddsNothing() throws Exception {
		RecordView rec = openRecord();
		photo(rec, 0xff3366cc);
		record(rec);
		// The upload's answer is held for 1.5 s, long enough to leave and unbind before it
		// arrives.
		server.delays.put("/service/content/upload", 1500L);
		tap("保存");
		assertTrue(waitFor(() -> server.requests.toString().contains("/service/content/upload")));
		back();
		tap("设置");
		// Tapping the account row and confirming unbinds the account, after which the settings row
		// reads 未绑定.
		tap("用户1000001");
		android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle(2000);
		assertTrue(findText(root(), "未绑定") != null);
		assertEquals(1, server.accounts.values().iterator().next().feeds.size());
	}

	/** Each failed answer of the upload service shows its message; a lost session (a server that forgot it) shows the warning whose OK logs out. */
	@Test
	public void failedUploadShowsItsMessageAndInvalidTokenLogsOut() throws Exception {
		RecordView rec = openRecord();
		photo(rec, 0xff3366cc);
		// Each pair is a server answer and the text the screen shows for it. null stops the
		// server, so the request cannot connect.
		String[][] answers = {{"{\"succ\": 0, \"msg\": \"声音太短\"}", "声音太短"}, {"{\"succ\": 0}", "上传失败"}, {"oops", "服务器响应格式错误"}, {null, "网络连接失败"}};
		for (final String[] answer : answers) {
			if (answer[0] == null) {
				server.stop();
			} else {
				server.files.put("/service/content/upload", answer[0].getBytes("UTF-8"));
			}
			record(rec); // the save button shows again after a mode is applied
			tap("保存");
			assertTrue(answer[1], waitFor(() -> findText(root(), answer[1]) != null));
			assertFalse(rec.isFinishing());
		}

		// A freshly started server has no record of the session, so the next save gets the
		// lost-session answer.
		server = com.norromex.stubserver.StubServer.start();
		record(rec);
		tap("保存");
		assertTrue(waitFor(() -> dialogWith("登录已失效，请重新登录") != null));
		tap(dialogWith("登录已失效，请重新登录"), "确定");
		// Confirming logs the account out and closes the screen.
		assertFalse(UserAccount.currentAccount().isLogin());
		assertTrue(rec.isFinishing());
	}

	// --- the user's steps ---

	static void login() throws Exception {
		// Tapping the unbound row in settings logs in, which is polled until the account reports
		// it.
		tap("设置");
		tap("未绑定");
		assertTrue(waitFor(() -> UserAccount.currentAccount().isLogin()));
		tap("返回");
	}

	/**
	 * Every step from launch to the record screen with its hint dismissed; the RecordView is then
	 * the front activity.
	 */
	static RecordView openRecord() throws Exception {
		launchHome();
		login();
		tap("录音");
		tap("知道了");
		return (RecordView) front();
	}

	/** Holds the record button a second, lets go, and waits until the selected mode's WAV plays. */
	static void record(RecordView rec) throws Exception {
		View button = rec.findViewById(R.id.record_record_btn);
		// Counting played files first means the wait ends only on a new play.
		final int played = AppHost.mediaFiles.size();
		button.performLongClick();
		AppHost.settle(1000);
		// An ACTION_UP touch ends the long press and with it the recording.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertTrue(waitFor(() -> AppHost.mediaFiles.size() > played));
	}

	static void mode(RecordView rec, String name) throws Exception {
		// Finds the mode's label and clicks the tab button held by the label's parent.
		View item = (View) findText(rec.findViewById(R.id.record_items_layout), name).getParent();
		item.findViewById(R.id.record_tab_button).performClick();
		AppHost.settle(100);
	}

	static void transform(RecordView rec, String name) throws Exception {
		// Passes only when choosing the mode leads to a new play.
		final int played = AppHost.mediaFiles.size();
		mode(rec, name);
		assertTrue(name, waitFor(() -> AppHost.mediaFiles.size() > played));
	}

	static int lock(RecordView rec, int index) {
		// Visibility of the lock icon on the mode at this index.
		return ((android.view.ViewGroup) rec.findViewById(R.id.record_items_layout)).getChildAt(index).findViewById(R.id.lockView).getVisibility();
	}

	static int gold(Activity a) {
		// Gold is kept in the MONEY_INFO preferences under key gold, defaulting to 0.
		return a.getSharedPreferences("MONEY_INFO", 0).getInt("gold", 0);
	}

	/** Takes a photo (of one colour, or noise: 0) with the camera the menu opens. */
	static void photo(RecordView rec, int color) throws Exception {
		menu(rec, "拍照");
		// The camera intent's EXTRA_OUTPUT path is where the photo is written before the result
		// comes back.
		Intent camera = lastStarted();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		picture(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), 800, 600, color);
		shadowOf(rec).receiveResult(camera, Activity.RESULT_OK, new Intent());
		AppHost.settle(200);
	}

	/** Taps the picture and picks an entry of its menu. */
	static void menu(RecordView rec, String item) throws Exception {
		rec.findViewById(R.id.imageView).performClick();
		AppHost.settle(100);
		// Climbs from the entry's text to the AdapterView's child and clicks it at its position,
		// as a user's tap would.
		View view = findText(dialogWith(item), item);
		while (!(view.getParent() instanceof AdapterView)) {
			view = (View) view.getParent();
		}
		AdapterView<?> list = (AdapterView<?>) view.getParent();
		list.performItemClick(view, list.getPositionForView(view), 0);
		AppHost.settle(100);
	}

	// --- the host's part ---

	/** The front screen comes back (from another app's screen). */
	static void resume() {
		// Pauses and then resumes the last controller's activity, running onPause and onResume.
		AppHost.activities.get(AppHost.activities.size() - 1).pause().resume();
	}

	static Intent lastStarted() {
		// The intent most recently handed to startActivity.
		return AppHost.startedActivities.get(AppHost.startedActivities.size() - 1);
	}

	/** A photo as the camera or the album would give it: of one colour, or noise (colour 0). */
	static void picture(String path, int w, int h, int color) throws Exception {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// Seed 7 makes the noise the same on every run.
		Random random = new Random(7);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Colour 0 means noise: random RGB with full alpha.
				bm.setPixel(x, y, color == 0 ? 0xff000000 | random.nextInt(0xffffff) : color);
			}
		}
		new File(path).getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(path);
		// Saved as a JPEG at quality 95.
		bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
	}

	static File recording(String type) {
		// The recorder's files share one base name, and the extension picks pcm, wav or jpg.
		return new File(android.os.Environment.getExternalStorageDirectory(), "117showsound/AudioRecorder/recording." + type);
	}

	// --- what the screen shows ---

	static Bitmap shown(RecordView rec) {
		// Expects the image view to hold a BitmapDrawable.
		return ((BitmapDrawable) rec.imageView.getDrawable()).getBitmap();
	}

	/** The picture shows the photo of this colour, cropped to 200x200. */
	static void assertShows(RecordView rec, int color) {
		assertEquals(200, shown(rec).getWidth());
		assertEquals(200, shown(rec).getHeight());
		// Shifts 0, 8 and 16 compare blue, green and red at the centre pixel within 3.
		for (int shift = 0; shift < 24; shift += 8) {
			assertEquals(color >> shift & 0xff, shown(rec).getPixel(100, 100) >> shift & 0xff, 3);
		}
	}

	static int frame(ImageView meter) {
		// 0 when there is no drawable; otherwise the resource id the drawable was created from.
		return meter.getDrawable() == null ? 0 : shadowOf(meter.getDrawable()).getCreatedFromResId();
	}

	/** The window of the showing dialog with this text (the start's update offer may show too), or null. */
	static View dialogWith(String text) {
		java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Searches newest first, so the most recent matching dialog wins.
		for (int i = shown.size() - 1; i >= 0; i--) {
			View window = shown.get(i).getWindow().getDecorView();
			if (shown.get(i).isShowing() && findText(window, text) != null) {
				return window;
			}
		}
		return null;
	}

	static float progress(RecordView rec) throws Exception {
		// Reads the private float fromX by reflection.
		java.lang.reflect.Field f = RecordView.class.getDeclaredField("fromX");
		f.setAccessible(true);
		return f.getFloat(rec);
	}

	/** The samples of the recording's WAV (16-bit mono after a 44-byte header). */
	static short[] wav() throws Exception {
		byte[] b = Files.readAllBytes(recording("wav").toPath());
		// (length - 44) / 2 samples, so an odd trailing byte is dropped.
		short[] x = new short[(b.length - 44) / 2];
		ByteBuffer.wrap(b, 44, x.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(x);
		return x;
	}

	/** The frequency of a tone, from its rising zero crossings. */
	static double hz(short[] x) {
		int crossings = 0;
		for (int i = 1; i < x.length; i++) {
			if (x[i - 1] < 0 && x[i] >= 0) {
				crossings++;
			}
		}
		// Each cycle has one rising crossing, and dividing by the length in seconds (samples /
		// 44100) gives Hz. For example, 44100 samples of a 440 Hz tone cross 440 times, giving 440
		// Hz.
		return crossings * 44100.0 / x.length;
	}
}
