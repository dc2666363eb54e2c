/* Stand-in for the WeChat SDK (outside code that can't be had here): a music link, written to Bundle extras. */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class WXMusicObject implements WXMediaMessage.IMediaObject {

	public String musicUrl;
	public String musicDataUrl;

	public void serialize(Bundle b) {
		b.putString("_wxmusicobject_musicUrl", musicUrl);
		b.putString("_wxmusicobject_musicDataUrl", musicDataUrl);
	}
}
