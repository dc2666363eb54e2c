/*
 * Uploads a recorded sound and its picture for the current user as one multipart post, and acts as
 * its own response handler. onSuccess turns the server's answer into a FeedBase, saves a local
 * copy built from the same two files, and reports through the block stored at the start. The block
 * gets a FeedBase on success, or a message and an error code otherwise.
 */
package com.norromex.showsound.mysound.model.request;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.norromex.showsound.Util;
import com.norromex.showsound.dal.Sound;
import com.norromex.showsound.mysound.model.Const;
import com.norromex.showsound.mysound.model.FeedBase;
import com.norromex.showsound.mysound.model.UserAccount;
import com.norromex.showsound.utility.JsonHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;

public class UploadRequest extends RequestBase {
	private UploadRequestCompleteBlock _block;
	/**
	 * Kept so that onSuccess can copy the same files into my sounds.
	 */
	private String _soundFile;
	private String _picFile;
	
	public interface UploadRequestCompleteBlock {
		public void OnFinished(UploadRequest requst, boolean succeed, FeedBase feed, String strErrorMsg, Const.ErrorCode errorCode);
	}
	
	/**
	 * Posts the sound and picture as multipart "sound" and "pic", with uid, token, fid and content.
	 */
	public void uploadRequestWithSoundFile(String soundFile, String picFile, String content, String fid, UploadRequestCompleteBlock block)
	{
		// Stored first because the missing-file branch below already reports through it.
		_block = block;
		_soundFile = soundFile;
		_picFile = picFile;
		//--------------------------
		AsyncHttpClient client = Util.CreateAsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("uid", UserAccount.currentAccount().strUserID);
		params.put("token", UserAccount.currentAccount().strToken);
		params.put("fid", fid);
		params.put("content", content);
		try {
			// RequestParams throws FileNotFoundException for a missing file, so no request is sent
			// and the block gets kOtherError.
			params.put("sound", new File(soundFile));
			params.put("pic", new File(picFile));
		} catch (FileNotFoundException e) {
			_block.OnFinished(this, false, null, "文件不存在", Const.ErrorCode.kOtherError);
			return;
		}
		// This object is the response handler, so the answer arrives in onSuccess or onFailure
		// below.
		client.post("https://api.service-host.example/service/content/upload", params, this);
		//--------------------------
	}
	
	@Override
	public void onSuccess(String response) {
		//--------------------------
		Map<String,Object> json = JsonHelper.toMap(response);
		// A null map from JsonHelper is reported as a response format error.
		if (json == null) {
			_block.OnFinished(this, false, null, "服务器响应格式错误", Const.ErrorCode.kOtherError);
		} else {
			// 1 is success and carries the new "feed", -4 or -5 an invalid token; otherwise "msg" says why.
			int succ = (Integer) json.get("succ");
			FeedBase feed = null;
			// A succ of 1 whose "feed" is not a map leaves feed null and falls through to the msg
			// branch.
			if (succ == 1 && Map.class.isInstance(json.get("feed"))) {
				feed = FeedBase.feedWithServerDic((Map) json.get("feed"));
			}
			if (feed != null) {
				// keep a local copy in my sounds, so it plays without a download
				Sound.saveLocalData(_picFile, _soundFile, feed);
				_block.OnFinished(this, true, feed, null, Const.ErrorCode.kNoError);
			} else if (succ == -4 || succ == -5) {
				_block.OnFinished(this, false, null, "登录已失效，请重新登录", Const.ErrorCode.kInvalidTokenError);
			} else {
				// Without a "msg", a fixed upload-failed text is used.
				String msg = json.get("msg") != null ? json.get("msg").toString() : "上传失败";
				_block.OnFinished(this, false, null, msg, Const.ErrorCode.kOtherError);
			}
		}
		//--------------------------
	}
	
	@Override
	public void onFailure(Throwable error) {
		error.printStackTrace();
		_block.OnFinished(this, false, null, "网络连接失败", Const.ErrorCode.kNetworkError);
	}
}
