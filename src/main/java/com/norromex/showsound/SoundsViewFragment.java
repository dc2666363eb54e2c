/*
 * Lists the sounds of one category, plays a sound when its picture is tapped, and shares or
 * deletes it from the cell's buttons. switchSoundCategory copies the category's sounds into mItems
 * and rebuilds ThumbAdapter, whose getCount and getView may add a banner row or show a single
 * notice row instead of sounds. Tapping a sound that is neither packaged nor downloaded asks
 * DownloadService for it and waits for the broadcast registered in onResume, which replays the
 * tap. Otherwise playSoundWithSound prepares a MediaPlayer on a temporary file. mCurSound and
 * player are the shared playback state: setSoundIsPlaying marks the matching visible cell and
 * starts the progress loop, and clearing it stops and releases the player.
 */
package com.norromex.showsound;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.norromex.download.ActionData;
import com.norromex.download.DownloadService;
import com.norromex.libview.SVProgressHUD;
import com.norromex.showsound.control.RemoteActivitesManager;
import com.norromex.showsound.control.WeixinManager;
import com.norromex.showsound.dal.DalSoundsStorage;
import com.norromex.showsound.dal.Sound;
import com.norromex.showsound.dal.SoundsCategory;
import com.norromex.showsound.mysound.model.Const;
import com.norromex.showsound.mysound.model.UserAccount;
import com.norromex.showsound.utility.BitmapProcessHelper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

public class SoundsViewFragment extends Fragment {
    /**
     * Stays null until switchSoundCategory runs, and getCount returns 0 while it is null.
     */
    protected SoundsCategory mCategory = null;
    /**
     * The adapter is given this same list object, so clearing and refilling it here changes what
     * the next adapter built in onSoundGroupSwitched shows.
     */
    protected LinkedList<Sound> mItems = new LinkedList<Sound>();
    /**
     * The sound that is playing or is awaited from a download. Cells are matched to it by
     * reference in getSoundsView and by prefixString in currentSelectedCell.
     */
    private Sound mCurSound = null;
    private ListView mListView = null;
    private ThumbAdapter mAdapter = null;
    /**
     * Set in onCreateView and used by the banner's close button to rebuild the list.
     */
    public static SoundsViewFragment curFragment = null;

    /**
     * These flags are static, so every instance of the fragment shares them. isloading is true
     * from the download request until its broadcast arrives.
     */
    private static boolean isloading = false;
    private static boolean isEditMode = false;
    /**
     * mShowActivityBanner adds a row at the top of the list. mBannerClosed keeps that row hidden
     * until onCreateView resets it.
     */
    private static boolean mShowActivityBanner = false;
    private static boolean mBannerClosed = false;

    /**
     * Edit mode survives a switch only into the "wodeyuyin" category with at least one sound and a
     * logged-in account. A new adapter is set, so every row is built again.
     */
    public void onSoundGroupSwitched(SoundsCategory cate) {
        if(!cate.engName.equals("wodeyuyin") || cate.sounds == null || cate.sounds.size() <= 0 || !UserAccount.currentAccount().isLogin())
        {
        	isEditMode = false;
        }
        mAdapter = new ThumbAdapter(getActivity(), mItems, new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build());
        mListView.setAdapter(mAdapter);
    }
   
	@Override  
	public void onPause() {  
	    super.onPause();  
	    // The receiver is registered only between onResume and onPause. A download that finishes
	    // while the fragment is paused does not replay the tap.
	    getActivity().unregisterReceiver(receiver);
	}  
	  
	@Override  
	public void onResume() {  
	    super.onResume();  
	    IntentFilter filter = new IntentFilter(); 
	    filter.addAction("com.norromex.show.download-finished");
	    getActivity().registerReceiver(receiver, filter); 
	}  
	
	@Override  
	public void onDestroy() {  
	    super.onDestroy();
	    // A sound still playing is stopped and its player released, which also ends the progress loop.
	    stopAllSounds();
	}
	  
