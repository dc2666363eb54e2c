/*
 * Tracks two "new content" badges in the default shared preferences. Online resources count as new
 * when the thumbsModifyDate read from the downloaded online-resource JSON differs from the date
 * last marked as watched. Local resources use a boolean that is set and cleared explicitly. Each
 * method fetches mPref on first use.
 */
package com.norromex.showsound.dal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norromex.download.DownloadService;
import com.norromex.showsound.mysound.model.Const;

import org.json.JSONObject;
import org.json.JSONTokener;

public class DalNewTips {
	
	SharedPreferences mPref = null;
	Context mContext  = null;

	public DalNewTips(Context context) {
		mContext  = context;
	}

	/**
	 * Returns "" if the file cannot be read or parsed, or if the key is missing.
	 */
	private static String getLastOnlineModifyDate() {

		String lastOnlineModifyDate = "";

		try
		{
        	String onlineDataFileName = Const.mOnlineResourcePathString;
   		
			String jsonString = DownloadService.readFileAsString(onlineDataFileName);
            JSONTokener jsonParser = new JSONTokener(jsonString);
            JSONObject jo = (JSONObject) jsonParser.nextValue();
            lastOnlineModifyDate = jo.getString("thumbsModifyDate");
		}	        
        catch( Exception ex )
        {
        }
       
        return lastOnlineModifyDate;
	}
    

	public boolean hasNewOnlineRes() {

		if (mPref == null) {
			mPref = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
		}

		final String lastOnlineModifyDate = getLastOnlineModifyDate();
		final String lastOnlineModifyDate_NewTipsWatched = mPref.getString(
				"lastOnlineModifyDate_NewTipsWatched", "");
		// Any difference counts, not only a newer date. If the file is unreadable and nothing was
		// ever watched, both values are "" and the result is false.
		if (lastOnlineModifyDate.compareTo(lastOnlineModifyDate_NewTipsWatched) != 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public void watchedNewOnlineRes() {

		if (mPref == null) {
			mPref = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
		}
		
		final String lastOnlineModifyDate = getLastOnlineModifyDate();
		// Storing the current date makes hasNewOnlineRes false until the file's date changes.
		mPref.edit().putString("lastOnlineModifyDate_NewTipsWatched", lastOnlineModifyDate).commit();
	}
	
	public void gotNewLocalRes() {

		if (mPref == null) {
			mPref = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
		}
		// Stays true until watchedNewLocalRes clears it.
		mPref.edit().putBoolean("new_tips_local", true).commit();
	}
	
	public boolean hasNewLocalRes() {

		if (mPref == null) {
			mPref = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
		}

		return mPref.getBoolean("new_tips_local", false);

	}
	
	public void watchedNewLocalRes() {

		if (mPref == null) {
			mPref = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
		}
		mPref.edit().putBoolean("new_tips_local", false).commit();
	}
}
