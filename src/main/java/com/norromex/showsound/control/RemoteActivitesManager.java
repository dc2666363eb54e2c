/*
 * Keeps per-category promotional entries from a JSON file cached on disk. The singleton
 * constructor parses that file once: it stores the activity_show flag in SharedPreferences and,
 * when the flag is on, fills a list of ActivityObject. updateConfig downloads a new copy to the
 * same path in the background. The list is parsed only in the constructor, so a download takes
 * effect the next time the singleton is created. The query methods look up a category by name and
 * read one field of its entry, returning false or null when no entry matches.
 */
package com.norromex.showsound.control;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.norromex.download.DownloadService;
import com.norromex.showsound.AppDelegate;
import com.norromex.showsound.mysound.model.Const;
import com.norromex.showsound.utility.JsonHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class RemoteActivitesManager {
	static RemoteActivitesManager instance = null;
	SharedPreferences mPreferences = null;
	
	/**
	 * Created on the first call. The constructor reads the cached file at that moment.
	 */
	public static RemoteActivitesManager sharedManager() {
		    if (instance == null) {
		    	instance = new RemoteActivitesManager();
		    }
		    return instance;
    }
	
    private RemoteActivitesManager() {
    	// Preferences must be fetched before loadActivityConfig, which writes the show flag into
    	// them.
    	mPreferences = AppDelegate.getSharedPreferences();
    	loadActivityConfig();
    }
    
	private static final String ACTIVITY_CONFIG_URL = 
			"https://config-cdn.example/GifShowsound/activity/config_android.json";
    private static final String ACTIVITY_LOCAL_PATH;
    static {
    	// The cache file sits at activity/config.json under Const.mAppPath. updateConfig writes
    	// it, and loadActivityConfig reads it.
    	ACTIVITY_LOCAL_PATH = Const.mAppPath + "activity/config.json";
    }
    public void updateConfig() {
    	
    	mPreferences = AppDelegate.getSharedPreferences();
    	AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
		    	boolean success = true;
		    
		    	try{
					// Keeps everything up to and including the last slash, so
					// "…/activity/config.json" becomes "…/activity/". mkdirs then creates that
					// folder if it is missing.
					String tmpFilePath = ACTIVITY_LOCAL_PATH.substring(0, ACTIVITY_LOCAL_PATH.lastIndexOf('/') + 1);
					File file = new File(tmpFilePath);
					file.mkdirs();
		
					URL url = new URL(ACTIVITY_CONFIG_URL);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					// A 5 * 1000 = 5000 ms read timeout. Expiry throws, and the task reports
					// failure.
					connection.setReadTimeout(5 * 1000);
					//set the request method to Get
					connection.setRequestMethod("GET");
					// An uncompressed answer keeps its length (a compressed one would report none).
					connection.setRequestProperty("Accept-Encoding", "identity");
	
					connection.connect();
					int fileSize = connection.getContentLength();
					
					// getContentLength returns -1 when the server gives no length. Throwing here,
					// before the output file is opened, leaves the previous cached copy untouched.
					if (fileSize < 0) {
						throw new Exception("fileSize < 0 will cause download fialed!!!");
					}
					
					// Opening the stream truncates the old cache, so a transfer that breaks midway
					// leaves a partial file.
					FileOutputStream os = new FileOutputStream(new File(ACTIVITY_LOCAL_PATH));
					InputStream in = connection.getInputStream();
					byte[] buff = new byte[10*1024];
					int hasRead = 0;
					// read returns -1 at end of stream. Each pass copies up to 10*1024 = 10240
					// bytes.
					while ((hasRead = in.read(buff)) > 0) {
						os.write(buff, 0, hasRead);
	
					}
					os.close();
		    	}catch(Exception e){
		    		// Any failure (network, HTTP or file) ends the task with false instead of
		    		// propagating.
		    		success = false;
		    	}
		    	
		    	return Boolean.valueOf(success);
			}
		    
		    @Override  
		    protected void onPostExecute(Boolean response) {
		        if (!response) {
		        	;
		        }else{
		        	;
		        }
		    }
    	};
    	task.execute();
    }
    
	/**
	 * Keys in the JSON file. activity_data holds the list of per-category entries, and
	 * activity_show is both a JSON key and the preference name.
	 */
	private static final String KEY_ACTIVITY_CATES = "activity_cates";
	private static final String KEY_ACTIVITY_PIC = "activity_pic";
	private static final String KEY_ACTIVITY_URL = "activity_url";
	private static final String KEY_ACTIVITY_TEXT = "activity_text";
	private static final String KEY_ACTIVITY_RECORD = "activity_record";
	private static final String KEY_ACTIVITY_WEB = "activity_switch_webview";
	private static final String KEY_ACTIVITY_SHOW = "activity_show";
	private static final String KEY_ACTIVITY_DATA = "activity_data";
	
	/**
	 * One promotional entry. Every field is the toString of its JSON value, and a key missing from
	 * the entry leaves its field null.
	 */
	public class ActivityObject{
		public String activity_cates;
		public String activity_pic;
		public String activity_url;
		public String activity_text;
		public String activity_record;
		public String activity_switch_web;
	}
	
    private List<ActivityObject> activityObjects = new ArrayList<ActivityObject>();
    
    private void loadActivityConfig() {
    	
    	try{
	    	// A missing or unparsable file throws and is caught below, leaving the list empty and
	    	// the stored flag unchanged.
	    	String str = DownloadService.readFileAsString(ACTIVITY_LOCAL_PATH);

	    	JSONTokener jsonParser = new JSONTokener(str);
	    	JSONObject object = (JSONObject) jsonParser.nextValue();
	    	Map<String, Object> dataMap = JsonHelper.toMap(object);
	    	
	    	boolean showBanner = false;
	    	if(dataMap.containsKey(KEY_ACTIVITY_SHOW)){
	    		// Only a value whose text is exactly "1" turns the banner on: a JSON 1 or "1"
	    		// gives true, while "true" or 2 gives false.
	    		showBanner = dataMap.get(KEY_ACTIVITY_SHOW).toString().compareTo("1") == 0;
	    		// Stored only when the key exists. Without it, the old stored flag stays, but the
	    		// local flag is false, so no entries are built.
	    		mPreferences.edit().putBoolean(KEY_ACTIVITY_SHOW, showBanner).commit();
	    	}
	    	
	    	// Cleared before rebuilding. If parsing below throws, the entries added so far stay in
	    	// the list.
	    	activityObjects.clear();
	    	if(showBanner && dataMap.containsKey(KEY_ACTIVITY_DATA)){

				// Assumes the parsed activity_data value is a list of maps. A value of another
				// type throws, and the catch below ends loading.
				List<Map<String, Object>> mapList = (List<Map<String, Object>>) dataMap.get(KEY_ACTIVITY_DATA);	    		
	    		for(int i = 0; i < mapList.size(); i++){
	    			Map<String, Object> map = mapList.get(i);
		    		
	    			ActivityObject activityObject = new ActivityObject();
	    			
	    			if(map.containsKey(KEY_ACTIVITY_CATES)){
	    				activityObject.activity_cates = map.get(KEY_ACTIVITY_CATES).toString();
	    			}
	    			
	    			if(map.containsKey(KEY_ACTIVITY_PIC)){
	    				activityObject.activity_pic = map.get(KEY_ACTIVITY_PIC).toString();
	    			}
	    			
	    			if(map.containsKey(KEY_ACTIVITY_URL)){
	    				activityObject.activity_url = map.get(KEY_ACTIVITY_URL).toString();
	    			}
	    			
	    			if(map.containsKey(KEY_ACTIVITY_TEXT)){
	    				activityObject.activity_text = map.get(KEY_ACTIVITY_TEXT).toString();
	    			}

	    			if(map.containsKey(KEY_ACTIVITY_RECORD)){
	    				activityObject.activity_record = map.get(KEY_ACTIVITY_RECORD).toString();
	    			}

	    			
	    			if(map.containsKey(KEY_ACTIVITY_WEB)){
	    				activityObject.activity_switch_web = map.get(KEY_ACTIVITY_WEB).toString();
	    			}

	    			activityObjects.add(activityObject);
	    		}
   	    	}
	    	
    	}catch(Exception e){
    	
    	}

    }

    /**
     * True only when the stored show flag is on and an entry exists for the category. The flag can
     * remain from an earlier file.
     */
    public boolean showActivityBanner(String cateEnName) {
		boolean result = false;
		
		
		if(mPreferences != null){
			boolean isJsonShow = mPreferences.getBoolean(KEY_ACTIVITY_SHOW, false);
			if(isJsonShow){
				ActivityObject activityObject = getObjectByName(cateEnName);
				if(activityObject != null){
					result = true ;
				}
			}
		}
		
		return result;
		
	}

    
    /**
     * Only the exact text "1" enables recording. A missing entry or field gives false.
     */
    public boolean shouldSwitchRecord(String cateEnName){

		boolean record = false;
		
		ActivityObject activityObject = getObjectByName(cateEnName);
		if(activityObject != null &&
				activityObject.activity_record != null){
			record = activityObject.activity_record.equals("1") ? true : false;
		}else{
			record = false;
		}
		
		return record;
    	
    }
    
    /**
     * Same rule as shouldSwitchRecord, applied to the activity_switch_webview field.
     */
    public boolean shouldSwitchWebview(String cateEnName){

		boolean switchWebView = false;
		
		ActivityObject activityObject = getObjectByName(cateEnName);
		if(activityObject != null &&
				activityObject.activity_switch_web != null){
			switchWebView = activityObject.activity_switch_web.equals("1") ? true : false;
		}else{
			switchWebView = false;
		}
		
		return switchWebView;
    	
    }
    
    public String getActivityBanner(String cateEnName){
    	
    	String bannerUrl = null;
    	
		ActivityObject activityObject = getObjectByName(cateEnName);
		if(activityObject != null &&
				activityObject.activity_pic != null){
			bannerUrl = activityObject.activity_pic;
		}
		
		return bannerUrl;
    }
    
    public String getActivityUrl(String cateEnName){

    	String activityUrl = null;
		ActivityObject activityObject = getObjectByName(cateEnName);
		if(activityObject != null &&
				activityObject.activity_url != null){
			activityUrl = activityObject.activity_url;
		}
		
		return activityUrl;
    	
    }
    
    public String getActivityText(String cateEnName){
    	
    	String activityText = null;
		ActivityObject activityObject = getObjectByName(cateEnName);
		if(activityObject != null &&
				activityObject.activity_text != null){
			activityText = activityObject.activity_text;
		}
		
		return activityText;
    	
    }
    
    
    /**
     * Linear search with a case-sensitive equals; the first match wins, and no match gives null.
     */
    public ActivityObject getObjectByName(String cateEnName){
    	
    	ActivityObject activityObject = null;
    	
    	for(int i = 0; i < activityObjects.size(); i++){
    		
    		ActivityObject tmp = activityObjects.get(i);
    		if(tmp.activity_cates.equals(cateEnName)){
    			activityObject = tmp;
    			break;
    		}
    	}
    	
    	return activityObject;
    }
    
}