	private BroadcastReceiver receiver = new BroadcastReceiver() {  
	    public void onReceive(Context context, Intent intent) {  
	    	// Missing int extras read as 0, so a broadcast without "result" counts as success.
	    	int action = intent.getExtras().getInt("action");
	    	int result = intent.getExtras().getInt("result");
	    	String downloadUrl = intent.getExtras().getString("downloadUrl");
	    	// Only action 5 is handled, the same code that onClickPlaySound puts into ActionData.
	    	switch (action) {
            case 5:
            	// Broadcasts for other URLs are ignored, for example a download started for a
            	// sound that a later tap has since replaced.
            	if(downloadUrl != null && mCurSound != null && downloadUrl.equals(mCurSound.soundUrlString))
            	{
            		// Result 0 counts as success. isloading is cleared before the replay, so a
            		// duplicate broadcast does not start the sound twice.
            		if(result == 0)
            		{
                    	if(isloading)
                    	{
                    		isloading = false;
                    		// The sound is now downloaded, so the replay takes the play branch of
                    		// onClickPlaySound. player is null there, so it stops the old state
                    		// and plays this sound.
                    		onClickPlaySound(mCurSound);
                    	}
            		}
            		else
            		{
            			isloading = false;
            			SVProgressHUD.dismiss(getActivity());
            			Toast.makeText(getActivity(), "获取失败，请检查网络！", Toast.LENGTH_SHORT).show();
            		}
            	}
				break;
			}
	    }  
	};
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  
        View view = inflater.inflate(R.layout.sounds_fragment_layout, container, false);

