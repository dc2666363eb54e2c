/*
 * Sends a music-type media message to WeChat through a shared IWXAPI, either answering a request
 * that came from WeChat or starting a new share to a chosen scene. No code in this class assigns
 * mWeixin, so until it is set, isWeixinInstalled returns false and doSendToWenxin does nothing.
 */
package com.norromex.showsound.control;

import com.tencent.mm.sdk.openapi.GetMessageFromWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXMusicObject;

public class WeixinManager {

	private static WeixinManager instance = null;

	public IWXAPI mWeixin;

	/**
	 * Uses double-checked locking so the lock is only taken while the instance is still null.
	 */
	public static WeixinManager sharedManager() {
		if (instance == null) {
			synchronized (WeixinManager.class) {
				if (instance == null) {
					instance = new WeixinManager();
				}
			}
		}
		return instance;
	}

	private WeixinManager() {

	}

	public boolean isWeixinInstalled() {

		return mWeixin == null ? false: mWeixin.isWXAppInstalled();
	}

	public void doSendToWenxin(boolean fromWeixin, byte[] thumbData, String soundUrl,
			String picUrl, String description, String transaction, int scene) {

		// Any missing API, thumbnail or sound URL makes the call return silently.
		if (mWeixin != null && thumbData != null && soundUrl != null) {
			// Every Throwable is swallowed, so callers never learn whether the send failed.
			try {
				WXMediaMessage msg = new WXMediaMessage();
				WXMusicObject musicObject = new WXMusicObject();

				msg.title = "语音表情";
				msg.thumbData = thumbData;
				msg.description = description;
				musicObject.musicDataUrl = soundUrl;
				// soundUrl and picUrl are appended as given, without URL encoding.
				musicObject.musicUrl = "http://play.example/sound_play/index.htm?sid=" + soundUrl + "&pid=" + picUrl;
				msg.mediaObject = musicObject;

				if (fromWeixin) {
					// 提取信息回复
					GetMessageFromWX.Resp resp = new GetMessageFromWX.Resp();
					// The incoming transaction is echoed back so WeChat can match this response to
					// its request.
					resp.transaction = transaction;
					resp.message = msg;
					mWeixin.sendResp(resp);
				} else {
					// 主动发送
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					// A new share gets its own id, such as "music" followed by the current
					// milliseconds.
					req.transaction = buildTransaction("music");
					req.message = msg;
					req.scene = scene;
					mWeixin.sendReq(req);
				}
			} catch (Throwable th) {
			}
		}
	}

	/**
	 * Without a type, the id is just the millisecond time string.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}
}
