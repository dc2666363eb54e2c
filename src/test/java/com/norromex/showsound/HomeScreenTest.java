/*
 * Checks the first screen after launch: the packed category tabs are listed, and tapping a sound's
 * picture marks that row as playing and plays a temporary file whose first bytes are an MP3
 * header.
 */
package com.norromex.showsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.norromex.showsound.mysound.model.Const;
import com.norromex.start.AppHost;

import java.io.FileInputStream;

import org.junit.Test;

public class HomeScreenTest extends UiTestBase {
	@Test
	public void startShowsPackedTabsAndPlaysPackedSoundDecodedToMp3() throws Exception {
		launchHome();
		String texts = AppHost.texts(root());
		assertTrue(texts, texts.contains("动物") && texts.contains("日常"));

		tap("日常");
		row("你好").findViewById(R.id.sounds_btn_img_id).performClick();
		// A row's play icon turns INVISIBLE while its sound plays.
		assertEquals(View.INVISIBLE, row("你好").findViewById(R.id.sounds_btn_play_id).getVisibility());

		String played = AppHost.mediaFiles.get(AppHost.mediaFiles.size() - 1);
		assertEquals(Const.mAppPath + "soundtmp/tmp", played);
		byte[] head = new byte[3];
		FileInputStream in = new FileInputStream(played);
		in.read(head);
		in.close();
		// Accepts either an ID3 tag or an MPEG frame sync (0xff, then a byte whose top three bits
		// are set). These are the two ways an MP3 file can begin.
		assertTrue((head[0] == 'I' && head[1] == 'D' && head[2] == '3') || ((head[0] & 0xff) == 0xff && (head[1] & 0xe0) == 0xe0));
	}
}
