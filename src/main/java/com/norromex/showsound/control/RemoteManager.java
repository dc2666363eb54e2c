/*
 * Fetches a small plain-text config from a server and keeps its switches in SharedPreferences.
 * updateConfig reads the response in a background task, then onPostExecute splits it on whitespace
 * and stores tokens by position: 0 heart, 1 banner1, 2 banner2, 3 smart update, 4 Umeng apps, 5
 * wall channel. The getters read those preferences, with fixed defaults when a value was never
 * stored or preferences are unavailable.
 */
package com.norromex.showsound.control;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.norromex.showsound.AppDelegate;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class RemoteManager {
	static RemoteManager instance = null;
	SharedPreferences mPreferences = null;
	
	/**
	 * Created on the first call.
	 */
	public static RemoteManager sharedManager() {
		    if (instance == null) {
		    	instance = new RemoteManager();
		    }
		    return instance;
    }
	
    private RemoteManager() {
    	mPreferences = AppDelegate.getSharedPreferences();
    }
    
    static final String SERVICE_URL_PREFIX = 
    		"http://config-cdn.example/GifShowsound/online/config_android.txt";
    
	static final String KEY_SHOW_HEART = "showHeart";
	static final String KEY_SHOW_BANNER1 = "showBanner1";
	static final String KEY_SHOW_BANNER2 = "showBanner2";
	static final String KEY_SMART_UPDATE = "smartupdate";
	static final String KEY_UMENG_APPS = "umengapps";
	static final String KEY_WALL_CHANNEL = "kWallChannel";
	
	public boolean showHeart(){
		if(mPreferences != null){
			return mPreferences.getBoolean(KEY_SHOW_HEART, false);
		}else{
			return false;
		}
	}

	public boolean showBanner1(){
		if(mPreferences != null){
			return mPreferences.getBoolean(KEY_SHOW_BANNER1, false);
		}else{
			return false;
		}
	}

	public boolean showBanner2(){
		if(mPreferences != null){
			return mPreferences.getBoolean(KEY_SHOW_BANNER2, false);
		}else{
			return false;
		}
	}

	/**
	 * Unlike the other switches, this one defaults to true, so smart update stays on until the
	 * server sends a token other than "1".
	 */
	public boolean smartUpdate(){
		if(mPreferences != null){
			return mPreferences.getBoolean(KEY_SMART_UPDATE, true);
		}else{
			return true;
		}
	}
	
	public boolean showUmengApps(){
		if(mPreferences != null){
			return mPreferences.getBoolean(KEY_UMENG_APPS, false);
		}else{
			return false;
		}
	}
	
	/**
	 * Defaults to 1 when nothing is stored, but returns -1 when preferences are null.
	 */
	public int adWallChannel(){
		if(mPreferences != null){
			return mPreferences.getInt(KEY_WALL_CHANNEL, 1);
		}else{
			return -1;
		}
	}
	
	/**
	 * Returns the same title for every channel.
	 */
	public String getAppWallName(int channel){
		return "精彩推荐";
	}

    public void updateConfig() {
    	
    	mPreferences = AppDelegate.getSharedPreferences();
    	AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
		    	// Stays "" when any step throws, so a failed fetch reaches onPostExecute as an
		    	// empty string.
		    	String responseStr = "";
		    	try{
					URL url = new URL(SERVICE_URL_PREFIX);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setReadTimeout(5 * 1000);
					connection.setRequestMethod("GET");
					InputStream inStream = connection.getInputStream();
					
					BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
					StringBuffer buffer = new StringBuffer();
					String line = "";
					while((line = reader.readLine()) != null){
						// readLine drops line breaks, so "\n" is appended to keep tokens on
						// separate lines apart. For example, "1 0" and "1" become "1 0\n1\n".
						buffer.append(line).append("\n");
					}
					
					responseStr = buffer.toString();
					reader.close();
					connection.disconnect();
	
		    	}catch(Exception e){
		    		;
		    	}
				return responseStr;
			}
		    
		    @Override  
		    protected void onPostExecute(String response) {
		        if (response != null) {
		        	// analyse data
		        	String strArray[] = response.trim().split("\\s+");
		        	if(strArray.length >= 3){
		        		String tmp = strArray[0];
		        		mPreferences.edit().putBoolean(KEY_SHOW_HEART, tmp.compareTo("1") == 0).commit();
			        
			        	tmp = strArray[1];
		        		mPreferences.edit().putBoolean(KEY_SHOW_BANNER1, tmp.compareTo("1") == 0).commit();

			        	tmp = strArray[2];
		        		mPreferences.edit().putBoolean(KEY_SHOW_BANNER2, tmp.compareTo("1") == 0).commit();

		        		// Tokens 3 to 5 are optional. A response with three tokens updates only
		        		// the first three keys and leaves the rest as previously stored.
		        		if(strArray.length > 3){
				        	tmp = strArray[3];
			        		mPreferences.edit().putBoolean(KEY_SMART_UPDATE, tmp.compareTo("1") == 0).commit();
		        		}
		        		
		        		if(strArray.length > 4){
				        	tmp = strArray[4];
			        		mPreferences.edit().putBoolean(KEY_UMENG_APPS, tmp.compareTo("1") == 0).commit();
		        		}
		        		
		        		if(strArray.length > 5){
				        	tmp = strArray[5];
			        		// The sixth token is parsed as an integer, unlike the "1" checks
			        		// above.
			        		mPreferences.edit().putInt(KEY_WALL_CHANNEL, Integer.valueOf(tmp)).commit();
		        		}
		        	}
		        }
		    }
    	};
    	task.execute();
    	

    }

}
