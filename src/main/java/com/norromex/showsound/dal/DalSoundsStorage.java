/*
 * Builds the app's sound categories from four JSON sources: a bundled asset index (packed), a
 * downloaded-sounds file (local), a hot-sounds file and an online-resource file. Each source is
 * parsed once into a static list and served from that cache until reloadData or a refresh method
 * clears it. Lists are deduplicated by engName with packed taking precedence: hot skips names
 * already packed or local, local skips packed names, and online skips packed and hot names. A
 * recently-used list and per-category visibility flags are persisted in SharedPreferences through
 * saveSettings and restoreSettings, and category download counts are fetched from a counter
 * service in the background and kept in a file and a map.
 */
package com.norromex.showsound.dal;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.norromex.download.DownloadService;
import com.norromex.showsound.AppDelegate;
import com.norromex.showsound.dal.SoundsCategory.CategotyType;
import com.norromex.showsound.mysound.model.Const;
import com.norromex.showsound.mysound.model.UserAccount;
import com.norromex.showsound.utility.FileHelper;
import com.norromex.showsound.utility.JsonHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DalSoundsStorage {
	
    public static final String LATEST_SOUNDS_STRING="latest_sounds_string";
    /**
     * Created lazily by getInstance; because every list below is static, any instance reads and
     * writes the same cached data.
     */
    static DalSoundsStorage mInstance = null;
    /**
     * Built once by getRecentSoundsCategory and then mutated in place by markRecentUsed;
     * saveSettings serializes it.
     */
    static SoundsCategory recentCategory;
    /**
     * Each list is null until its getter first runs; a parse failure leaves an empty list cached,
     * not null, so the file is not re-read until reloadData or a refresh clears it.
     */
    static List<SoundsCategory> soundsLocalList;
    static List<SoundsCategory> soundsOnlineList;
    static List<SoundsCategory> soundsPackedList;
    static List<SoundsCategory> soundsHotList;
    
    public static DalSoundsStorage getInstance(){
    	if(mInstance == null){
    		mInstance = new DalSoundsStorage();
    	}
    	return mInstance;
    }
    
    /**
     * Maps a category engName to its shown flag; a name with no entry counts as visible in
     * getVisibilityLocal. restoreSettings refills it from preferences for the local categories.
     */
    public static HashMap<String, Boolean> mVisibilityLocal = new HashMap<String, Boolean>();
    
    /**
     * Returns the cached recent list, or builds it from the JSON array stored under
     * LATEST_SOUNDS_STRING.
     */
    public SoundsCategory getRecentSoundsCategory(){
    	if(recentCategory != null){
    		return recentCategory;
    	}
    	String string = AppDelegate.getSharedPreferences().getString(LATEST_SOUNDS_STRING, null);
    	
    	// recentCategory is assigned before saveSettings runs below, so saveSettings' own call
    	// back into this method returns the cached object instead of recursing.
    	recentCategory = new SoundsCategory();
    	recentCategory.chName = "最近";
    	recentCategory.engName = "latest";
    	recentCategory.count = 0;
    	recentCategory.shown = true;
    	recentCategory.onlineUrlFileBase = "";
    	recentCategory.type =CategotyType.RECENT;
    	
    	if(string != null){
    		// A malformed or non-array stored value is ignored, leaving the list empty so the
    		// fallback below seeds it.
    		try{		 
    			 JSONTokener tokener = new JSONTokener(string);
    			 JSONArray array = (JSONArray) tokener.nextValue();
    			 
    			 recentCategory.recentSoundsWithJsonArray(array);
    		 }catch(Exception e){
    		 }
    	}
    	if(recentCategory.sounds==null){
    		recentCategory.sounds = new ArrayList<Sound>();
    	}
    	recentCategory.count = recentCategory.sounds.size();
    	// With nothing recent, the first sound of the first packed category is added so the list
    	// is never shown empty, and the result is saved at once.
    	if(recentCategory.count == 0){
    		Sound sound = getInstance().getPackedCategory().get(0).getSoundDataByIndex(0);
    		if(sound != null){
    			recentCategory.sounds.add(sound);
    			recentCategory.count = 1;
    		}
    		
    		saveSettings(AppDelegate.getSharedPreferences());
    	}
    	
    	
    	return recentCategory;
    }
    
    /**
     * Moves curSound to the front of the recent list, matching entries by prefixString, and
     * persists the list.
     */
    public void markRecentUsed(Sound curSound){
    	SoundsCategory category = getInstance().getRecentSoundsCategory();
    	
    	// Walks backwards so removing a match does not shift the indices still to be visited.
    	for(int i=category.sounds.size()-1; i>=0;i--){
    		Sound sound = category.sounds.get(i);
    		if(sound != null && sound.prefixString.equals(curSound.prefixString)){
    			category.sounds.remove(sound);
    		}
    	}
    	
    	// Trims the tail to 50 before inserting, so a list that starts with 51 entries and no
    	// match ends with 51: trimmed to 50, then one added at index 0.
    	while(category.sounds.size() > 50){
    		category.sounds.remove(category.sounds.size()-1);
    	}
    	category.sounds.add(0,curSound);
    	saveSettings(AppDelegate.getSharedPreferences());
    }
    
    /**
     * Built fresh on every call, not cached; its sounds come from the logged-in account's feeds,
     * or it has an empty list when no one is logged in.
     */
    public SoundsCategory getMySoundCategory(){
    	SoundsCategory cate = new SoundsCategory();
    	cate.chName = "我的语音";
    	cate.engName = "wodeyuyin";
    	cate.count = 0;
    	cate.shown = true;
    	cate.onlineUrlFileBase = "";
    	
    	if(UserAccount.currentAccount().isLogin()){
    		cate.soundsWithFeedList(UserAccount.currentAccount().accountInfo.allFeeds);
    	}else{
    		cate.sounds = new ArrayList<Sound>();
    	}
    	cate.type =CategotyType.HOTSOUNDS_ONLINE;
    	return cate;
    }
    
    /**
     * Parses the hot-sounds file, whose root object holds a data array; each entry gives typePath,
     * typeName, typeURL and typeArray.
     */
    public List<SoundsCategory> getHotCategory(){
    	if(soundsHotList != null){
    		return soundsHotList;
    	}
		List<SoundsCategory> ret = new ArrayList<SoundsCategory>();
		try {
			String hotPath = Const.mHotsoundsPath;
			String json = DownloadService.readFileAsString(hotPath);
			 JSONTokener jsonParser = new JSONTokener(json);  
			 JSONObject object = (JSONObject) jsonParser.nextValue();
			 JSONArray arr = object.getJSONArray("data");
			 int n = arr.length();
			 for(int i=0; i<n; i++){
				 JSONObject obj = (JSONObject) arr.get(i);
				 String name = obj.getString("typePath");
				 String name_zh_CN = obj.getString("typeName");

				 JSONArray soundsArray = obj.getJSONArray("typeArray");
				 String urlBase = obj.getString("typeURL");
				 int num = soundsArray.length();
				 SoundsCategory  cate = new  SoundsCategory();
				 cate.chName = name_zh_CN;
				 cate.engName = name;
				 cate.count = num;
				 cate.shown = getVisibilityLocal(name);
				 // A hot category is kept only if its engName is in neither the packed nor the
				 // local list, so those two are built first if not yet cached.
				 if(!categoryExist(cate, getPackedCategory()) && !categoryExist(cate,getLocalCategory()) ){
					 cate.onlineUrlFileBase = urlBase;
					 cate.sounds = new ArrayList<Sound>();
					 // A bad sound entry stops the loop, but the sounds parsed so far are kept and
					 // the category is still added.
					 try{
				    	 for(int j=0; j< soundsArray.length(); j++){
				    		 JSONObject soundObject = soundsArray.getJSONObject(j);
				    		 Sound sound = new Sound();
				    		 sound.nameString = soundObject.getString("name");
				    		 sound.prefixString  = soundObject.getString("prefix");
				    		 sound.categoryString = soundObject.getString("cate");
				    		 // Asset URLs are typeURL plus the prefix: a base of base/ and prefix
				    		 // p1 give base/p1.jpg and base/p1.mp3.
				    		 sound.picUrlString =  urlBase + sound.prefixString + ".jpg";
				    		 sound.soundUrlString =  urlBase + sound.prefixString + ".mp3";
				    		 sound.type =CategotyType.HOTSOUNDS_ONLINE;
				    		 cate.sounds.add(sound);
				    	 }
					}catch(JSONException jsone){
							jsone.printStackTrace();
					 }
					 cate.type =CategotyType.HOTSOUNDS_ONLINE;
					 ret.add(cate);
				 }
			}
		} catch (IOException  e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		soundsHotList = ret;
		return soundsHotList;
    }
    
    
    /**
     * Parses the downloaded-sounds file, whose root is a bare array rather than an object with
     * data; categories already packed are skipped, and sound parsing is delegated to
     * downloadedSoundsWithJsonArray.
     */
    public List<SoundsCategory> getLocalCategory(){
    	if(soundsLocalList != null){
    		return soundsLocalList;
    	}
		List<SoundsCategory> ret = new ArrayList<SoundsCategory>();
		
		try {
			String json = DownloadService.readFileAsString(Const.mDownloadedsoundsPath);
			 JSONTokener jsonParser = new JSONTokener(json);  
			 JSONArray arr = (JSONArray) jsonParser.nextValue();
			 int n = arr.length();
			 for(int i=0; i<n; i++){
				 JSONObject obj = (JSONObject) arr.get(i);
				 String name = obj.getString("typePath");
				 String name_zh_CN = obj.getString("typeName");

				 JSONArray soundsArray = obj.getJSONArray("typeArray");
				 int num = soundsArray.length();
				 SoundsCategory  cate = new  SoundsCategory();
				 cate.chName = name_zh_CN;
				 cate.engName = name;
				 cate.count = num;
				 cate.shown = getVisibilityLocal(name);
				 if(!categoryExist(cate, getPackedCategory()) ){
					 // The download base is a fixed resource host plus the category name and a
					 // trailing slash, the same pattern the packed and online lists use.
					 cate.onlineUrlFileBase = "http://resource-cdn.example/GifShowsound/resource/" + name + "/";
					 cate.downloadedSoundsWithJsonArray(soundsArray);
					 cate.type = CategotyType.DOWNLOADED;
					 ret.add(cate);
				 }
			}
		} catch (IOException  e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		
		soundsLocalList = ret;
		return soundsLocalList;
    }
    
    /**
     * Reads soundIndex.json from the app assets; the list is assigned before parsing, so a failure
     * part way keeps the categories already added and later calls return that partial list.
     */
    public List<SoundsCategory> getPackedCategory(){
    	if(soundsPackedList == null){
    		soundsPackedList = new ArrayList<SoundsCategory>();
    		
    	}else{
    		return soundsPackedList;
    	}
    	
    	try {
			
    		String filePath = "soundIndex.json";
    		
    		InputStream stream = AppDelegate.getApp().getAssets().open(filePath);
    		String json;
			json = DownloadService.inputStream2String(stream);
			
			try {
				JSONTokener jsonParser = new JSONTokener(json);  
				JSONArray arr = (JSONArray) jsonParser.nextValue();
				for(int i=0; i< arr.length(); i++){
					JSONObject obj = (JSONObject) arr.get(i);
					JSONArray typeArray = obj.getJSONArray("typeArray");
					
					SoundsCategory cate = new SoundsCategory();
					cate.engName = obj.getString("typePath");
					cate.chName = obj.getString("typeName");
					cate.count = typeArray.length();
					cate.shown = getVisibilityLocal(cate.engName);
					cate.type = CategotyType.PACKAGED;
					
					cate.onlineUrlFileBase = "http://resource-cdn.example/GifShowsound/resource/" + cate.engName + "/";
					 cate.sounds = new ArrayList<Sound>();
					 for(int j=0; j< typeArray.length(); j++){
			    		 JSONObject soundObject = typeArray.getJSONObject(j);
			    		 Sound sound = new Sound();
			    		 sound.nameString = soundObject.getString("name");
			    		 // Packed sounds take their category from the enclosing typePath, not from
			    		 // a per-sound field as hot sounds do.
			    		 sound.categoryString = cate.engName;
			    		 sound.prefixString  = soundObject.getString("prefix");
			    		 sound.type = CategotyType.PACKAGED;
			    		 sound.soundUrlString =  cate.onlineUrlFileBase + sound.prefixString + ".mp3";
			    		 sound.picUrlString =  cate.onlineUrlFileBase + sound.prefixString + ".jpg";
			    		 cate.sounds.add(sound);
			    	 }
					soundsPackedList.add(cate);
					 
				}
			} catch(JSONException jsone){
				jsone.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
    	return soundsPackedList;
    	
    }
    
    /**
     * Parses the online-resource file; a failure reading the whole file leaves arr null and caches
     * an empty list.
     */
    public List<SoundsCategory> getOnlineCategory(){
    	if(soundsOnlineList != null){
    		return soundsOnlineList;
    	}
		List<SoundsCategory> ret = new ArrayList<SoundsCategory>();
		
		String onlineDataFileName = Const.mOnlineResourcePathString;
		JSONArray arr = null;
		try {
			String json = DownloadService.readFileAsString(onlineDataFileName);
			 JSONTokener jsonParser = new JSONTokener(json);  
			 JSONObject object = (JSONObject) jsonParser.nextValue();
			 arr = object.getJSONArray("data");
		} catch (Exception e) {
			e.printStackTrace();
		}
		 
		if(arr != null){
			 int n = arr.length();
			 for(int i=0; i<n; i++){	 
				 String name;
				 String name_zh_CN;
				 int num;
				 JSONArray soundsArray;
				// Any field missing from one entry skips just that entry via continue, so the
				// others still load.
				try {
					JSONObject obj = (JSONObject) arr.get(i);
					 name = obj.getString("typePath");
					 name_zh_CN = obj.getString("typeName");

					 soundsArray = obj.getJSONArray("typeArray");
					 num = soundsArray.length();
					
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
				
				 
				
				 SoundsCategory  cate = new  SoundsCategory();
				 cate.chName = name_zh_CN;
				 cate.engName = name;
				 cate.count = num;
				 // Online categories are always shown and ignore the visibility map, unlike the
				 // other sources.
				 cate.shown = true;
				 if(!categoryExist(cate, getPackedCategory()) && !categoryExist(cate, getHotCategory())){
					cate.onlinePkgSize = "0";
					cate.onlineUrlFileBase = "http://resource-cdn.example/GifShowsound/resource/" + name + "/";
					cate.type =CategotyType.ONLINE;
					cate.onlineSoundsWithJsonArray(soundsArray);
					 if(!categoryExist(cate, getHotCategory())){
						 ret.add(cate);
					 }
				 }
				 
				 
			}
		}
		
		soundsOnlineList = ret;
		return soundsOnlineList;
    }
    
    /**
     * Clears every cache first, so each getter re-reads its source; each getter fills its static
     * field, which addAll then reads. The result holds online, hot and packed categories, in that
     * order, but not local ones.
     */
    public List<SoundsCategory> getAllCategoryRemovable(){
    	DalSoundsStorage.getInstance().reloadData();
    	    	
    	List<SoundsCategory> categories = new ArrayList<SoundsCategory>();
    	
    	if(getOnlineCategory() != null){
    		categories.addAll(soundsOnlineList);
    	}
    	
    	if(getHotCategory() != null){
    		categories.addAll(soundsHotList);
    	}
    	
    	if(getPackedCategory() != null){
    		categories.addAll(soundsPackedList);
    	}
    	
    	return categories;
    }
    
    /**
     * Each list is cleared before it is dropped, so a caller still holding an old reference sees
     * it empty.
     */
    public void reloadData(){
    	if(soundsLocalList != null){
    		soundsLocalList.clear();
    		soundsLocalList = null;
    	}
    	if(soundsOnlineList != null){
    		soundsOnlineList.clear();
    		soundsOnlineList = null;
    	}
    	if(soundsHotList != null){
    		soundsHotList.clear();
    		soundsHotList = null;
    	}
    	if(soundsPackedList != null){
    		soundsPackedList.clear();
    		soundsPackedList = null;
    	}
    }
    
    /**
     * Rebuilds only the hot list; the other caches are left as they are.
     */
    public void refreshHotSounds(){
    	if(soundsHotList != null){
    		soundsHotList.clear();
    		soundsHotList = null;
    	}
    	getHotCategory();
    }
    
    public void refreshOnlineSounds(){
    	if(soundsOnlineList != null){
    		soundsOnlineList.clear();
    		soundsOnlineList = null;
    	}
    	getOnlineCategory();
    }
    
    /**
     * Searches hot, packed, local, then online, returning the first category whose engName
     * matches, or null if none does.
     */
    public SoundsCategory getCategoryByName(String enName){
    	if(getHotCategory()!=null){
			for (SoundsCategory cate : soundsHotList) {
				if(cate.engName.equals(enName)){
					return cate;
				}
			}
		}
    	if(getPackedCategory()!=null){
			for (SoundsCategory cate : soundsPackedList) {
				if(cate.engName.equals(enName)){
					return cate;
				}
			}
		}
    	
    	if(getLocalCategory()!=null){
			for (SoundsCategory cate : soundsLocalList) {
				if(cate.engName.equals(enName)){
					return cate;
				}
			}
		}
    	
    	if(getOnlineCategory()!= null){
			for (SoundsCategory cate : soundsOnlineList) {
				if(cate.engName.equals(enName)){
					return cate;
				}
			}
		}
    	return null;
    	
    }
    
    
    /**
     * Keyed by category name with counts kept as strings; the background task replaces the whole
     * map rather than editing it.
     */
    protected volatile HashMap<String, String> mCategoryDownloadTimes = new HashMap<String, String>();
    public void updateDownloadTime(){ //更新服务器端的下载次数
        // The network call and file writes run on the AsyncTask's background thread; any exception
        // is swallowed and the task always reports true.
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>(){
            @Override
            protected Boolean doInBackground(Void... args) {
            	try {
            		URL u = new URL("http://counter-host.example/sounds/online/manage/counter.php");
            		HttpURLConnection c = (HttpURLConnection) u.openConnection();
            		c.setConnectTimeout(4000);
            		c.setRequestMethod("GET");
            		c.connect();
            		InputStream in = c.getInputStream();
            		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            		byte[] buffer = new byte[1024];  
                    int len = 0;  
                    while( (len=in.read(buffer)) != -1){
                        outStream.write(buffer, 0, len);  
                    }
                    // An empty response leaves the existing counter file and map untouched.
                    if(outStream.size() > 0){
                    String counterPath = Const.mCateDownloadTimesPath;

    				File file = new File(counterPath);
    				if(!file.exists()){
    					file.createNewFile();
    				}
    				
    				if(file.exists()){
    					FileOutputStream  fm = new FileOutputStream(counterPath);
                		outStream.writeTo(fm) ;
                		fm.close();
    					
    					// Filled aside and then swapped in, so the UI never reads a map being filled.
    					HashMap<String, String> times = new HashMap<String, String>();
    					// The map is parsed back from the file just written, so the file and the
    					// in-memory map hold the same content.
    					String content = FileHelper.readFileAsString(counterPath);
    					
    					Map<String,Object> counterMap = JsonHelper.toMap(content);
    					
    					for(Map.Entry<String, Object> entry : counterMap.entrySet()){
    						times.put(entry.getKey(), entry.getValue().toString());
    					}
    					mCategoryDownloadTimes = times;
    				}
                    }
    				
                    outStream.close();
                    in.close();
    			} catch (Exception e) {
    			}
    			
                return true;
            }
            
            @Override
            protected void onPostExecute(Boolean updated){
                
            }
        };
        task.execute();        
    }
    
    /**
     * When the map is empty, this fills it in place from the counter file left by an earlier run,
     * so counts are available before the background refresh finishes.
     */
    public Map<String, String> getCategoryDownloadTimes(){
    		if(mCategoryDownloadTimes.size() == 0){
    			
    			try {
    				String counterPath = Const.mCateDownloadTimesPath;
    				String content = FileHelper.readFileAsString(counterPath);
    				
    				Map<String,Object> counterMap = JsonHelper.toMap(content);
    				for(Map.Entry<String, Object> entry : counterMap.entrySet()){
						mCategoryDownloadTimes.put(entry.getKey(), entry.getValue().toString());
					}
    				
    			} catch (Exception e) {
    			}
    			
    		}
    		
    		return mCategoryDownloadTimes;
    }
    
    
    public static boolean getVisibilityLocal(String name){
    	
    	Boolean b = mVisibilityLocal.get(name);
    	if(b == null){
    		return true;
    	}
    	return b;
    }
    /**
     * Removes any earlier entry for the name, stores the new flag, and persists every setting,
     * recent sounds included.
     */
    public static void setVisibilityLocal(String name, boolean value){    	
    	while(mVisibilityLocal.containsKey(name) && mVisibilityLocal.remove(name));
    		
    	mVisibilityLocal.put(name, value);
    	saveSettings(AppDelegate.getSharedPreferences());
    }
    
    
    /**
     * Writes the recent list as a JSON string, then one boolean per visibility entry under
     * visibility_local_ plus the name, committing each write on its own.
     */
    public static void saveSettings(SharedPreferences preferences){
    	JSONArray array = DalSoundsStorage.getInstance().getRecentSoundsCategory().getSoundsJSONArray() ;
    	String string = array.toString();
    	preferences.edit().putString(LATEST_SOUNDS_STRING, string).commit();
    	
        for(String it : mVisibilityLocal.keySet()){
        	preferences.edit().putBoolean("visibility_local_" + it, mVisibilityLocal.get(it)).commit();
        }
    }
    
    /**
     * Runs a one-time migration, guarded by the upgrade_1_3_0_latest flag, that turns the old
     * comma-separated latest value into the JSON list, then reloads the visibility flags.
     */
    private static void restoreSettings(SharedPreferences preferences){
    	if(!preferences.contains("upgrade_1_3_0_latest")){ //首次 转换为1.3.0兼容的数据格式
    		preferences.edit().putBoolean("upgrade_1_3_0_latest", true).commit();
    		
    		 
    		String latest = preferences.getString("latest", "");
    		 
    		 // Empty pieces and paths without a slash are skipped.
    		 String[] ls = latest.split(",");
    		 SoundsCategory cate = new SoundsCategory();
    		 cate.sounds = new ArrayList<Sound>();
    		 for(int i=0; i<ls.length; i++){
    			 if( ls[i].length() > 0){
    				 String filePath = ls[i];
    				 Log.d("restoreSettings---filepath", filePath);
    		         if(filePath == null || filePath.lastIndexOf("/")==-1){
    		        	 continue;
    		         }
    		 
    		 
    				 // For a path a/b/cat/snd.mp3, catePath is a/b/cat, catePrefix is cat and
    				 // soundPrefix is snd; without a dot the whole last segment is the prefix.
    				 String catePath = filePath.substring(0,filePath.lastIndexOf("/"));
    		         String catePrefix= catePath.substring(catePath.lastIndexOf("/")+1,catePath.length());
    		         String soundPrefix;
    		         if( filePath.lastIndexOf(".") != -1){
    		         	 soundPrefix = filePath.substring(filePath.lastIndexOf("/")+1,filePath.lastIndexOf("."));
    		         }else{
    		         	 soundPrefix = filePath.substring(filePath.lastIndexOf("/")+1, filePath.length());
    		         }
    		         // Paths containing mySounds are looked up in the account's own category;
    		         // others are looked up by category name across all cached lists.
    		         if( filePath.contains("mySounds")){
    		         	 SoundsCategory mySoundsCategory = DalSoundsStorage.getInstance().getMySoundCategory();
    		         	 
    		             Sound sound = mySoundsCategory.getSoundByPrefix(soundPrefix);
    		             if(sound != null){
    		            	 cate.sounds.add(sound);
    		             }
    		         	 
    		         }else{
    		        	 SoundsCategory soundsCategory = DalSoundsStorage.getInstance().getCategoryByName(catePrefix);
    		        	 if(soundsCategory != null){
    		        		 Sound sound = soundsCategory.getSoundByPrefix(soundPrefix);
    		        		 if(sound != null){
    		            		 cate.sounds.add(sound);
    		            	 }
    		        	 }
    		         }
    			 }
    		 }
    		 
    		 JSONArray array = cate.getSoundsJSONArray();
    		 if(array != null){
	    		 String string = array.toString();
	    	     preferences.edit().putString(LATEST_SOUNDS_STRING, string).commit();
	    		 
    		 }
    		 
    	}
    	//本地音效的显示状态 根据配置文件中的信息获取
    	 mVisibilityLocal.clear();
    	 // Only local categories get flags from preferences, defaulting to true; the map is
    	 // cleared first, so flags saved for other names are not reloaded here.
    	 List<SoundsCategory> localCategories = getInstance().getLocalCategory();
    	 for(SoundsCategory category : localCategories){
    		 String name = category.engName;
    		 Boolean value = preferences.getBoolean("visibility_local_" + name, true);
             mVisibilityLocal.put(name, value);
             category.shown = value;
    	 }
    	
    }
    
    /**
     * Reads the latest_sound key, which is separate from the LATEST_SOUNDS_STRING key used by the
     * recent list.
     */
    public static String getLatestSoundString(SharedPreferences p){    	
    	String soundString = p.getString("latest_sound", ""); 
    	return soundString;
    }
    
    /**
     * Public entry point to the private restoreSettings, including its one-time migration.
     */
    public static void restoreVisibility(SharedPreferences p){
    	restoreSettings(p);
    }
    
    /**
     * True when a category with the same engName is in the local list, which is loaded first if it
     * is not cached.
     */
    public boolean onlineSoundCateHaveDownloaded(SoundsCategory category){
    	if( getLocalCategory() != null){
			for (SoundsCategory cate : soundsLocalList) {
				if(cate.engName.equals(category.engName)){
					return true;
				}
			}
		}
    	return false;
    }
    
    /**
     * Compares only engName; a null list counts as not containing the category.
     */
    public static boolean categoryExist(SoundsCategory category, List<SoundsCategory> cates){
    	if( cates != null){
			for (SoundsCategory cate : cates) {
				if(cate.engName.equals(category.engName)){
					return true;
				}
			}
		}
    	return false;
    }
    

}
