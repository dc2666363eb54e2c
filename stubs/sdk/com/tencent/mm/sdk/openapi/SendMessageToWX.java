/* Stand-in for the WeChat SDK (outside code that can't be had here): a message the app sends to WeChat. */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class SendMessageToWX {

	public static class Req extends BaseReq {

		public WXMediaMessage message;
		public int scene;

		public int getType() {
			return 2;
		}

		public void toBundle(Bundle b) {
			super.toBundle(b);
			message.toBundle(b);
			b.putInt("_wxapi_sendmessagetowx_req_scene", scene);
		}
	}
}
