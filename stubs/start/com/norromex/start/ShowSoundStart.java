/*
 * The start: launches ShowSound the way Android does, in its host Robolectric, against the
 * server stand-in, then prints the texts on screen and saves a screenshot to target/.
 * Run: mvn -q test -Dtest=ShowSoundStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.norromex.start;

import android.app.Activity;
import android.app.Dialog;

import com.norromex.stubserver.StubServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowSoundStart {
	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start();
		try {
			Activity home = AppHost.launch();
			AppHost.settle(5000);
			Activity front = AppHost.front();
			System.out.println("== " + front.getClass().getSimpleName() + " (launched " + home.getClass().getSimpleName() + ")");
			System.out.print(AppHost.texts(front.getWindow().getDecorView()));
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("== dialog over it");
				System.out.print(AppHost.texts(dialog.getWindow().getDecorView()));
			}
			File shot = new File(System.getProperty("user.dir"), "target/showsound-start.png");
			AppHost.screenshot(front, shot);
			System.out.println("== screenshot: " + shot);
		} finally {
			server.stop();
		}
	}
}