        // Reset on each view creation, so a banner closed earlier can appear again.
        mBannerClosed = false;
        curFragment = this;
        mListView = (ListView)view.findViewById(R.id.sounds_listview);
        mAdapter = new ThumbAdapter(getActivity(), mItems, new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build());
        mListView.setAdapter(mAdapter);
        // Tapping outside any cell leaves edit mode. The rows themselves are disabled in the
        // adapter, so the cells' own listeners handle their taps.
        view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(isEditMode)
				{
					isEditMode = false;
					mAdapter.notifyDataSetChanged();
				}
			}
		}); 
        return view;
    }

    public void switchSoundCategory(SoundsCategory category) {
    	// The banner shows only if the user has not closed it and RemoteActivitesManager allows it
    	// for this category's engName.
    	mShowActivityBanner = !mBannerClosed && RemoteActivitesManager.sharedManager().showActivityBanner(category.engName);
    	this.mCategory = category;
        mItems.clear();
        // A null or empty sound list leaves mItems empty. getCount then gives a single notice row
        // for "wodeyuyin", and no sound rows for other categories.
        if(category.sounds != null && category.sounds.size() > 0)
        {
            for (Sound s : category.sounds) {
                mItems.add(s);
            }
        }
        onSoundGroupSwitched(category);
    }
    
    /**
     * A sound that is neither packaged nor downloaded is fetched first. Otherwise a tap toggles
     * playback. A null sound is ignored.
     */
    private void onClickPlaySound(Sound sound) {
        if(sound != null)
        {
        	if(sound.type != SoundsCategory.CategotyType.PACKAGED && !sound.isHaveDownloaded())
        	{
				// The old cell is cleared while mCurSound still points to it, then the new cell is
				// marked so it looks active while the loading HUD shows.
				setSoundIsPlaying(false);
        		mCurSound = sound;
				setSoundIsPlaying(true);
				isloading = true;
        		SVProgressHUD.showInView(getActivity(), "加载中。。。", true);
        		Intent down = new Intent(getActivity(), DownloadService.class);
				ActionData actionData = new ActionData();
				actionData.mAction = 5;
				actionData.mDownloadUrl = sound.soundUrlString;
				actionData.mPicUrl = sound.picUrlString;
				actionData.mFilePath = sound.getSoundFilePath();
				down.putExtra("action", actionData); 
				getActivity().startService(down);
        	}
        	else
        	{
	            // A second tap on the sound that is playing, matched by prefixString, stops it.
	            if (mCurSound != null && sound.prefixString.equals(mCurSound.prefixString) && player != null && player.isPlaying()) {
					setSoundIsPlaying(false);
	            } else {
	                // The cell is marked only after playSoundWithSound returns. If playback
	                // failed, mCurSound is null, currentSelectedCell finds nothing, and no cell is
	                // marked.
	                setSoundIsPlaying(false);
	                playSoundWithSound(sound);
	                setSoundIsPlaying(true);
	            }
        	}
        }
    }
    
    /**
     * At most one player exists at a time. It is released whenever playback stops or a new sound
     * starts.
     */
    private MediaPlayer player; 
    private void playSoundWithSound(Sound sound) {
    	HashMap<String, String> data = new HashMap<String, String>();
    	data.put("item", sound.nameString);
    	// Counted before any file work, so an attempt that later fails is also reported as a play.
    	MobclickAgent.onEvent(getActivity(), "play", data);
        mCurSound = sound;
        // The previous player is released before soundtmp/tmp is rewritten for the new sound.
        if(player != null)
        {
        	player.stop();
        	player.release();
        	player = null;
        }
        String soundFilePath = "";
        try {
        	soundFilePath = sound.getSoundFilePath();
			// Relative paths point into the assets, which are copied to a file first
			if(!soundFilePath.startsWith("/"))
			{
				// Copies the whole asset into memory in 2048-byte chunks. The loop ends when read
				// returns -1 at the end of the stream.
				ByteArrayOutputStream out2 = new ByteArrayOutputStream();
				InputStream fin = getActivity().getAssets().open(soundFilePath);
				byte[] buffer = new byte[2048];
				int n;
				while((n = fin.read(buffer, 0, buffer.length)) > 0){
					out2.write(buffer, 0, n);
				}
				fin.close();
				byte[] fileByte = out2.toByteArray();
	    		// Every asset play overwrites this same file.
	    		String path = Const.mAppPath + "soundtmp/encrypttmp";
	    		// Keeps everything up to and including the last '/', which here is Const.mAppPath
	    		// + "soundtmp/". mkdirs creates that folder before FileOutputStream opens the
	    		// file.
	    		String dir = path.substring(0, path.lastIndexOf('/') + 1);
	    		File dirFile = new File(dir);
	    		dirFile.mkdirs();
	    		FileOutputStream fout = new FileOutputStream(path);
	    		BufferedOutputStream s = new BufferedOutputStream(fout);
	    		s.write(fileByte);
	    		s.close();

				soundFilePath = path;
			}

	        try {
				// 解码
				String decKey = AppDelegate.mEncKey;
				// The output always goes to soundtmp/tmp, so each play overwrites the previous
				// one. The player only ever reads this file.
				String decPath = Const.mAppPath + "soundtmp/tmp";
				String dir = decPath.substring(0, decPath.lastIndexOf('/') + 1);
				File dirFile = new File(dir);
				dirFile.mkdirs();
				// Reads soundFilePath, which is either the absolute path or the copied asset, and
				// writes decPath using the AppDelegate values.
				Util.decrypt(AppDelegate.mNativeDecoder, soundFilePath, decPath, decKey);
				
		        // player was released and set to null above, so a new player is built on each
		        // play.
		        if(player == null)
				{
					player = new MediaPlayer();
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				}
				player.setDataSource(decPath);
				
				// When a sound ends on its own, setSoundIsPlaying(false) resets its cell, clears
				// mCurSound and releases the player.
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						setSoundIsPlaying(false);
					}
				});
				player.setLooping(false);
				// MediaPlayer.prepare is synchronous, so it blocks this thread until the data
				// source is ready.
				player.prepare();
				player.start();
		    	HashMap<String, String> data1 = new HashMap<String, String>();
		    	data1.put("item", sound.nameString);
		    	MobclickAgent.onEvent(getActivity(), "play", data1);
			} catch (Exception e1) {
				e1.printStackTrace();
				// No half-built player is kept, and without mCurSound no cell is marked playing.
				if (player != null)
					player.release();
				player = null;
				mCurSound = null;
			}
		} catch (Exception e2) {
			// Reached when opening or copying the asset fails. No player exists at this point.
			e2.printStackTrace();
			mCurSound = null;
		} 
    }
    
    /**
     * false dismisses the HUD, which also ends a pending load, resets the cell, clears mCurSound
     * and releases the player. true marks the cell and starts the progress loop.
     */
    private void setSoundIsPlaying(boolean isPlaying) {
       	if(!isPlaying)
       	{
   			SVProgressHUD.dismiss(getActivity());
       	}
        	// The cell lookup needs mCurSound, so it must run before mCurSound is cleared below.
        	// Otherwise the old cell would keep its playing look.
        	View curCell = currentSelectedCell();
        	if(curCell != null && curCell.getTag() instanceof ViewHolder)
        	{
        		ViewHolder holder = (ViewHolder)curCell.getTag();
	            holder.setIsPlaying(isPlaying);
	            if (!isPlaying) {
	            	holder.setProgress(0);
	            } else {
	                updateProgress();
	            }
        	}
        if (!isPlaying) {
            mCurSound = null;
            if(player != null)
            {
            	player.stop();
            	player.release();
            	player = null;
            }
        }
    }
    
    /**
     * Scans only the rows the ListView currently holds as children, matching by prefixString.
     * Banner and notice rows carry no ViewHolder and are skipped. A cell scrolled back into view
     * gets its state in getSoundsView instead.
     */
    private View currentSelectedCell() {
        if (mCurSound == null || mCategory == null || mListView.getChildCount() == 0) {
            return null;
        }
        else
        {
        	for(int i = 0;i < mListView.getChildCount();i++)
        	{
        		View view = mListView.getChildAt(i);
        		if(view.getTag() instanceof ViewHolder)
        		{
        			ViewHolder holder = (ViewHolder)view.getTag();
        			if(holder.sound.prefixString.equals(mCurSound.prefixString))
        			{
        				return view;
        			}
        		}
        	}
        	return null;
        }
    }
    
	private void deleteSound(Sound sound){
		// Only the "wodeyuyin" category can delete. The feed is removed by fidString, the storage
		// is reloaded, and the host activity, cast to HomeInterface, refreshes its tabs.
		if(mCategory.engName.equals("wodeyuyin"))
		{
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("item", "删除");
			MobclickAgent.onEvent(getActivity(), "click_delete", data);
			UserAccount.currentAccount().accountInfo.deleteFeedByID(sound.fidString);
			DalSoundsStorage.getInstance().reloadData();
			((HomeInterface)getActivity()).refreshTabs();
		}
	}
	
	private void sendToCircle(Sound sound){
		// Returns without sharing unless there is an activity, a sound, a sound URL and a
		// thumbnail.
		if(getActivity() == null || sound == null || sound.soundUrlString == null || sound.getThumbData() == null)
			return;
    	
		DalSoundsStorage.getInstance().markRecentUsed(sound);
		// Playback stops before sharing, so no sound is left playing behind the share screen.
		stopAllSounds();
		HashMap<String, String> shareData = new HashMap<String, String>();
		shareData.put("category", sound.nameString);
		shareData.put("items", mCategory.chName);
		MobclickAgent.onEvent(getActivity(), "share_android", shareData);

    	HashMap<String, String> map = new HashMap<String, String>();
    	map.put("toWhere", "toWeChatCircle");
        MobclickAgent.onEvent(getActivity(), "share", map);

        //   按比例微缩小图片 
        byte[] thumbA = BitmapProcessHelper.bytesInSize(sound.getThumbData(), 32 * 1024);
        // A non-empty activity text from RemoteActivitesManager is sent in place of the sound
        // name. The last argument is 1 here and 0 in sendToWeixin.
        String text = RemoteActivitesManager.sharedManager().getActivityText(mCategory.engName);
		if(text != null && text.length() > 0) {
			WeixinManager.sharedManager().doSendToWenxin(false, thumbA, sound.soundUrlString, sound.picUrlString, text, null, 1);
		} else {
			WeixinManager.sharedManager().doSendToWenxin(false, thumbA, sound.soundUrlString, sound.picUrlString, sound.nameString, null, 1);
		}
	}
	
	/**
	 * Takes one of two paths based on HomeViewActivity.mCurView.mFromWeixin. When the flag is
	 * false, it sends directly. When it is true, it passes the flag and the host's transaction and
	 * then finishes the activity.
	 */
	private void sendToWeixin(Sound sound){
		if(getActivity() == null || sound == null || sound.soundUrlString == null || sound.getThumbData() == null)
			return;
    	
		DalSoundsStorage.getInstance().markRecentUsed(sound);
		stopAllSounds();
		HashMap<String, String> shareData = new HashMap<String, String>();
		shareData.put("category", sound.nameString);
		shareData.put("items", mCategory.chName);
		MobclickAgent.onEvent(getActivity(), "share_android", shareData);
		
		Bitmap bm = sound.getThumbData();

        //   按比例微缩小图片 
        byte[] thumbA = BitmapProcessHelper.bytesInSize(bm, 32 * 1024);
        if(!HomeViewActivity.mCurView.mFromWeixin)
        {
        	HashMap<String, String> map = new HashMap<String, String>();
        	map.put("toWhere", "toWeChat");
            MobclickAgent.onEvent(getActivity(), "share", map);

        	String text = RemoteActivitesManager.sharedManager().getActivityText(mCategory.engName);
    		if(text != null && text.length() > 0) {
    			WeixinManager.sharedManager().doSendToWenxin(false, thumbA, sound.soundUrlString, sound.picUrlString, text, null, 0);
    		} else {
    			WeixinManager.sharedManager().doSendToWenxin(false, thumbA, sound.soundUrlString, sound.picUrlString, sound.nameString, null, 0);
    		}
        }
        else
        {
        	HashMap<String, String> map = new HashMap<String, String>();
        	map.put("toWhere", "fromWeChat");
            MobclickAgent.onEvent(getActivity(), "share", map);

        	String transaction = ((HomeInterface)getActivity()).getTransaction();
        	
        	String text = RemoteActivitesManager.sharedManager().getActivityText(mCategory.engName);
    		if(text != null && text.length() > 0) {
    			WeixinManager.sharedManager().doSendToWenxin(HomeViewActivity.mCurView.mFromWeixin, thumbA, sound.soundUrlString, sound.picUrlString, text, transaction, 0);
    		} else {
    			WeixinManager.sharedManager().doSendToWenxin(HomeViewActivity.mCurView.mFromWeixin, thumbA, sound.soundUrlString, sound.picUrlString, sound.nameString, transaction, 0);
    		}
        	// Finishes the host activity after sending on the mFromWeixin path.
        	getActivity().finish();
        }
	}
	
	/**
	 * Only one player exists, so stopping the current sound stops them all.
	 */
	public void stopAllSounds() {
        setSoundIsPlaying(false);
    }
	
	/**
	 * Created with the fragment on the thread that built it, so the progress steps run on that
	 * thread.
	 */
	private final Handler pHandler = new Handler();
	private Runnable mPlayingProgressRunnable = new Runnable() {
		public void run() {
			updateProgress();
		}
	};
	
	/**
	 * Does nothing once the player is null or not playing, which ends the progress chain.
	 */
	public void updateProgress() {
		if (player != null && player.isPlaying()) {
        	View curCell = currentSelectedCell();
            if(curCell != null && curCell.getTag() instanceof ViewHolder)
            {
            	ViewHolder holder = (ViewHolder)curCell.getTag();
            	holder.setProgress(getPorgress());
            }
            // Re-posts itself every 300 ms while the player is playing. The chain ends by itself
            // once the player stops or is released. A step still pending is dropped first, so a
            // new sound does not start a second chain.
            pHandler.removeCallbacks(mPlayingProgressRunnable);
            pHandler.postDelayed(mPlayingProgressRunnable, 300);
		}
	}
	
	public float getPorgress() {
		if (player != null && player.isPlaying()) {
			// A fraction from 0 to 1. For example, 1500 ms played of 6000 ms gives 0.25.
			return (float) player.getCurrentPosition() / player.getDuration();
		} else {
			return 0;
		}
	}

	/**
	 * Tagged on each sound cell. fromX keeps the last scale so that the next animation starts
	 * where the previous one ended.
	 */
	public class ViewHolder {
		public View root;
		public ImageView image;
		public ImageView playImage;
        public TextView descText;
        public TextView timeText;
		public Button shareCircleBtn;
		public Button shareWeixinBtn;
		public Button deleteBtn;
		
		public FrameLayout progressBackgroud;
		public Sound sound;
		public ImageView progressImg;
		public float fromX = 0;
		public void setIsPlaying(boolean isPlaying) {
			if(playImage != null)
			{
				playImage.setVisibility(isPlaying ? View.INVISIBLE : View.VISIBLE);
			}
			if(progressBackgroud != null)
			{
				progressBackgroud.setVisibility(isPlaying ? View.VISIBLE : View.INVISIBLE);
			}
		}
		
		public void setProgress(float progress) {
			if(progressBackgroud != null && progressImg != null)
			{
				if(progress != 0)
				{
					float fromXtmp = fromX;
					// Scale is the background width times progress, divided by the image width.
					// For example, a 300 px background, a 10 px image and progress 0.25 give 7.5,
					// so the image stretches from its left edge over a quarter of the background.
					// The 0.0001f keeps the division finite before layout.
					float tmp = (progressBackgroud.getRight() - progressBackgroud.getLeft()) * progress / (progressImg.getRight() - progressImg.getLeft() + 0.0001f);
					Log.d("scale****scale", tmp + "");
					if(tmp == 0)
					{
						// A zero scale, for example when the background is not laid out yet, is
						// replaced with a tiny one.
						tmp = 0.005f;
					}
					fromX = tmp;

					AnimationSet animationSet = new AnimationSet(true);
					ScaleAnimation scale = new ScaleAnimation(fromXtmp, tmp, 1f, 1f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
					// 300 ms matches the delay of the progress loop, so each step flows into the
					// next. setFillAfter keeps the final scale on screen.
					scale.setDuration(300);
					animationSet.addAnimation(scale);
					animationSet.setFillAfter(true);
					progressImg.startAnimation(animationSet);
					progressImg.invalidate();
				}
				else
				{
					// Progress 0 resets the bar and the starting scale for the next sound.
					fromX = 0;
					progressImg.clearAnimation();
					progressImg.invalidate();
				}
			}
		}
	}
	
	/**
	 * All rows report as disabled, so the ListView itself handles no clicks and the listeners set
	 * inside each cell act instead.
	 */
	private class ThumbAdapter extends BaseAdapter {
		Activity mActivity;
		LinkedList<Sound> mItems;
		DisplayImageOptions mOptions = null;
		ImageLoader mLoader = ImageLoader.getInstance();
        public ThumbAdapter(Activity context, LinkedList<Sound> items, DisplayImageOptions options) {
        	mActivity = context;
        	mItems = items;
        	mOptions = options;
        }

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		public int getCount() {
			// For categories other than "wodeyuyin", 5 sounds with a banner give 6 rows. When the
			// remote check says no, the count is 5 even if mShowActivityBanner is true. For
			// "wodeyuyin" with no login or no sounds, there is one notice row, plus the banner if
			// shown.
			int mActivityBanner = mShowActivityBanner ? 1 : 0;
        	if(mCategory == null)
        	{
        		return 0;
        	}
        	else if(!mCategory.engName.equals("wodeyuyin"))
        	{
        		boolean show = RemoteActivitesManager.sharedManager().showActivityBanner(mCategory.engName);
            	return show ? mItems.size() + mActivityBanner : mItems.size();
        	}
        	else
        	{
        		if(!UserAccount.currentAccount().isLogin())
        		{
        			return mActivityBanner + 1;
        		}
        		else if(mItems.size() <= 0)
        		{
        			return mActivityBanner + 1;
        		}
        		else
        		{
        			return mItems.size() + mActivityBanner;
        		}
        	}
        	
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

        /**
         * Mirrors the cases in getCount. Where a banner leads the list, sound positions shift down
         * by one. In the empty "wodeyuyin" case, the banner sits below the notice row, at position
         * 1.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
			int mActivityBanner = mShowActivityBanner ? 1 : 0;
        	if(!mCategory.engName.equals("wodeyuyin"))
        	{
        		boolean show = RemoteActivitesManager.sharedManager().showActivityBanner(mCategory.engName);
        		if(!show)
        		{
            		return getSoundsView(mItems.get(position), convertView, parent);
        		}
    			else if(mShowActivityBanner && position == 0)
    			{
    				return getActivityView();
    			}
        		else if(position - mActivityBanner < mItems.size())
        		{
            		return getSoundsView(mItems.get(position - mActivityBanner), convertView, parent);
        		}
        	}
        	else
        	{
        		if(!UserAccount.currentAccount().isLogin())
        		{
        			if( mShowActivityBanner && position == 0)
        			{
        				return getActivityView();
        			}
        			else
        			{
        				return getSinaLoginNotice();
        			}
        		}
        		else if(mItems.size() <= 0)
        		{
        			if( mShowActivityBanner && position == 1)
        			{
        				return getActivityView();
        			}
        			else
        			{
        				return getRecordNoticeView();
        			}
        		}
        		else
        		{
            		if( mShowActivityBanner && position == 0)
            		{
        				return getActivityView();
            		}
            		else if(position - mActivityBanner < mItems.size())
            		{
                		return getSoundsView(mItems.get(position - mActivityBanner), convertView, parent);
            		}
        		}
        		
        	}
        	// Reached only for positions that getCount does not cover.
        	return null;
        }
        
        private View getSoundsView(final Sound sound, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            View view;
            // A recycled view is reused only if it carries a ViewHolder. Banner and notice views
            // don't, so a fresh cell is inflated in their place.
            if(convertView == null || !(convertView.getTag() instanceof ViewHolder))
            {
            	view = mActivity.getLayoutInflater().inflate(R.layout.sounds_cell, null);
            	holder = new ViewHolder();
            	view.setTag(holder);
            	
            	holder.root = view.findViewById(R.id.sounds_cell_root);
            	holder.image = (ImageView)view.findViewById(R.id.sounds_btn_img_id);
            	holder.playImage = (ImageView)view.findViewById(R.id.sounds_btn_play_id);
            	holder.descText = (TextView)view.findViewById(R.id.sound_btn_desc_text_id);
                holder.timeText = (TextView)view.findViewById(R.id.sound_btn_time_text_id);
                holder.descText.setClickable(false);
                holder.timeText.setClickable(false);
                holder.shareCircleBtn = (Button)view.findViewById(R.id.sound_btn_share_circle);
                holder.shareWeixinBtn = (Button)view.findViewById(R.id.sound_btn_share_weixin);
                holder.deleteBtn = (Button)view.findViewById(R.id.sound_btn_delete);
                
                holder.progressBackgroud = (FrameLayout)view.findViewById(R.id.sounds_cell_progressview_background);
                holder.progressImg = (ImageView)view.findViewById(R.id.sounds_cell_progressview_img);
            }
            else
            {
            	view = convertView;
            	holder = (ViewHolder)view.getTag();
            }
            if(sound != null)
            {
            	// Updated on every bind, because a recycled cell may have shown another sound.
            	// currentSelectedCell relies on this field.
            	holder.sound = sound;
	            Bitmap bm = sound.getThumbData();
	            if(bm != null)
	            {
		            holder.image.setImageBitmap(bm);
	            }
	            else
	            {
	            	sound.loadingThumbInView(holder.image, mLoader, mOptions);
	            }
	            
	            // Compared by reference, so only the cell for the current sound object shows
	            // playing and progress. Every other cell is reset to 0.
	            holder.setIsPlaying(mCurSound == sound);
	            if(sound == mCurSound)
	            {
		            holder.setProgress(getPorgress());
	            }
	            else
	            {
		            holder.setProgress(0);
	            }
	            
	            // Listeners are set again on every bind so that they act on this sound and not on
	            // the one the recycled view showed first.
	            holder.image.setOnClickListener(new ImageView.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onClickPlaySound(sound);						
					}
				});
	            holder.descText.setText(sound.nameString);
				// Shown as the number followed by a quote mark, for example 12". A value of 0 or
				// less hides the text but keeps its space.
				int duration = sound.getSoundDuration(getActivity());
				holder.timeText.setVisibility(View.VISIBLE);
				if(duration > 0)
					holder.timeText.setText(duration + "\"");
				else
				    holder.timeText.setVisibility(View.INVISIBLE);
				holder.shareCircleBtn.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendToCircle(sound);
					}
				});
				holder.shareWeixinBtn.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendToWeixin(sound);
					}
				});
				holder.deleteBtn.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteSound(sound);
					}
				});
				// Edit mode swaps the two share buttons for the delete button, and only in
				// "wodeyuyin".
				if(isEditMode && mCategory.engName.equals("wodeyuyin")){
		            holder.deleteBtn.setVisibility(View.VISIBLE);
		            holder.shareCircleBtn.setVisibility(View.GONE);
		            holder.shareWeixinBtn.setVisibility(View.GONE);
				} else {
		            holder.deleteBtn.setVisibility(View.GONE);
		            holder.shareCircleBtn.setVisibility(View.VISIBLE);
		            holder.shareWeixinBtn.setVisibility(View.VISIBLE);
				}
		        holder.root.setOnTouchListener(new View.OnTouchListener() {
		            Date touchDate;
		            Handler touchHandler;
		            
		            @Override
		            public boolean onTouch(View v, MotionEvent event) {
		                // A press in edit mode leaves it and returns false. Otherwise a check runs
		                // 550 ms later and enters edit mode if touchDate is still set. An up event
		                // or any event other than a move clears touchDate, so only a press held
		                // that long counts.
		                if (event.getAction() == MotionEvent.ACTION_DOWN) {
		                    touchDate = new Date();
		                    if (isEditMode) {
		                        isEditMode = false;
		                        ThumbAdapter.this.notifyDataSetChanged();
		                        return false;
		                    } else {
		                        // A long press enters edit mode for the user's own sounds
		                        touchHandler = new Handler();
		                        touchHandler.postDelayed(new Runnable() {
		                            @Override
		                            public void run() {
		                                if (touchDate != null && touchDate.getTime() > 500 && !isEditMode && mCategory.engName.equals("wodeyuyin")) {
		                                    isEditMode = true;
		                                    ThumbAdapter.this.notifyDataSetChanged();
		                                }
		                            }
		                        }, 550);
		                    }
		                }else if(event.getAction() == MotionEvent.ACTION_UP){
		                	touchDate = null;
		                }else if(event.getAction() != MotionEvent.ACTION_MOVE){
		                	touchDate = null;
		                }

		                // Consumes every other event, which keeps the move and up events of this
		                // gesture coming to the listener.
		                return true;
		            }
		        });
            }

            return view;
        }
		
		/**
		 * A row asking the user to log in. Its button opens Settings with the fromSinaSharing
		 * extra and request code 0.
		 */
		private View getSinaLoginNotice() {
        	View view = mActivity.getLayoutInflater().inflate(R.layout.login_notice_item, null);
        	Button sinaLoginButton = (Button)view.findViewById(R.id.weibo_login_btn);
        	sinaLoginButton.setVisibility(View.VISIBLE);
        	sinaLoginButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					Intent login = new Intent(getActivity(), com.norromex.showsound.Settings.class);
					login.putExtra("fromSinaSharing", true);
					startActivityForResult(login, 0);
				}
			});
			return view;
		}
		
		private View getRecordNoticeView() {
			return mActivity.getLayoutInflater().inflate(R.layout.record_notice_item, null);
		}
		
		private View getActivityView() {
			// The banner's URL, picture and switches are read once, when the row is built. A click
			// with an empty URL does nothing. Otherwise it opens WebViewActivity or an ACTION_VIEW
			// intent for the URL.
			final String click_url = RemoteActivitesManager.sharedManager().getActivityUrl(mCategory.engName);
			String banner_pic_url = RemoteActivitesManager.sharedManager().getActivityBanner(mCategory.engName);
			final Boolean record = RemoteActivitesManager.sharedManager().shouldSwitchRecord(mCategory.engName);
			final boolean openWeb = RemoteActivitesManager.sharedManager().shouldSwitchWebview(mCategory.engName);
			View view = mActivity.getLayoutInflater().inflate(R.layout.activity_banner, null);
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(click_url != null && click_url.length() > 0)
					{
						HashMap<String, String> data = new HashMap<String, String>();
						data.put("item", click_url);
						data.put("category", mCategory.chName);
						MobclickAgent.onEvent(getActivity(), "click_banner", data);
						if(openWeb) {
							Intent i = new Intent(getActivity(), WebViewActivity.class);
							WebViewActivity.switchActivity(getActivity(), i, click_url, 1, record);
						}else{
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(click_url));
							startActivity(i);
						}
					}
				}
			});
			if(banner_pic_url != null && banner_pic_url.length() > 0) {
				ImageView pic_image_view = (ImageView)view.findViewById(R.id.activity_banner_img);
				mLoader.displayImage(banner_pic_url, pic_image_view, mOptions);
			}
			View close = view.findViewById(R.id.close_btn);
			close.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Closing sets both flags and rebuilds the list through curFragment.
					// switchSoundCategory then recomputes mShowActivityBanner as false while
					// mBannerClosed stays true.
					mBannerClosed = true;
					mShowActivityBanner = false;
					curFragment.switchSoundCategory(mCategory);
				}
			});
			return view;
		}
    };

}
