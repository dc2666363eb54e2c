/*
 * Sends a login for a third-party account, or an invite acceptance, and turns the server's JSON
 * answer into an error code for a stored callback. The request object is its own response handler,
 * so each call stores the block that onSuccess or onFailure later invokes, and a second call on
 * the same object replaces it. The token goes under a parameter name chosen by account type, and
 * the numeric "succ" field decides which code the block receives.
 */
package com.norromex.showsound.mysound.model.request;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.norromex.showsound.Util;
import com.norromex.showsound.mysound.model.AccountInfo;
import com.norromex.showsound.mysound.model.Const;
import com.norromex.showsound.utility.JsonHelper;

import java.util.Map;

public class LoginRequest extends RequestBase {	
    private LoginCompleteBlock _block;
    
    public interface LoginCompleteBlock {
        public void OnFinished(LoginRequest requst, Const.ErrorCode errorcode, String userId, String strToken, AccountInfo accountInfo);
    }	
    
 
    public void loginWith3thAccount(String accountID, String accountToken, Const.AccountType accountType, LoginCompleteBlock completeBlock) {
        _block = completeBlock;
        
        //--------------------------
        AsyncHttpClient client = Util.CreateAsyncHttpClient();
        RequestParams params = new RequestParams();
        // Account types other than the three listed send no token, only the username.
        if (accountType == Const.AccountType.kSinaWeiboAccount)
        {
        	params.put("sina_token", accountToken);
        }
        else if (accountType == Const.AccountType.kFacebookAccount)
        {
        	params.put("fb_token", accountToken);
        }
        else if (accountType == Const.AccountType.kTencentWeiboAccount)
        {
        	params.put("tencent_token", accountToken);
        }
        params.put("username", accountID);
        client.post("https://api.service-host.example/service/account/login", params, this);
        //--------------------------
    }
    
    public void acceptInvite(String accountID, String accountToken, String uid, Const.AccountType accountType, LoginCompleteBlock completeBlock)
    {
        _block = completeBlock;
        AsyncHttpClient client = Util.CreateAsyncHttpClient();
        RequestParams params = new RequestParams();
        
        if (accountType == Const.AccountType.kSinaWeiboAccount)
        {
        	params.put("sina_token", accountToken);
        }
        else if (accountType == Const.AccountType.kFacebookAccount)
        {
        	params.put("fb_token", accountToken);
        }
        else if (accountType == Const.AccountType.kTencentWeiboAccount)
        {
        	params.put("tencent_token", accountToken);
        }
        params.put("username", accountID);
        // Uses the same parameters as a login plus the inviting user's ID, posted to a different
        // endpoint.
        params.put("from_uid", uid);
        
        client.post("https://api.service-host.example/service/", params, this);
    }
    
    @Override
    public void onSuccess(String response) {
        //--------------------------
          Map<String,Object> json = JsonHelper.toMap(response);
          if(json ==  null){
        	  // A body that is not a JSON object gives kOtherError with no ID or token.
        	  _block.OnFinished(this, Const.ErrorCode.kOtherError, null, null, null);
          } else {  
              // Expects "succ" as an integer. The branches map 1 to success, -1 to no account, -2
              // to awaiting acceptance, -3 to a wrong password, -4 and -5 to an invalid token, and
              // any other value to kOtherError.
              int succ = (Integer) json.get("succ");
              if (succ == 1) {
            	 String userId = null;
            	 // A success without "uid" or "token" still reports kNoError and passes null for
            	 // the missing value.
            	 if (json.containsKey("uid")) {
            		 userId = (String) json.get("uid");
            	 }
            	 String token = null;
            	 if (json.containsKey("token")) {
            		 token = (String) json.get("token");
            	 }
            	 // The account info argument is null in every branch here; the caller builds its
            	 // own.
            	 _block.OnFinished(this, Const.ErrorCode.kNoError, userId, token, null);
              } else if (succ == -1) {
              	_block.OnFinished(this, Const.ErrorCode.kLoginNoAccountError, null, null, null);
              } else if (succ == -2) {
              	_block.OnFinished(this, Const.ErrorCode.kLoginWaitAcceptError, null, null, null);
              } else if (succ == -3) {
              	_block.OnFinished(this, Const.ErrorCode.kLoginWrongPassError, null, null, null);
              } else if (succ == -4 || succ == -5) { 
              	_block.OnFinished(this, Const.ErrorCode.kInvalidTokenError, null, null, null);
                } else {
            	_block.OnFinished(this, Const.ErrorCode.kOtherError, null, null, null);
              }
          }
        //--------------------------
    }
    @Override
    public void onFailure(Throwable error) {
        // A transport failure, where no body is parsed, is reported as kNetworkError.
        _block.OnFinished(this, Const.ErrorCode.kNetworkError, null, null, null);
        error.printStackTrace();
    }
    
    enum LoginType {
        kLoginNormal,
        kLoginFrom3Party,
        kLoginFromInvite
    }

}
