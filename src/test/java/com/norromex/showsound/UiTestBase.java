package com.norromex.showsound;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norromex.start.AppHost;
import com.norromex.stubserver.StubServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the server stand-in and drives the app from its launcher, as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class UiTestBase {
	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Starts the app from its launcher and waits for the start's refresh (the hot tab shows). */
	protected static Activity launchHome() throws Exception {
		Activity home = AppHost.launch();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return findText(root(), "搞笑") != null;
			}
		});
		AppHost.settle(300);
		return home;
	}

	protected static Activity front() {
		return AppHost.front();
	}

	protected static View root() {
		return front().getWindow().getDecorView();
	}

	protected static boolean waitFor(Callable<Boolean> condition) throws Exception {
		return AppHost.waitFor(condition, 10000);
	}

	/** The visible text view showing exactly this text, or null. */
	protected static TextView findText(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the text, or the nearest parent that takes taps. */
	protected static void tap(View root, String text) throws Exception {
		View view = findText(root, text);
		assertNotNull("no \"" + text + "\" on screen", view);
		while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		view.performClick();
		AppHost.settle(100);
	}

	protected static void tap(String text) throws Exception {
		tap(root(), text);
	}

	/** The list row holding this text. */
	protected static View row(String text) {
		View view = findText(root(), text);
		assertNotNull("no \"" + text + "\" on screen", view);
		while (!(view.getParent() instanceof android.widget.AdapterView)) {
			view = (View) view.getParent();
		}
		return view;
	}
}
