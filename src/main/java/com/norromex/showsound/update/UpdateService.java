/*
 * Runs one download per start command on its own thread. The file goes to Const.mAppPath, named by
 * the URL's last path segment, and a single custom notification is redrawn as the percentage
 * changes. onStartCommand puts the notification manager, channel, RemoteViews and builder into
 * fields before the thread starts, and showProgress reuses them for each redraw. When the loop
 * ends, the progress bar is hidden and the notification becomes dismissible with a done or failed
 * label. On success the installer is opened, and then that start is stopped.
 */
package com.norromex.showsound.update;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.norromex.showsound.R;
import com.norromex.showsound.mysound.model.Const;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the APK named by the extras "url" and "appName" into the app folder with a progress
 * notification, then opens the installer.
 */
public class UpdateService extends Service {

	private static final String CHANNEL_ID = "update";
	private static final int NOTIFICATION_ID = 0x7f0a0001;

	private NotificationManager mManager;
	private Notification.Builder mBuilder;
	private RemoteViews mViews;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// Without a URL nothing is downloaded and this start is stopped at once.
		if (intent == null || intent.getStringExtra("url") == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		final String appName = intent.getStringExtra("appName");
		final String url = intent.getStringExtra("url");

		mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_LOW));
		mViews = new RemoteViews(getPackageName(), R.layout.app_download_notification);
		mBuilder = new Notification.Builder(this, CHANNEL_ID).setSmallIcon(R.drawable.icon).setContent(mViews)
				.setOngoing(true);
		showProgress(appName + " 0%", 0);

		new Thread() {
			public void run() {
				// For example, a URL ending in /apk/xuan.apk saves to xuan.apk.
				File file = new File(Const.mAppPath, url.substring(url.lastIndexOf('/') + 1));
				boolean succ = false;
				try {
					file.getParentFile().mkdirs();
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(15000);
					int total = conn.getContentLength();
					InputStream in = conn.getInputStream();
					FileOutputStream out = new FileOutputStream(file);
					byte[] buffer = new byte[10240];
					int read, done = 0, lastPercent = 0;
					while ((read = in.read(buffer)) > 0) {
						out.write(buffer, 0, read);
						done += read;
						// Multiplying in long keeps done * 100 from overflowing int on large
						// files: 500,000 of 2,000,000 bytes gives 25. An unknown length (-1) keeps
						// the bar at 0.
						int percent = total > 0 ? (int) (done * 100L / total) : 0;
						// Redrawing only when the whole percent changes limits the notification to
						// about a hundred updates.
						if (percent != lastPercent) {
							lastPercent = percent;
							showProgress(appName + " " + percent + "%", percent);
						}
					}
					out.close();
					in.close();
					succ = true;
				} catch (Exception e) {
					e.printStackTrace();
				}

				mViews.setViewVisibility(R.id.update_notification_progressblock, View.GONE);
				mBuilder.setOngoing(false);
				showProgress(appName + (succ ? " 下载完成" : " 下载失败"), 100);
				if (succ) {
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					// Needed because the activity is started from a service rather than from an
					// activity.
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						startActivity(install);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Stops with this start's id, so a newer start that is still running keeps the
				// service alive.
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}

	private void showProgress(String text, int percent) {
		mViews.setTextViewText(R.id.update_notification_progresstext, text);
		mViews.setProgressBar(R.id.update_notification_progressbar, 100, percent, false);
		mManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
