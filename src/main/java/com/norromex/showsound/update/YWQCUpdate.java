/*
 * Fetches a JSON version record and compares its versionCode with the installed package's. When
 * the record is newer, a dialog titled with versionName and showing desc offers the download, and
 * its positive button starts UpdateService with the app name and URL. checkUpdate stays silent
 * unless an update exists, while forceUpdate also shows a toast when the installed version is
 * current.
 */
package com.norromex.showsound.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.norromex.showsound.R;
import com.norromex.showsound.Util;

import org.json.JSONObject;

/**
 * Reads the latest version from the config host; a newer versionCode offers the download, which
 * UpdateService does.
 */
public class YWQCUpdate {

	private Context mContext;

	public YWQCUpdate(Context context) {
		mContext = context;
	}

	public void checkUpdate() {
		check(false);
	}

	/** Like checkUpdate, and also says when no newer version exists. */
	public void forceUpdate() {
		check(true);
	}

	private void check(final boolean force) {
		Util.CreateAsyncHttpClient().get("http://config-cdn.example/GifShowsound/update/version_android.json",
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String response) {
						try {
							JSONObject json = new JSONObject(response);
							int current = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
							// For example, 12 on the server against 11 installed shows the dialog;
							// equal codes do not. A missing versionCode or url throws and is only
							// logged, while optString leaves an empty title or message.
							if (json.getInt("versionCode") > current) {
								showUpdateDialog(json.optString("versionName"), json.getString("url"), json.optString("desc"));
							} else if (force) {
								Toast.makeText(mContext, R.string.soft_update_no, Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable error) {
						// Network failures are only logged, even for forceUpdate.
						error.printStackTrace();
					}
				});
	}

	private void showUpdateDialog(String versionName, final String url, String desc) {
		new AlertDialog.Builder(mContext).setTitle(versionName).setMessage(desc)
				.setPositiveButton(R.string.soft_updating, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(mContext, UpdateService.class);
						intent.putExtra("appName", mContext.getString(R.string.app_name));
						intent.putExtra("url", url);
						intent.putExtra("packageName", mContext.getPackageName());
						mContext.startService(intent);
					}
				}).setNegativeButton(R.string.soft_update_cancel, null).show();
	}
}
