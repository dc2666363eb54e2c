/*
 * Runs a sound upload and reports its end through the app-wide notification center rather than
 * through a callback to the caller. A shared instance is created lazily on first access. The
 * upload request calls back into an anonymous block, which on success adds the returned feed to
 * the logged-in account before it notifies.
 */
package com.norromex.showsound.mysound.model;

import com.norromex.showsound.mysound.model.request.UploadRequest;
import com.norromex.showsound.utility.NotificationCenter;

import java.util.HashMap;

public class UploadManager {
    private static UploadManager uInstance = null;
    
    boolean isUploading = false;
    
    
    public static UploadManager sharedManager() {
    	if (uInstance == null)
    	{
    		uInstance = new UploadManager();
    	}
    	return uInstance;
    }
    
    public UploadManager() {
    	isUploading = false;
    }
    
    public void uploadSoundFile(String soundFilePath, String picFilePath, String strContent, String strFID)
    {
    	UploadRequest request = new UploadRequest();
    	request.uploadRequestWithSoundFile(
    			soundFilePath, picFilePath, strContent, strFID,
    			new UploadRequest.UploadRequestCompleteBlock() 
    			{
					@Override
					public void OnFinished(UploadRequest requst, boolean succeed,
							FeedBase feed, String strErrorMsg, Const.ErrorCode errorCode) 
					{
						// Both outcomes post the same notification name, and listeners tell them
						// apart by the map. It is null on success; otherwise it carries "msg",
						// plus "error" for an invalid token.
						HashMap dict = new HashMap();
						dict.put("msg", strErrorMsg);
						if (errorCode == Const.ErrorCode.kInvalidTokenError) 
						{
							dict.put("error", "Token invalid!");
				        }
						if (succeed)
						{
							// The feed is added to the account before the notification goes out,
							// so listeners already see it.
							// Logged out meanwhile: there is no account to add it to.
							if (UserAccount.currentAccount().accountInfo != null)
								UserAccount.currentAccount().accountInfo.addFeed(feed);
							NotificationCenter.defaultCenter().postNotification("kUploadSuccess", null);
						}
						else
						{
							NotificationCenter.defaultCenter().postNotification("kUploadSuccess", dict);
						}
					}
    			});
    }
}
