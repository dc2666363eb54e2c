/*
 * Builds a feed item from a loosely typed map, updates it from a later map, and turns it back into
 * a map with the same keys. Only a string "fid" is required. Every other key is read only when it
 * holds the expected type, so a missing or mistyped value leaves the field as it was. The static
 * factory wraps the initialiser and returns null for any map the checks reject, which lets the
 * timeline parser drop bad entries one by one.
 */
package com.norromex.showsound.mysound.model;

import android.util.Log;

import com.norromex.showsound.utility.EncodeHelper;
import com.norromex.showsound.utility.StringHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FeedBase {
	/**
	 * These defaults hold until a map overrides them: a fresh random ID and the current time.
	 */
	public String feedID = StringHelper.randomGUID();
	public Date uploadDate = new Date();
	public String content;
	public String soundUrl;
	public String picUrl;
	
	public boolean initWithLocalDic(Map dic)
	{
		//required
		if ((dic.get("fid") != null) && (String.class.isInstance(dic.get("fid"))))
		{
			feedID = (String) dic.get("fid");
		}
		else return false;
		
		//optional
		if ((dic.get("uploaded_at") != null) && (Number.class.isInstance(dic.get("uploaded_at"))))
		{
			// The map gives seconds, possibly fractional. For example, 1.5 becomes 1500 ms, and
			// the cast then truncates any remainder below a millisecond.
			uploadDate = new Date((long)(1000*((Number)dic.get("uploaded_at")).doubleValue()));
		}
		//optional
		if ((dic.get("content") != null) && (String.class.isInstance(dic.get("content"))))
		{
			content = (String) dic.get("content");
		}
		
		//optional
		if ((dic.get("sound") != null) && (String.class.isInstance(dic.get("sound"))))
		{
			soundUrl = (String) dic.get("sound");
		}
		//optional
		if ((dic.get("pic") != null) && (String.class.isInstance(dic.get("pic"))))
		{
			picUrl = (String) dic.get("pic");
		}
		
		//optional
		if ((dic.get("deleted") != null) && (Number.class.isInstance(dic.get("deleted"))))
		{
			int val = ((Number) dic.get("deleted")).intValue();
			// Any non-zero flag rejects the feed even though the fields above are already filled,
			// so the object is left partly set when this returns false.
			if (val != 0) return false;
		}
		
		return true;
	}
	
	public boolean initWithServerDic(Map dic)
	{
		return initWithLocalDic(dic);
	}
	
	
	//静态工厂方法
	public static FeedBase feedWithServerDic(Map dic)
	{
		FeedBase feed = new FeedBase();
		if (feed != null)
		{
			if (!feed.initWithServerDic(dic))
			{
				Log.e("feed", "Error!!! feedWithServerDic wrong.\n" + dic.toString());
				 feed = null;
			}
		}
		else
		{
			Log.e("feed", "Error!!! feedWithServerDic wrong.\n" + dic.toString());
		}
		return feed;
	}
	
	/**
	 * Unlike the initialiser, this touches neither the ID nor the deleted flag, and it never
	 * rejects the map.
	 */
	public void setInfoDic(Map dic)
	{
		//optional
		if ((dic.get("uploaded_at") != null) && (Number.class.isInstance(dic.get("uploaded_at"))))
		{
			uploadDate = new Date((long)(1000*((Number)dic.get("uploaded_at")).doubleValue()));
		}
		//optional
		if ((dic.get("content") != null) && (String.class.isInstance(dic.get("content"))))
		{
			content = (String) dic.get("content");
		}
		
		//optional
		if ((dic.get("sound") != null) && (String.class.isInstance(dic.get("sound"))))
		{
			soundUrl = (String) dic.get("sound");
		}
		//optional
		if ((dic.get("pic") != null) && (String.class.isInstance(dic.get("pic"))))
		{
			picUrl = (String) dic.get("pic");
		}
	}
	
	public Map encodeAsDic()
	{
		Map dic = new HashMap();
		
		EncodeHelper.encode(dic, "fid", feedID);
		EncodeHelper.encode(dic, "content", content);
		EncodeHelper.encode(dic, "sound", soundUrl);
		EncodeHelper.encode(dic, "pic", picUrl);
		EncodeHelper.encode(dic, "uploaded_at", uploadDate);
		
		return dic;
	}
}
