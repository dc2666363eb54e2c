/*
 * Holds the single signed-in user (ID, token, name and avatar), mirrored in the app's shared
 * preferences so that a restart restores the session. The first call to the accessor builds the
 * instance from those preferences. When both ID and token are present, it also creates the account
 * info object and asks the server for the name and avatar. Third-party login stores the new
 * credentials, repeats that loading step, then posts a notification and calls the delegate. Logout
 * tells the server, clears the fields and removes the stored keys.
 */
package com.norromex.showsound.mysound.model;

import android.content.SharedPreferences;

import com.norromex.showsound.AppDelegate;
import com.norromex.showsound.mysound.model.request.LoginRequest;
import com.norromex.showsound.mysound.model.request.LogoutRequest;
import com.norromex.showsound.mysound.model.request.UserInfoRequest;
import com.norromex.showsound.utility.NotificationCenter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UserAccount {
	/**
	 * These are the keys under which the session is kept in shared preferences; the constructor,
	 * login and logout all use them.
	 */
	public static final String kUserID = "userID";
	public static final String kToken = "token";
	public static final String kAvatar = "avatar";
	public static final String KName = "name";
	
    static private UserAccount instance = null;

    public UserAccountDelegate 	delegate=null;
    
    public String 	strName=null;
    public String	strAvatar=null;
    public String 	strUserID=null;
    public String  strToken=null;

    public AccountInfo accountInfo = null;

    
    /**
     * Creates the instance lazily. loadAccountInfo runs here and after a successful login, so a
     * restored session triggers one user info request.
     */
    public static UserAccount currentAccount() {
    	if (instance == null)
    	{
    		instance = new UserAccount();
    		instance.loadAccountInfo();
    	}
    	return instance;
    }
    /**
     * Shuts down the account info and forgets the instance without touching stored preferences, so
     * the next access rebuilds the session from storage.
     */
    static public void shutdown() {
      	if (instance != null)
      	{
      		if (instance.accountInfo != null)
      			instance.accountInfo.shutdown();
      	}
        instance = null;
    }

    
    private UserAccount() {
        SharedPreferences sp = AppDelegate.getSharedPreferences();
        String userid = sp.getString(kUserID, null);
        String token = sp.getString(kToken, null);
        // ID and token are taken only as a pair. If either is missing or empty, both stay null and
        // isLogin returns false.
        if (userid != null && token != null &&
                userid.length() > 0 && token.length() > 0)
        {
        	strUserID = userid;
        	strToken = token;
        }
        
        String avatar = sp.getString(kAvatar, null);
        if (avatar != null)
        {
            strAvatar = avatar;
        }
        
        String name = sp.getString(KName, null);
        if (name != null)
        {
            strName = name;
        }
        
    }

    
    public boolean isLogin() {
    	return strUserID != null && strUserID.length() > 0 && strToken != null && strToken.length() > 0;
    }

    public void logout() {
    	if (isLogin())
    	{
    		LogoutRequest request = new LogoutRequest();
    		// The request is sent before the fields are cleared, because it needs the current ID
    		// and token.
    		request.startRequest(strUserID, strToken);
    		
        	if (accountInfo != null) {
        		accountInfo.logout();
        	}
        	strUserID = null;
        	strToken = null;
        	strName = null;
            strAvatar = null;
            accountInfo = null;
            
            SharedPreferences sp = AppDelegate.getSharedPreferences();
            sp.edit().remove(kUserID).commit();
            sp.edit().remove(kToken).commit();
            sp.edit().remove(KName).commit();
            sp.edit().remove(kAvatar).commit();
    	}
    }

    public String homeDirectory() {
    	String strPath = Const.getLocalProductPath();
        if (strPath == null) 
        {
            strPath = null;
        } 
        else
        {
        	// Appends the user ID as a folder and creates it if absent. For example, a product
        	// path of "/data/p/" and ID "42" give "/data/p/42/".
        	strPath += strUserID + "/";
            File f = new File(strPath);
            if(!f.isDirectory()){
                f.mkdirs();
            }
        }
        return strPath;
    }
    
    //自动完成Account载入过程
    void loadAccountInfo() {
    	if (isLogin())
    	{
    		// make sure the user's home directory exists
    		homeDirectory();
    		accountInfo = new AccountInfo();
    		accountInfo.initWithId(strUserID);
    		
    		// The answer arrives asynchronously and may update name and avatar after this method
    		// has returned.
    		getUserInfo(strUserID, strToken);
    	}
	}
    
    public void getUserInfo(String userId, String token) {
		UserInfoRequest request = new UserInfoRequest();
		request.startRequest(
				userId, token,
    			new UserInfoRequest.UserInfoRequestCompleteBlock() {
					@Override
					public void OnFinished(UserInfoRequest request,
							Const.ErrorCode errorcode, String userName, String avatarPath) {
						// In memory, a null value keeps the old name or avatar, but both values
						// are written to preferences exactly as the server returned them.
						if (errorcode == Const.ErrorCode.kNoError) {
							if (avatarPath != null)
							{
								strAvatar = avatarPath;
							}
							if (userName != null)
							{
								strName = userName;
							}
						    SharedPreferences sp = AppDelegate.getSharedPreferences();
				        	sp.edit().putString(KName, userName).commit();
			        		sp.edit().putString(kAvatar, avatarPath).commit();
				        	}
					}
		});
		
	}
    /////////////   region UserAccount:  logicalPart    /////////////////
    
    public void loginWith3thAccount(String accountID, String accountToken) {
    	LoginRequest request = new LoginRequest();
    	request.loginWith3thAccount(
    			accountID, accountToken, AccountManager.sharedManager().accountType,
    			new LoginRequest.LoginCompleteBlock() {
    		
    				@Override
    				public void OnFinished(LoginRequest requst, Const.ErrorCode errorcode,
    						String userID, String token, AccountInfo info) {
    					if (errorcode == Const.ErrorCode.kNoError) 
    					{
							strUserID = userID;
							strToken = token;
							
				        	SharedPreferences sp = AppDelegate.getSharedPreferences();
				        	sp.edit().putString(kUserID, userID).commit();
							sp.edit().putString(kToken, token).commit();
							// Credentials are set and saved first because loadAccountInfo checks
							// isLogin and uses them to build the account info.
							loadAccountInfo();
							
							HashMap userInfo = new HashMap();
					        NotificationCenter.defaultCenter().postNotification("kLoginCompleted", userInfo);

							if (delegate != null) 
							{
								Map dict = new HashMap();
								dict.put("kLoginErrorCode", errorcode);
								delegate.onLoginComplete(dict);
							}
    					} 
    					else
    					{
    						// On failure accountInfo is cleared and the delegate is told why. The
    						// user ID and token keep their old values.
    						accountInfo = null;
							if (delegate != null) 
							{
								Map dict = new HashMap();
								dict.put("kLoginErrorCode", errorcode);
								dict.put("kLoginErrorMsg", AppDelegate.getApp().getString(com.norromex.showsound.R.string.login_failed));
								delegate.onLoginComplete(dict);
							}
    					}
    				}
    	});
	}
	 
    /**
     * Called after each login answer. The map holds "kLoginErrorCode", and "kLoginErrorMsg" on failure.
     */
    public interface UserAccountDelegate {
    	  public void onLoginComplete(Map dic);
    	}

    public void loginFromInvite(String userName, String avatarUrl, String uid) {
    	
    }
}
