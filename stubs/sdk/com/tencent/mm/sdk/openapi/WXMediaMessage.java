/* Stand-in for the WeChat SDK (outside code that can't be had here): a media message, written to Bundle extras. */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class WXMediaMessage {

	public interface IMediaObject {
		void serialize(Bundle b);
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public void toBundle(Bundle b) {
		b.putString("_wxobject_title", title);
		b.putString("_wxobject_description", description);
		b.putByteArray("_wxobject_thumbdata", thumbData);
		if (mediaObject != null) {
			mediaObject.serialize(b);
		}
	}
}
