/*
 * Asks the server to delete one feed, signing the call with the current account's ID and token,
 * and reports the result through a stored callback. The object is its own response handler, so the
 * block saved by deleteFid is the one that onSuccess or onFailure invokes.
 */
package com.norromex.showsound.mysound.model.request;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.norromex.showsound.Util;
import com.norromex.showsound.mysound.model.Const;
import com.norromex.showsound.mysound.model.UserAccount;
import com.norromex.showsound.utility.JsonHelper;

import java.util.Map;

public class ModifyInfoRequest extends RequestBase {
    private ModifyInfoCompleteBlock _block;
    
    public void deleteFid(String fid, ModifyInfoCompleteBlock block)
    {
    	_block = block;
        //--------------------------
        AsyncHttpClient client = Util.CreateAsyncHttpClient();
        RequestParams params = new RequestParams();
        // Credentials are read at call time from the shared account, so after logout both are
        // null.
        params.put("uid", UserAccount.currentAccount().strUserID);
        params.put("token", UserAccount.currentAccount().strToken);
        params.put("fid", fid);
        client.post("https://api.service-host.example/service/content/destroy", params, this);
        //--------------------------
    }
    
	@Override
	public void onSuccess(String response) {
        //--------------------------
        Map<String,Object> json = JsonHelper.toMap(response);
        if (json == null) {
      	  _block.OnFinished(this, Const.ErrorCode.kOtherError, false, "未知错误");
        } else {  
            int succ = (Integer) json.get("succ");
            // Only a succ of 1 counts as success. Every other value, like an unparsable body,
            // gives kOtherError with succeed false.
            if (succ == 1) {
          	 _block.OnFinished(this, Const.ErrorCode.kNoError, true, "删除成功");
            } 
            else
            {
              	_block.OnFinished(this, Const.ErrorCode.kOtherError, false, "未知错误");
            }
        }
        //--------------------------

	}
	@Override
    public void onFailure(Throwable error) {
		error.printStackTrace();
        // A network failure gets its own code, distinct from the one for a server refusal.
        _block.OnFinished(this, Const.ErrorCode.kNetworkError, false, "网络连接失败");
	}
	public interface ModifyInfoCompleteBlock {
		public void OnFinished(ModifyInfoRequest requst, Const.ErrorCode errorCode, boolean succeed, String strInfo);
	}

}
