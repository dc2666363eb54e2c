/*
 * Fixed storage paths under the 117showsound folder on external storage, plus the account and
 * error enums used by the model and request classes.
 */
package com.norromex.showsound.mysound.model;

import android.os.Environment;

public class Const {
	/**
	 * Every path below is built from this root when the class loads.
	 */
	public static final String mAppPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/117showsound/";
	// downloaded categories: pkgs/<category>/<prefix>.mp3|.jpg, listed in pkgs/local.json
	public static final String mDownloadedResourcePathString = mAppPath + "pkgs/";
	public static final String mDownloadedsoundsPath = mDownloadedResourcePathString + "local.json";
	public static final String mMysoundsResourcePathString = mAppPath + "mySounds/";
	// hot sounds: hotsounds/index.json and hotsounds/<category>/<prefix>.mp3|.jpg
	public static final String mHotsoundsResourcePathString = mAppPath + "hotsounds/";
	public static final String mHotsoundsPath = mHotsoundsResourcePathString + "index.json";
	public static final String mOnlineResourcePathString = mAppPath + "online/index.json";
	public static final String mCateDownloadTimesPath = mAppPath + "counter.json";
	
	// per-user home folders: users/<uid>/
	public static String getLocalProductPath() {
		// For uid 42, the user's folder is mAppPath + "users/42/", where AccountInfo keeps
		// feeds.json.
		return mAppPath + "users/";
	}
	
	public enum AccountType {
		kSinaWeiboAccount,
		kFacebookAccount,
		kTencentWeiboAccount
	}
	
	/**
	 * kNoError marks success; UploadRequest reports kOtherError, kNetworkError and
	 * kInvalidTokenError.
	 */
	public enum ErrorCode {
		kNoError,
		kNetworkError,
		kOtherError,
		kInvalidTokenError,
		kLoginNoAccountError,
		kLoginWaitAcceptError,
		kLoginWrongPassError
	}
}
