/*
 * Tells the server to end a session and ignores the outcome: no callback is taken, the response is
 * only logged, and a failure only prints a stack trace.
 */
package com.norromex.showsound.mysound.model.request;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.norromex.showsound.Util;

public class LogoutRequest extends RequestBase {
	public void startRequest(String userID, String token) {
        //--------------------------
		if ((userID == null) || (token == null))
		{
			//BAD CASE
		}
		else
		{
			
	        AsyncHttpClient client = Util.CreateAsyncHttpClient();
	        RequestParams params = new RequestParams();
	        params.put("uid", userID);
	        params.put("token", token);
	        
	        client.post("https://api.service-host.example/service/account/end_session", params, new AsyncHttpResponseHandler() {
	        	@Override
	            public void onSuccess(String response) {
	                //-----------------
	        		Log.d("logout", response);
	                //-----------------
	            }
	        	@Override
	            public void onFailure(Throwable error) {
	                error.printStackTrace();
	            }
			});
		}
        //--------------------------
		
	}
}
