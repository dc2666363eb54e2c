/* Stand-in for the WeChat SDK (outside code that can't be had here): a response, written to Bundle extras. */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public abstract class BaseResp {

	public String transaction;

	public abstract int getType();

	public void toBundle(Bundle b) {
		b.putInt("_wxapi_command_type", getType());
		b.putString("_wxapi_baseresp_transaction", transaction);
	}
}
