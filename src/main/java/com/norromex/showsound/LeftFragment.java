/*
 * Shows a vertical tab list of sound categories taken from DalSoundsStorage, followed by a "more
 * sounds" row and, when the ad channel is 0 or 1, an app-wall row. The selected tab is tracked as
 * a tag string in mCurTag, and a category selection is saved to the default SharedPreferences
 * under KEY_FOCUS_CATEGORY. Each switch notifies the observer, moves the CustomListView focus
 * index and redraws the rows. onResume rebuilds the tabs after a 150 ms delay and registers a
 * download-finished receiver, which reloads storage and rebuilds the tabs; onPause unregisters
 * that receiver.
 */
package com.norromex.showsound;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norromex.libview.CustomListView;
import com.norromex.showsound.control.RemoteManager;
import com.norromex.showsound.dal.DalSoundsStorage;
import com.norromex.showsound.dal.SoundsCategory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class LeftFragment extends Fragment{
	/**
	 * Host callback; each switch method calls one of these when an observer is set.
	 */
	public interface OnTabChangedObserver{
		public void onSwitchSoundCate(SoundsCategory cate);
		public void onSwitchMore();
		public void onSwitchUmengApp();
	};
	/**
	 * A value of 0 or more makes isMoreAppClicked report the app wall as unseen on channel 1; this
	 * class only ever assigns -1.
	 */
	public int 		umeng_ad_newtips_flag = -1;
	private View    mRootView = null;
	private CustomListView mListView = null;
	private ItemAdapter mAdapter = null;
	private LinkedList<SoundsCategory> mItems = null;
	/**
	 * Tag of the selected row: a category engName, or the literals "moresound" or "umengapp".
	 */
	private String  mCurTag = "";
	/**
	 * Makes the first-resume scroll run once per fragment instance.
	 */
	private boolean mShowSelected = false;
	/**
	 * Channels 0 and 1 add an app-wall row after "more sounds"; any other value hides it.
	 */
	private int		mAdChannel = -1;
	public  OnTabChangedObserver  mObserver = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.tabfragment_layout, container, false); 
		{
			// Restores the last saved tag; the list stays empty until refreshTabs runs from
			// onResume.
			mCurTag = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("KEY_FOCUS_CATEGORY", "");
			mItems = new LinkedList<SoundsCategory>();
			// The adapter holds this same list, so refreshTabs clearing and refilling it shows up
			// after notifyDataSetChanged.
			mAdapter = new ItemAdapter(inflater, mItems);
			
			mListView = (CustomListView) mRootView.findViewById(R.id.listview);
			mListView.setAdapter(mAdapter);
			
			// Read once per view creation; getCount and getView both branch on it.
			mAdChannel = RemoteManager.sharedManager().adWallChannel(); 
		}
		return mRootView; 
	}
	
	@Override
	public void onAttach(android.app.Activity activity) {
		super.onAttach(activity);
		// The instanceof test already guarantees the cast; other hosts fall back to the static
		// HomeViewActivity.mCurView.
		if (activity != null && activity instanceof HomeViewActivity) {
			try {
				mObserver = (HomeViewActivity) activity;
			} catch (ClassCastException e) {
			}
		} else {
			mObserver = HomeViewActivity.mCurView;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The delayed task can outlive the activity, so it stops if the activity is gone
				// or finishing.
				if (getActivity() == null || getActivity().isFinishing()) return;
				
				int pos = refreshTabs();
				// When the restored tab sits below index 5, the first run ever (tracked by
				// MySoundSwitched) jumps to "wodeyuyin", then scrolls to the returned position;
				// later resumes only scroll.
				if (pos > 5 && !mShowSelected) {
					SharedPreferences preferences = AppDelegate.getSharedPreferences();
					if (!preferences.getBoolean("MySoundSwitched", false)) {
						preferences.edit().putBoolean("MySoundSwitched", true).commit();
						pos = switchTab("wodeyuyin");
					}
					
					mListView.setSelection(pos);
				}
				mShowSelected = true;
			}
		}, 150);
		
		// Registering here and unregistering in onPause keeps the receiver paired with the resumed
		// state.
		if (getActivity() != null) {
			IntentFilter filter =  new IntentFilter();
			filter.addAction("com.norromex.show.download-finished");
			getActivity().registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (getActivity() != null) {
			getActivity().unregisterReceiver(receiver);
		}
	}
	
	/**
	 * Rebuilds the list in order: recent, mine, hot, local, packed, keeping only categories marked
	 * shown; returns the row index chosen by switchTab.
	 */
	public int refreshTabs() {
		mItems.clear();
		String curTag = mCurTag;
		SoundsCategory recentCategory = DalSoundsStorage.getInstance().getRecentSoundsCategory();
		if (recentCategory != null) mItems.add(recentCategory);
		SoundsCategory myCategory = DalSoundsStorage.getInstance().getMySoundCategory();
		if (myCategory != null) mItems.add(myCategory);
		List<SoundsCategory> cates = DalSoundsStorage.getInstance().getHotCategory();
		for (SoundsCategory cate : cates) {
			if (cate != null && cate.shown) mItems.add(cate);
		}
		cates = DalSoundsStorage.getInstance().getLocalCategory();
		for (SoundsCategory cate : cates) {
			if (cate != null && cate.shown) mItems.add(cate);
		}
		cates = DalSoundsStorage.getInstance().getPackedCategory();
		for (SoundsCategory cate : cates) {
			if (cate != null && cate.shown) mItems.add(cate);
		}
		
		// Validates the saved tag: "moresound" is always valid, "umengapp" only on ad channel 0 or
		// 1, otherwise it must match an engName; if not, the first category is used, or
		// "moresound" when the list is empty.
		boolean found = false;
		if ("moresound".compareTo(curTag) == 0) {
			found = true;
		}
		if (mAdChannel <= 1 && mAdChannel >= 0 && "umengapp".compareTo(curTag) == 0) {
			found = true;
		}
		if (!found) {
			for (SoundsCategory cate : mItems) {
				if (cate.engName != null && cate.engName.compareTo(curTag) == 0) {
					found = true;
					break;
				}
			}
		}
		if (!found) {
			if (mItems.size() > 0) {
				SoundsCategory firstCate = mItems.get(0);
				curTag = firstCate.engName;
			} else {
				curTag = "moresound";
			}
		}
		return switchTab(curTag);
	}
	
	/**
	 * Returns the row index of the selection: the category index, mItems.size() for "moresound",
	 * size()+1 for "umengapp". With 4 categories, more is row 4 and the app wall row 5, matching
	 * getCount of 6.
	 */
	public int switchTab(String tab) {
		int position = 0;
		if (tab.length() == 0) {
			if (mItems.size() > 0) {
				SoundsCategory cate = mItems.get(0);
				tab = cate.engName;
				position = 0;
			} else {
				tab = "moresound";
				position = 0;
			}
		}
		
		mCurTag = tab;
		if (tab.compareTo("moresound") == 0) {
			switchMore();
			position = mItems.size();
		} else if (tab.compareTo("umengapp") == 0) {
			switchUmengApp();
			position = mItems.size()+1;
		} else {
			SoundsCategory focusCate = null;
			for (SoundsCategory cate : mItems) {
				if (cate.engName != null && cate.engName.compareTo(mCurTag) == 0) {
					focusCate = cate;
					position = mItems.indexOf(cate);
					break;
				}
			}
			
			if (focusCate != null) {
				switchSoundCate(focusCate);
			} else {
				if (mItems.size() > 0) {
					SoundsCategory firstCate = mItems.get(0);
					tab = firstCate.engName;
					mCurTag = tab;
					switchSoundCate(firstCate);
					position = 0;
				} else {
					mCurTag = "moresound";
					switchMore();
					position = 0;
				}
			}

			// Only this category branch saves the tag, so picking "moresound" or "umengapp"
			// directly keeps the previously saved tag. The empty-list fallback to "moresound" is
			// saved.
			if (getActivity() != null) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
				preferences.edit().putString("KEY_FOCUS_CATEGORY", mCurTag).commit();				
			}
		}
		
		return position;
	}
	
	/**
	 * The focus index set here drives which separators getView hides.
	 */
	protected void switchSoundCate(SoundsCategory cate){
		if (mObserver != null) mObserver.onSwitchSoundCate(cate);
		int pos = mItems.indexOf(cate);
		mListView.setFocusIndex(pos);
		mAdapter.notifyDataSetChanged();
	}
	
	protected void switchMore(){
		if (mObserver != null) mObserver.onSwitchMore();
		mListView.setFocusIndex(mItems.size());
		mAdapter.notifyDataSetChanged();
	}
	
	protected void switchUmengApp() {
		if (mObserver != null) mObserver.onSwitchUmengApp();
		mListView.setFocusIndex(mItems.size() + 1);
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Rows are the categories, then "more sounds", then the optional app-wall row.
	 */
	public class ItemAdapter extends BaseAdapter{
		LayoutInflater mInflater = null;
		List<SoundsCategory> mItems = null;
		public ItemAdapter(LayoutInflater inflater, List<SoundsCategory> items) {
			mInflater = inflater;
			mItems = items;
		}
		
		@Override
		public int getCount() {
			// For example, 3 categories give 5 rows on channel 1 and 4 rows on channel -1.
			int count = 1;
			if (mAdChannel >= 0 && mAdChannel <= 1) {
				count = (mItems != null) ? mItems.size() + 2: 2;
			} else {
				count = (mItems != null) ? mItems.size() + 1: 1; 
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView_, ViewGroup parent) {
			if (mInflater == null) return null;
			View convertView = null;
			
			// defaultNum counts the fixed trailing rows, so getCount() minus defaultNum is the
			// "more sounds" row.
			int defaultNum = 1;
			if (mAdChannel >= 0 && mAdChannel <= 1) {
				defaultNum = 2;
			}
			
			if (position == this.getCount() - defaultNum) { // 更多声音
				// Fixed rows are inflated fresh each time and never reuse convertView_.
				convertView = mInflater.inflate(R.layout.tabfragment_item, null);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						markMoreSoundClicked();
						switchTab("moresound");
					}
				});
				TextView text = (TextView) convertView.findViewById(R.id.home_tab_text);
				text.setText(getResources().getString(R.string.more_sounds));
				int color = Color.parseColor(mCurTag.equals("moresound") ? "#70676A" : "#D4C0B5");
				text.setTextColor(color);
				convertView.setId(position);
				
				LinearLayout seprater = (LinearLayout) convertView.findViewById(R.id.tabitem_seprater);
				int focusIndex = mListView.getFocusIndex();
				// The separator is hidden when no app-wall row follows, or when this row or the
				// next row is focused.
				if (seprater != null 
						&& (mAdChannel < 0 || mAdChannel > 1 || ((position + 1) == focusIndex) || (position == focusIndex))) {
					seprater.setVisibility(View.INVISIBLE);
				}
				
				// new tips
				ImageView newtip = (ImageView) convertView.findViewById(R.id.home_tab_new_tips);
				if (newtip != null) {
					// KEY_ONLINE_HAS_NEW is set by the receiver after a successful online download
					// and cleared by markMoreSoundClicked.
					boolean hasNew = AppDelegate.getSharedPreferences().getBoolean("KEY_ONLINE_HAS_NEW", false);
					if (hasNew && !mCurTag.equals("moresound")) {
						newtip.setVisibility(View.VISIBLE);
					} else {
						newtip.setVisibility(View.GONE);
					}
				}
			}  else if (mAdChannel >= 0 && mAdChannel <= 1 && position == this.getCount() -1) {
				convertView = mInflater.inflate(R.layout.tabfragment_item, null);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						markMoreAppClicked();
						switchTab("umengapp");
					}
				});
				TextView text = (TextView) convertView.findViewById(R.id.home_tab_text);
				// The app-wall title comes from RemoteManager for the current channel.
				String title = RemoteManager.sharedManager().getAppWallName(mAdChannel);
				text.setText(title);
				int color = Color.parseColor(mCurTag.equals("umengapp") ? "#70676A" : "#D4C0B5");
				text.setTextColor(color);
				convertView.setId(position);
				
				convertView.setId(position);
				ViewGroup seprater = (ViewGroup) convertView.findViewById(R.id.tabitem_seprater);
				mListView.getFocusIndex();
				if (seprater != null) {
					seprater.setVisibility(View.INVISIBLE);
				}

				// new tips
				ImageView newtip = (ImageView) convertView.findViewById(R.id.home_tab_new_tips);
				if (newtip != null) {
					// The tip shows until the app wall counts as clicked or is the selected tab.
					if (isMoreAppClicked() || mCurTag.equals("umengapp")) {
						newtip.setVisibility(View.GONE);
					} else {
						newtip.setVisibility(View.VISIBLE);
					}
				}
			} else if (mItems.size() == 0 || mItems.size() <= position) {
				convertView = null;
			} else {
				// Category rows reuse convertView_ when given; the listener is rebound each time,
				// so a recycled row switches to its current category.
				convertView = convertView_;
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.tabfragment_item, null);
				}
				
				final SoundsCategory cate = mItems.get(position);
				if (convertView != null) {
					View view = convertView;
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switchTab(cate.engName);
						}
					});
				}

				// Selection is decided by comparing the current tag with the row's engName.
				boolean selected = (mCurTag.compareTo(cate.engName) == 0);
				TextView text = (TextView) convertView.findViewById(R.id.home_tab_text);
				if (text != null) {
					text.setText(cate.chName);
					int color = Color.parseColor(selected ? "#70676A" : "#D4C0B5");
					text.setTextColor(color);
				}
				
				convertView.setId(position);
				LinearLayout seprater = (LinearLayout) convertView.findViewById(R.id.tabitem_seprater);
				int focusIndex = mListView.getFocusIndex();
				if (seprater != null) {
					// The separator is hidden on the focused row and on the row above it; for
					// example, focus 3 hides it on rows 2 and 3.
					if ((position + 1) == focusIndex || position == focusIndex) {
						seprater.setVisibility(View.INVISIBLE);
					} else {
						seprater.setVisibility(View.VISIBLE);
					}
				}
				
				// new tips
				ImageView newtip = (ImageView) convertView.findViewById(R.id.home_tab_new_tips);
				if (newtip != null) {
					// Category rows never show the new tip.
					newtip.setVisibility(View.GONE);
				}
			}
			
			return convertView;
		}
	}
	
	/**
	 * On channel 0 this stores the current time as yyyyMMddHHmmss, which isMoreAppClicked reads;
	 * on channel 1 it resets the tip flag.
	 */
	public void markMoreAppClicked(){
		if (mAdChannel == 0) {
			SharedPreferences preferences = AppDelegate.getSharedPreferences();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			Date curDate = new Date();
			String dateString = sdf.format(curDate);
			preferences.edit().putString("last_app_show_time", dateString).commit();
		} else if (mAdChannel == 1){
			umeng_ad_newtips_flag = -1;
		}
	}
	
	/**
	 * Clears the flag that shows the new tip on the "more sounds" row.
	 */
	public void markMoreSoundClicked() {
		SharedPreferences preferences = AppDelegate.getSharedPreferences();
		preferences.edit().putBoolean("KEY_ONLINE_HAS_NEW", false).commit();
	}
	
	/**
	 * Defaults to true, meaning no tip. On channel 0 it is false when no timestamp is stored or
	 * the timestamp is too old. On channel 1 it is false while the flag is 0 or more.
	 */
	private boolean isMoreAppClicked() {
		boolean clicked = true;
		if (mAdChannel == 0) {
			// 1 天后过期。
			SharedPreferences preferences = AppDelegate.getSharedPreferences();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			Date curDate = new Date();
			
			if (!preferences.contains("last_app_show_time")) {
				clicked = false;
			} else {
				String str = preferences.getString("last_app_show_time", "20130804");
				try {
					Date date = sdf.parse(str);
					if (date != null) {
						// Integer division gives whole days and dd > 1 needs at least 2: 47 hours
						// gives 1 (still clicked), while 48 hours gives 2 (unclicked). A parse
						// failure leaves the value true.
						long dd = (curDate.getTime() - date.getTime()) / 86400000L;
						if (dd > 1) {
							clicked = false;
						}
					}
				} catch (ParseException e) {
				}
			}
		} else if (mAdChannel == 1) {
			if (umeng_ad_newtips_flag >= 0) {
				clicked = false;
			}
		}
		return clicked;
	}
	
    /**
     * On a successful result (0), action 3 marks new online content, reloads the online sounds and
     * rebuilds the tabs, and action 4 reloads the hot sounds and rebuilds the tabs. Other actions
     * or results change nothing. Rebuilding goes through switchTab, so the observer is notified
     * again.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int action = intent.getExtras().getInt("action");
			int result = intent.getExtras().getInt("result");
			switch (action) {
				case 3: {
					if (result == 0) {
						SharedPreferences preferences = AppDelegate.getSharedPreferences();
						preferences.edit().putBoolean("KEY_ONLINE_HAS_NEW", true).commit();
						
						DalSoundsStorage.getInstance().refreshOnlineSounds();
						refreshTabs();
					}
					break;
				}
				case 4:{
					if (result == 0) {
						DalSoundsStorage.getInstance().refreshHotSounds();
						refreshTabs();
					}
					break;
				}
				default:
					break;
			}
		}
	};
}
