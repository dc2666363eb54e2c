/* Stand-in for the WeChat SDK (outside code that can't be had here): WeChat asking the app for a message
 * (read from the launch extras) and the app's answer. */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class GetMessageFromWX {

	public static class Req extends BaseReq {

		public Req(Bundle b) {
			if (b != null) {
				fromBundle(b);
			}
		}

		public int getType() {
			return 3;
		}
	}

	public static class Resp extends BaseResp {

		public WXMediaMessage message;

		public int getType() {
			return 3;
		}

		public void toBundle(Bundle b) {
			super.toBundle(b);
			message.toBundle(b);
		}
	}
}
