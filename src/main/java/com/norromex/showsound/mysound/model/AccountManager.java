package com.norromex.showsound.mysound.model;

import com.norromex.showsound.AppDelegate;
import com.norromex.showsound.control.SinaWeiboManager;
import com.weibo.sdk.android.Oauth2AccessToken;

/**
 * The third-party account the user signs in with. Only Sina Weibo is in use.
 */
public class AccountManager {
	private static AccountManager instance = null;
	
	public Const.AccountType accountType = Const.AccountType.kSinaWeiboAccount;
	
	public static AccountManager sharedManager() {
		if (instance == null) {
			instance = new AccountManager();
		}
		return instance;
	}
	
	public void setAccountType(Const.AccountType type) {
		accountType = type;
	}
	
	public String accountID() {
		if (accountType == Const.AccountType.kSinaWeiboAccount) {
			return SinaWeiboManager.sharedManager().mSinaUid;
		}
		return null;
	}
	
	public String accountToken() {
		if (accountType == Const.AccountType.kSinaWeiboAccount) {
			return SinaWeiboManager.sharedManager().mSinaToken;
		}
		return null;
	}
	
	/**
	 * Forgets the Sina uid and token, in memory and in the preferences SinaWeiboManager keeps them in.
	 */
	public void clearAccounts() {
		SinaWeiboManager sina = SinaWeiboManager.sharedManager();
		sina.mSinaUid = "";
		sina.mSinaToken = "";
		sina.mSinaExpires = "";
		sina.mAccessToken = new Oauth2AccessToken("", "");
		AppDelegate.getSharedPreferences().edit().remove("sinaUserId").remove("sinaUserToken")
				.remove("sinaUserTokenExpires").commit();
	}
}
