/*
 * Holds one category's metadata and its ordered list of Sound objects, and fills that list from
 * several sources, each setting a source type on every Sound it creates. Each fill method replaces
 * sounds with a new list, dropping earlier entries, and the lookups expect the list to be filled
 * first. getSoundsJSONArray writes the list with Sound.encodeAsJsonObject, and
 * recentSoundsWithJsonArray reads such an array back through Sound.soundWithJsonObject.
 */
package com.norromex.showsound.dal;

import com.norromex.showsound.mysound.model.FeedBase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoundsCategory {
    /**
     * Source kinds for categories and sounds; Sound.getSoundFilePath gives a path only for the
     * first five.
     */
    public enum CategotyType{
        ONLINE,
        DOWNLOADED,
        PACKAGED,
        HOTSOUNDS_ONLINE,
        MYSOUND,
        RECENT,
        OTHER
    }
    public String chName;//分类的中文名称
    public String engName;//分类英文名称
    public String onlineUrlFileBase;/*远程下载资源的地址前缀*/
    public String onlinePkgSize;
    public boolean shown;/*是否显示该分类*/
    public List<Sound> sounds;
    public CategotyType type;
    public int count;//当前的总声音数量
    public Date modifyDate;//最后更新时间戳
    public boolean isLocked;

    public SoundsCategory(){
    }
    /**
     * The index must lie within sounds, or List.get throws.
     */
    public Sound getSoundDataByIndex(int index){
        return sounds.get(index);
    }
    /**
     * Each feed becomes a MYSOUND sound whose prefix is the feed ID, matching the file names
     * Sound.saveLocalData writes. A null or empty list leaves sounds empty, not null.
     */
    public void soundsWithFeedList(List<FeedBase> feedBases){
        sounds = new ArrayList<Sound>();
        if(feedBases != null && feedBases.size() != 0)
        {
            for(int idx = 0; idx < feedBases.size(); ++idx){
                FeedBase feed = feedBases.get(idx);

                Sound s = new Sound();
                s.nameString = feed.content;
                s.picUrlString = feed.picUrl;
                s.soundUrlString = feed.soundUrl;
                s.categoryString = "wodeyuyin";
                s.prefixString = feed.feedID;
                s.fidString = feed.feedID;
                s.type = CategotyType.MYSOUND;

                sounds.add(s);
            }
        }
    }
    /**
     * Entries that fail to parse are logged and skipped, so the list can be shorter than the
     * array. The picture and sound URLs are built from category and prefix, not read from the
     * entry.
     */
    public void downloadedSoundsWithJsonArray(JSONArray sdata){
        sounds = new ArrayList<Sound>();
        for(int idx = 0; idx < sdata.length(); ++idx){
            try {
                JSONObject sound = sdata.getJSONObject(idx);
                Sound s = new Sound();
                s.nameString = sound.getString("name");
                s.prefixString = sound.getString("prefix");
                s.categoryString = sound.getString("cate");
                s.picUrlString = "http://cdn.example/GifShowsound/resource/" + s.categoryString + "/" + s.prefixString + ".jpg";
                s.soundUrlString = "http://cdn.example/GifShowsound/resource/" + s.categoryString + "/" + s.prefixString + ".mp3";
                s.type = CategotyType.DOWNLOADED;

                sounds.add(s);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Same parsing as the downloaded variant; only the ONLINE type differs.
     */
    public void onlineSoundsWithJsonArray(JSONArray sdata){
        sounds = new ArrayList<Sound>();
        for(int idx = 0; idx < sdata.length(); ++idx){
            try {
                JSONObject sound = sdata.getJSONObject(idx);
                Sound s = new Sound();
                s.nameString = sound.getString("name");
                s.prefixString = sound.getString("prefix");
                s.categoryString = sound.getString("cate");
                s.picUrlString = "http://cdn.example/GifShowsound/resource/" + s.categoryString + "/" + s.prefixString + ".jpg";
                s.soundUrlString = "http://cdn.example/GifShowsound/resource/" + s.categoryString + "/" + s.prefixString + ".mp3";
                s.type = CategotyType.ONLINE;

                sounds.add(s);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Reads arrays in the form getSoundsJSONArray writes, and each entry keeps its own stored
     * type.
     */
    public void recentSoundsWithJsonArray(JSONArray sdata){
        sounds = new ArrayList<Sound>();
        for(int idx = 0; idx < sdata.length(); ++idx){
            try {
                JSONObject sound = sdata.getJSONObject(idx);

                Sound s = Sound.soundWithJsonObject(sound);
                sounds.add(s);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when no list has been filled; an entry that fails to encode is left out.
     */
    public JSONArray getSoundsJSONArray(){
        if(sounds == null){
            return null;
        }
        JSONArray sdata = new JSONArray();
        for(Sound s : sounds){
            try{
                sdata.put(s.encodeAsJsonObject());
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
        return sdata;
    }

    /**
     * Returns the first sound with an equal prefix, or null when none matches.
     */
    public Sound getSoundByPrefix(String prefix){
        Sound sound = null;
        for(Sound s : sounds){
            if(s.prefixString.equals(prefix)){
                sound = s;
                break;
            }
        }
        return sound;
    }
    /**
     * Matches by prefix, not identity, so a different Sound object with the same prefix finds the
     * first such entry; returns -1 if none matches.
     */
    public int indexOfSound(Sound s){
        int idx = -1;
        for(int i = 0; i < sounds.size(); ++i){
            Sound sound = sounds.get(i);
            if(sound.prefixString.equals(s.prefixString)){
                idx = i;
                break;
            }
        }
        return idx;
    }
}
