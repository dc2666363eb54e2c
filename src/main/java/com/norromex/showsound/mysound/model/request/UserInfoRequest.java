/*
 * Fetches a user's display name and avatar path for a uid and token, and reports the outcome
 * through the block given to startRequest. The request object itself is passed to the HTTP client
 * as the response handler, so onSuccess and onFailure run as its callbacks, and each calls the
 * stored block once.
 */
package com.norromex.showsound.mysound.model.request;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.norromex.showsound.Util;
import com.norromex.showsound.mysound.model.Const;
import com.norromex.showsound.utility.JsonHelper;

import java.util.Map;

public class UserInfoRequest extends RequestBase {
	private UserInfoRequestCompleteBlock _block;
	
	public interface UserInfoRequestCompleteBlock {
		public void OnFinished(UserInfoRequest request, Const.ErrorCode errorcode, String userName, String avatarPath);
	}
	
	public void startRequest(String uid, String token, UserInfoRequestCompleteBlock block)
	{
		// Stored before the request goes out, since the callbacks read it.
		_block = block;
		//--------------------------
		AsyncHttpClient client = Util.CreateAsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("uid", uid);
		params.put("token", token);
		client.get("https://api.service-host.example/service/user/show", params, this);
		//--------------------------
	}
	
	@Override
	public void onSuccess(String response) {
		//--------------------------
		Map<String,Object> json = JsonHelper.toMap(response);
		if (json == null) {
			_block.OnFinished(this, Const.ErrorCode.kOtherError, null, null);
		} else {
			// 1 is success with "screen_name" and "avatar", -4 or -5 an invalid token.
			int succ = (Integer) json.get("succ");
			// Name and avatar come back only on success; every other outcome passes nulls.
			if (succ == 1) {
				_block.OnFinished(this, Const.ErrorCode.kNoError, (String) json.get("screen_name"), (String) json.get("avatar"));
			} else if (succ == -4 || succ == -5) {
				_block.OnFinished(this, Const.ErrorCode.kInvalidTokenError, null, null);
			} else {
				_block.OnFinished(this, Const.ErrorCode.kOtherError, null, null);
			}
		}
		//--------------------------
	}
	
	@Override
	public void onFailure(Throwable error) {
		error.printStackTrace();
		_block.OnFinished(this, Const.ErrorCode.kNetworkError, null, null);
	}
}
