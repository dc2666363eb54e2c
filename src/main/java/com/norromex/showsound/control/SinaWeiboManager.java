/*
 * Wraps Sina Weibo single sign-on login and logout, keeping the user's uid, token and expiry in
 * the app's shared preferences and reporting each outcome to one delegate. The constructor loads
 * the saved values once. The auth listener stores new values in the fields and posts a message to
 * a Handler, which saves or clears the preferences and then calls the delegate. Logout clears
 * WebView cookies and then posts its own message. If no delegate is set when a message is handled,
 * nothing is saved or cleared and no callback is made.
 */
package com.norromex.showsound.control;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.sso.SsoHandler;
import com.norromex.showsound.AppDelegate;

public class SinaWeiboManager {
	
	/**
	 * Callbacks made from mHandler, so they run on the thread whose Looper created this manager.
	 */
	public interface SinaWeiboManagerDelegate {
		public void sinaweiboDidLogin();
		public void sinaweiboLoginFailed();
		public void sinaweiboLoginCancelled();
		public void sinaweiboDidLogout();
		public void sinaweiboStatusPosted();
		public void sinaweiboStatusFailed();
		public void sinaweiboTokenInvalid();
	}
	
	/**
	 * Values of Message.what posted to mHandler; login failure and SDK exceptions share
	 * SINA_ERROR.
	 */
	final static int SINA_LOGIN_SUCC = 0;
	final static int SINA_LOGOUT_SUCC = 1;
	final static int SINA_ERROR = 2;
	final static int SINA_CANCEL = 3;
	
	/**
	 * Created lazily by sharedManager.
	 */
	private static SinaWeiboManager instance = null;
	public SinaWeiboManagerDelegate delegate = null;
	
	public SsoHandler mSsoHandler = null;
    public String mSinaUid = "";
    public String mSinaToken = "";
    public String mSinaExpires = "";
    public Oauth2AccessToken mAccessToken;
	
	private Handler mHandler;
	
	public static SinaWeiboManager sharedManager() {
		
		if (instance == null) {
			instance = new SinaWeiboManager();
		}
		return instance;
	}
	
	/**
	 * Saved values are read once here; expiry defaults to "0" while token and uid default to "".
	 * Handler() binds to the calling thread's Looper, so the first construction must happen on a
	 * thread that has one, normally the UI thread.
	 */
	public SinaWeiboManager() {
		SharedPreferences sp = AppDelegate.getSharedPreferences();
		mSinaExpires = sp.getString("sinaUserTokenExpires", "0");
		mSinaToken = sp.getString("sinaUserToken", "");
		mSinaUid = sp.getString("sinaUserId", "");
		mAccessToken = new Oauth2AccessToken(mSinaToken, mSinaExpires);
		
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				
				// Returning here skips all persistence, so a logout with no delegate leaves the
				// fields and saved values unchanged.
				if(delegate == null) {
					return;
				}
				
				SharedPreferences sp = AppDelegate.getSharedPreferences();
				
				switch(msg.what) {
				case SINA_LOGIN_SUCC:
					// Each key is written and committed on its own, using fields that onComplete
					// set before posting.
					sp.edit().putString("sinaUserTokenExpires", mSinaExpires).commit();
					sp.edit().putString("sinaUserToken", mSinaToken).commit();
					sp.edit().putString("sinaUserId", mSinaUid).commit();
					delegate.sinaweiboDidLogin();
					break;
				case SINA_ERROR:
					delegate.sinaweiboLoginFailed();
					break;
				case SINA_CANCEL:
					delegate.sinaweiboLoginCancelled();
					break;
					
				case SINA_LOGOUT_SUCC:
					// Logout resets expiry to "" rather than the constructor's "0" default.
					mSinaExpires = "";
					mSinaToken = "";
					mSinaUid = "";
					mAccessToken = new Oauth2AccessToken(mSinaToken, mSinaExpires);
					sp.edit().putString("sinaUserTokenExpires", mSinaExpires).commit();
					sp.edit().putString("sinaUserToken", mSinaToken).commit();
					sp.edit().putString("sinaUserId", mSinaUid).commit();
					delegate.sinaweiboDidLogout();
					break;
				}
			}
		};
	}
	
	/**
	 * Validity comes entirely from the SDK token built from the stored token and expiry strings.
	 */
	public boolean isLoggedIn() {
		return mAccessToken.isSessionValid();
	}

	public void logIn(Activity root) {
        Weibo sinaweibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY",
				"http://callback.example/service/sina/callback",
				"email,direct_messages_read,direct_messages_write,"
         		+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
         		+ "invitation_write");
        
        mSsoHandler = new SsoHandler(root, sinaweibo);
        // Results return through AuthDialogListener, which only records values and posts to
        // mHandler.
        mSsoHandler.authorize(new AuthDialogListener(), null);        
    }
	
	public void logOut() {
		// CookieSyncManager must exist before CookieManager can be used on older Android versions;
		// clearing all cookies also drops any web login session.
		CookieSyncManager.createInstance(AppDelegate.getApp());
    	CookieManager cookieManager = CookieManager.getInstance();
    	cookieManager.removeAllCookie();
    	
        Message msg = mHandler.obtainMessage(SINA_LOGOUT_SUCC, 0, 0);
		mHandler.sendMessage(msg);
	}
	
	
    /**
     * Runs SDK callbacks and forwards them to mHandler as messages; onError and onWeiboException
     * both become SINA_ERROR.
     */
    class AuthDialogListener implements WeiboAuthListener {

    	@Override
        public void onComplete(Bundle values) {
            String token = values.getString("access_token");
            // expires_in is kept exactly as the SDK returned it and passed straight to
            // Oauth2AccessToken.
            mSinaExpires = values.getString("expires_in");
            mSinaUid = values.getString("uid");
            mSinaToken = token;
        	mAccessToken = new Oauth2AccessToken(mSinaToken, mSinaExpires);

            Message msg = mHandler.obtainMessage(SINA_LOGIN_SUCC, 0, 0);
            mHandler.sendMessage(msg);
        }

    	@Override
        public void onError(WeiboDialogError e) {
        	Message msg = mHandler.obtainMessage(SINA_ERROR, 0, 0);
            mHandler.sendMessage(msg);
        }

    	@Override
        public void onCancel() {
        	Message msg = mHandler.obtainMessage(SINA_CANCEL, 0, 0);
            mHandler.sendMessage(msg);
        }

		@Override
		public void onWeiboException(WeiboException exception) {
			Message msg = mHandler.obtainMessage(SINA_ERROR, 0, 0);
            mHandler.sendMessage(msg);
		}
    }
	
}
