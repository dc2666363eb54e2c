/*
 * Fetches a user's feed timeline and parses it off the main thread before handing it to a stored
 * callback. A fetch method stores the block and a feeds type, then starts the HTTP call with this
 * object as handler. onSuccess parses the JSON in an AsyncTask, whose background step builds a
 * result holder and whose post-execute step delivers it. The feeds type picks which JSON key holds
 * the list. Entries that fail FeedBase's checks are dropped rather than failing the whole fetch.
 */
package com.norromex.showsound.mysound.model.request;

import android.os.AsyncTask;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.norromex.showsound.Util;
import com.norromex.showsound.mysound.model.AccountInfo;
import com.norromex.showsound.mysound.model.FeedBase;
import com.norromex.showsound.utility.JsonHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TimeLineRequest extends RequestBase {
	public enum FeedsType
	{
	   kNormalFeeds,
	   kDigestFeeds,
	   kKnowledgeFeeds
	};
	 
	public interface TimeLineBlock
	{
		void OnFinished(TimeLineRequest requst, boolean succeed, AccountInfo accountInfo, List feedsList, String strError, TimeLineRequestResult result);
	}
	
	/**
	 * This is carried through to the callback, but the parser in this class passes null for it.
	 */
	public class TimeLineRequestResult
	{	
		public List<String> friendIDList;
	}
	

	/**
	 * The background parser reads this, so it must be set before the request starts.
	 */
	FeedsType timelineType;

	TimeLineBlock _block;
	
	//获取UID全部Feeds
	public void fetchFeedsForSingle(String uid, String token, String targetUID, Date fromDate, int count, TimeLineBlock completeBlock)				//if targetUID == nil, fetch uid feeds, else, fetch targetUID feeds
	{
		_block = completeBlock;
		timelineType = FeedsType.kNormalFeeds;
		
		// Missing credentials call the block at once, synchronously, and send no request.
		if (uid == null || token == null)
        {
			_block.OnFinished(this, false, null, null, "token错误", null);
        }
		else
		{
			String strURL = "https://api.service-host.example/service/content/user_time_line";           
	        
	        AsyncHttpClient client = Util.CreateAsyncHttpClient();
	        RequestParams params = new RequestParams();
	        params.put("uid", uid);
	        params.put("token", token);
	        if (targetUID != null)
	        {
	        	params.put("target_uid", targetUID);
	        }
	        client.get(strURL, params, this);
		}
	}
	public void fetchSpecifiedFeeds(String uid, String token, List<String> feedIDs, TimeLineBlock completeBlock)
	{
		
	}
	
//请求friends的feeds
	public void fetchFriendsFeeds(String uid, String token, Date fromDate, int count, TimeLineBlock completeBlock)
	{
		
	}
	
// 获得公共广场上的源feeds
	public void fetchPublicFeeds(Date fromDate, int count, TimeLineBlock completeBlock)
	{
		
	}
	// 精华
	public void fetchDigestFeeds(String uid, String token, String targetUID, TimeLineBlock completeBlock)
	{
		
	}
	public void fetchDigestFeeds(Date fromDate, int count, TimeLineBlock completeBlock)
	{
		
	}
	
	//知识库
	public void fetchKnowledge(String uid, String token, TimeLineBlock completeBlock)
	{
		
	}
	
	//--------------------------
	@Override
    public void onSuccess(final String response) {
        // Parsing runs on a background thread. The holder is built there and delivered in
        // onPostExecute, which AsyncTask runs on the UI thread.
        new AsyncTask<String,Void,TimeLineReturnEnclosure>(){

	        @Override
	        protected TimeLineReturnEnclosure doInBackground(String... str) {
		        Map<String,Object> json = JsonHelper.toMap(response);
				if (json ==  null) 
				{
					return new TimeLineReturnEnclosure(TimeLineRequest.this, TimeLineRequest.this, false, null, null, "服务器响应格式错误", null);
				} 
				else 
				{  
					int succ = (Integer) json.get("succ");
					// Only -100 is treated as a server error here; any other succ value, negative
					// ones included, goes on to parsing.
					if (succ == -100) 
					{
						return new TimeLineReturnEnclosure(TimeLineRequest.this, TimeLineRequest.this, false, null, null, "未知错误", null);
					} 
					else
					{
						
						String strKey = "feeds";
						// For example, a digest fetch reads the list from "statistics", a
						// knowledge fetch from "knowledges", and anything else from "feeds".
						if (timelineType == FeedsType.kDigestFeeds)
						{
							strKey = "statistics";
						}
						else if (timelineType == FeedsType.kKnowledgeFeeds)
						{
							strKey = "knowledges";
						}
						
						AccountInfo accountInfo = null;
						if (json.containsKey("from_user"))
						{
							accountInfo = new AccountInfo();
							accountInfo.initWithServerDic((Map)json.get("from_user"));
						}
						
						TimeLineRequestResult result = null;
						
						// The list must be an ArrayList instance. A missing key or another type
						// counts as a bad format, though any sender info already parsed is still
						// passed along.
						if (null != (json.get(strKey)) && ArrayList.class.isInstance(json.get(strKey))) {
							List feedsArray = (List)(json.get(strKey));
							List feedsList = new ArrayList();
							for (int i = 0; i < feedsArray.size(); i++)
							{
								// Entries that are not maps, or that FeedBase rejects, are
								// skipped. For example, three entries with one marked deleted
								// yield a list of two.
								if (Map.class.isInstance(feedsArray.get(i)))
								{
									FeedBase feed = FeedBase.feedWithServerDic((Map)feedsArray.get(i));
									if (feed != null)
									{
										feedsList.add(feed);
									}
								}
							}
							return new TimeLineReturnEnclosure(TimeLineRequest.this, TimeLineRequest.this, true, accountInfo, feedsList, null, result);
						}
						else
						{
							return new TimeLineReturnEnclosure(TimeLineRequest.this, TimeLineRequest.this, false, accountInfo, null, "服务器响应格式错误", result);
						}
					}
		        	
				}
	      }

			@Override
			protected void onPostExecute(TimeLineReturnEnclosure result) {
				result.doCall();
			}
        }.execute();
	}
	
	@Override
    public void onFailure(Throwable error) {
		error.printStackTrace();
        _block.OnFinished(this, false, null, null, "服务器连接失败", null);
	}

}
