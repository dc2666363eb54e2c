/* Stand-in for the WeChat SDK (outside code that can't be had here): WeChat counts as installed when package
 * com.tencent.mm is; a send starts an Intent to that package carrying the request or response as extras. */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {
			public boolean registerApp(String appId) {
				return true;
			}

			public boolean isWXAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			public boolean sendReq(BaseReq req) {
				Bundle b = new Bundle();
				req.toBundle(b);
				return send(b);
			}

			public boolean sendResp(BaseResp resp) {
				Bundle b = new Bundle();
				resp.toBundle(b);
				return send(b);
			}

			private boolean send(Bundle b) {
				if (!isWXAppInstalled()) {
					return false;
				}
				Intent intent = new Intent("com.tencent.mm.sdk.SEND");
				intent.setPackage("com.tencent.mm");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtras(b);
				context.startActivity(intent);
				return true;
			}
		};
	}
}
