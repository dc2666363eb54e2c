/* Stand-in for the WeChat SDK (outside code that can't be had here): a request, written to and read from Bundle extras. */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public abstract class BaseReq {

	public String transaction;

	public abstract int getType();

	public void toBundle(Bundle b) {
		b.putInt("_wxapi_command_type", getType());
		b.putString("_wxapi_basereq_transaction", transaction);
	}

	public void fromBundle(Bundle b) {
		transaction = b.getString("_wxapi_basereq_transaction");
	}
}
