/*
 * Keeps one user's feed list in memory, loading it first from users/<uid>/feeds.json and then
 * replacing it with the server's timeline when that request succeeds. addFeed and deleteFeedByID
 * change the list and rewrite the file at once, and shutdown writes it once more. The user ID must
 * be set, by initWithId or initWithServerDic, before anything is saved, because saveFeeds does
 * nothing while it is null.
 */
package com.norromex.showsound.mysound.model;

import com.norromex.download.DownloadService;
import com.norromex.showsound.HomeViewActivity;
import com.norromex.showsound.dal.DalSoundsStorage;
import com.norromex.showsound.mysound.model.request.ModifyInfoRequest;
import com.norromex.showsound.mysound.model.request.TimeLineRequest;
import com.norromex.showsound.utility.FileHelper;
import com.norromex.showsound.utility.JsonHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One user's feeds (my sounds). A copy is kept in the user's home folder as {"feeds":[...]}.
 */
public class AccountInfo {
	public String userID;
	public List<FeedBase> allFeeds = new ArrayList<FeedBase>();
	
	public void initWithId(String uid) {
		userID = uid;
		// the saved copy first
		try {
			// Any failure here, such as a missing file, bad JSON or no "feeds" list, is swallowed
			// and keeps whatever feeds were added before it.
			Map json = JsonHelper.toMap(FileHelper.readFileAsString(feedsFilePath()));
			List list = (List) json.get("feeds");
			for (int i = 0; i < list.size(); i++) {
				FeedBase feed = new FeedBase();
				// Entries that initWithLocalDic rejects are left out.
				if (feed.initWithLocalDic((Map) list.get(i))) {
					allFeeds.add(feed);
				}
			}
		} catch (Exception e) {
		}
		// then the server's
		TimeLineRequest request = new TimeLineRequest();
		request.fetchFeedsForSingle(uid, UserAccount.currentAccount().strToken, null, null, 0, new TimeLineRequest.TimeLineBlock() {
			@Override
			public void OnFinished(TimeLineRequest requst, boolean succeed, AccountInfo accountInfo,
					List feedsList, String strError, TimeLineRequest.TimeLineRequestResult result) {
				if (succeed) {
					// A successful answer replaces the local list entirely; on failure the saved
					// copy stays in use.
					allFeeds.clear();
					allFeeds.addAll(feedsList);
					saveFeeds();
					// my sounds show them at once, as after a delete
					DalSoundsStorage.getInstance().reloadData();
					if (HomeViewActivity.mCurView != null && !HomeViewActivity.mCurView.isFinishing())
						HomeViewActivity.mCurView.refreshTabs();
				}
			}
		});
	}
	
	public void initWithServerDic(Map dic) {
		if (dic.get("uid") != null) {
			userID = dic.get("uid").toString();
		}
	}
	
	public void addFeed(FeedBase feed) {
		allFeeds.add(0, feed);
		saveFeeds();
	}
	
	/**
	 * Drops the feed at once; the server is asked to delete it, and its answer is only logged.
	 */
	public void deleteFeedByID(String fid) {
		// Walks backwards so removing an entry does not skip the next one, and every feed with
		// this ID is removed.
		for (int i = allFeeds.size() - 1; i >= 0; i--) {
			if (allFeeds.get(i).feedID.equals(fid)) {
				allFeeds.remove(i);
			}
		}
		saveFeeds();
		new ModifyInfoRequest().deleteFid(fid, new ModifyInfoRequest.ModifyInfoCompleteBlock() {
			@Override
			public void OnFinished(ModifyInfoRequest requst, Const.ErrorCode errorCode, boolean succeed, String strInfo) {
				android.util.Log.d("deleteFeed", strInfo);
			}
		});
	}
	
	public void logout() {
		// Clears memory only; the feeds file stays on disk.
		allFeeds.clear();
	}
	
	public void shutdown() {
		saveFeeds();
	}
	
	private String feedsFilePath() {
		return Const.getLocalProductPath() + userID + "/feeds.json";
	}
	
	private void saveFeeds() {
		if (userID == null) return;
		try {
			JSONArray array = new JSONArray();
			for (FeedBase feed : allFeeds) {
				array.put(new JSONObject(feed.encodeAsDic()));
			}
			Map dic = new HashMap();
			dic.put("feeds", array);
			DownloadService.writeFileAsString(feedsFilePath(), new JSONObject(dic).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
