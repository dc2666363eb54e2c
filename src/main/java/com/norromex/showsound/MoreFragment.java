/*
 * Shows the removable sound categories as a list, where each row can download, show or hide its
 * category, and a final row opens a Weixin account. onCreateView builds the adapter from
 * DalSoundsStorage, and refreshListView re-reads that list into the adapter. Online downloads go
 * to DownloadService as an ActionData extra. Their progress and results come back as broadcasts to
 * a receiver that is registered in onResume and unregistered in onPause. mPendingDownload links
 * the two paths: while a category's engName is in it, that row shows a status text instead of its
 * buttons.
 */
package com.norromex.showsound;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.norromex.download.ActionData;
import com.norromex.download.DownloadService;
import com.norromex.showsound.control.WeixinManager;
import com.norromex.showsound.dal.DalSoundsStorage;
import com.norromex.showsound.dal.Sound;
import com.norromex.showsound.dal.SoundsCategory;
import com.norromex.showsound.dal.SoundsCategory.CategotyType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoreFragment extends Fragment {
	
	private ImageLoader mImageLoader;
	private DisplayImageOptions mOptions;
	/**
	 * Maps a category's engName to the status text shown on its row. An entry is added when a
	 * download is confirmed, its text is replaced by action 7 broadcasts, and it is removed only
	 * by an action 1 broadcast.
	 */
	private HashMap<String, String> mPendingDownload = new HashMap<String, String>();
	
	/**
	 * The receiver is registered only while the fragment is resumed. A finish broadcast sent while
	 * paused is not received here, so its pending entry stays in mPendingDownload.
	 */
	@Override
	public void onResume() {
	
		super.onResume();
		Activity activity = getActivity();
		if (activity != null) {
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction("com.norromex.show.download-finished");
			activity.registerReceiver(receiver, iFilter);
			DalSoundsStorage.getInstance().updateDownloadTime();
		}
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		
		// Settings are written to the default shared preferences before the receiver is
		// unregistered, so visibility changes made on this screen are saved on every pause.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getActivity().getApplicationContext());
		DalSoundsStorage.saveSettings(sp);
		
		Activity activity = getActivity();
		if (activity != null) {
			activity.unregisterReceiver(receiver);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		// Re-reads the category list each time the fragment is shown again, so rows match changes
		// made while it was hidden.
		if (!hidden) {
			refreshListView();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.more_fragment_layout, container, false);
		
		// Thumbnail options: images are cached in memory and on disk and drawn with rounded
		// corners of radius 5. getView uses them when a sound has no thumbnail bitmap yet.
		mOptions = new DisplayImageOptions.Builder()
		.cacheInMemory()
		.cacheOnDisc()
		.displayer(new RoundedBitmapDisplayer(5))
		.build();
		
		mImageLoader = ImageLoader.getInstance();
		
		mListView = (ListView)layout.findViewById(R.id.more_sounds_listview);
		mListView.setDividerHeight(0);
		// mListView and mAdapter are set here, so refreshListView and the receiver need
		// onCreateView to have run first.
		mAdapter = new ItemAdapter(getActivity(), DalSoundsStorage.getInstance().getAllCategoryRemovable());
		mListView.setAdapter(mAdapter);
		
		return layout;
	}
	
	
	/**
	 * Binds one row to each category in mItems and adds one trailing row for the Weixin link.
	 * getItem and getItemId both return the position, not the category.
	 */
	public class ItemAdapter extends BaseAdapter {

		private class ViewHolder
		{
			public TextView title;
			public TextView desc;
			public ImageView image;
			public ImageButton downloadButton;
			public ImageButton deleteButton;
			public TextView hintText;
		};
		
		Activity activity = null;
		List<SoundsCategory> mItems = null;
		
		public ItemAdapter(Activity activity, List<SoundsCategory> items)
		{
			this.activity = activity;
			mItems = items;
		}
		
		@Override
		public int getCount() {
			// The extra row is the link row. With 3 categories, positions 0 to 2 are categories
			// and position 3 is the link. With a null list there are no rows at all, not even the
			// link.
			return mItems != null ? (mItems.size()+1) : 0;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// The extra last row links to the Weixin account
			if ( mItems != null && position == mItems.size() )
			{
				// The link row is inflated fresh on every call and gets no ViewHolder tag. When it
				// is recycled into a category position, the tag check below inflates a new cell.
				v = activity.getLayoutInflater().inflate(R.layout.moresound_cell_to_weixin, null);
				v.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if ( !WeixinManager.sharedManager().isWeixinInstalled() )
						{
							Toast.makeText(MoreFragment.this.getActivity(), "您还没有安装微信哦~", Toast.LENGTH_SHORT).show();
						}
						else
						{
							try {
							    // If no activity handles the URI, the ActivityNotFoundException is
							    // caught and the tap does nothing.
							    String url = "weixin://qr/YOUR_QR_CODE_ID";
							    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							    startActivity(i);
							} catch (ActivityNotFoundException e) {
							}
						}
					}
				});
				
			}
			else
			{
				
				ViewHolder holder = null;
				
				// A recycled view is reused only when it carries a ViewHolder, which is true only
				// for category cells.
				if ( v == null || !(v.getTag() instanceof ViewHolder) )
				{	
					v = activity.getLayoutInflater().inflate(R.layout.moresound_cell, null);
					holder = new ViewHolder();
					holder.title = (TextView) v.findViewById(R.id.item_title);
					holder.desc = (TextView) v.findViewById(R.id.item_info);
					holder.image = (ImageView) v.findViewById(R.id.item_img);
					holder.downloadButton = (ImageButton)v.findViewById(R.id.settings_emotion_btn_download);
					holder.deleteButton = (ImageButton)v.findViewById(R.id.settings_emotion_btn_delete);
					holder.hintText = (TextView)v.findViewById(R.id.settings_download_hint);
					v.setTag(holder);
				}
				else
				{
					holder = (ViewHolder)v.getTag();
				}
				
				if ( position >= mItems.size() )
				{
					v = null;
				}
				else
				{
					final SoundsCategory cate = mItems.get(position);
					holder.title.setText(cate.chName);
					
					Map<String, String> map = DalSoundsStorage.getInstance().getCategoryDownloadTimes();
					// The download-count line is shown only for categories that have an entry in
					// the storage's count map. Otherwise it is made invisible, so the layout space
					// stays.
					if ( map.containsKey(cate.engName) )
					{
						holder.desc.setVisibility(View.VISIBLE);
						holder.desc.setText("下载量: " + map.get(cate.engName).toString());
					}
					else
					{
						holder.desc.setVisibility(View.INVISIBLE);
					}
					// The image is cleared first so that a recycled row does not keep the previous
					// category's thumbnail. The thumbnail comes from the category's first sound,
					// and a category with no sounds stays blank.
					holder.image.setImageBitmap(null);
					if ( cate.sounds.size() > 0 )
					{
						Sound sound = cate.sounds.get(0);
						if ( sound.getThumbData() != null )
						{
							holder.image.setImageBitmap(sound.getThumbData());
						}
						else
						{
							sound.loadingThumbInView(holder.image, mImageLoader, mOptions);
						}
					}
					// Button state: a pending download hides both buttons behind the hint.
					// Otherwise an ONLINE category shows delete only when it has been downloaded
					// and is locally visible. Any other type shows delete whenever its local
					// visibility flag is true.
					if ( mPendingDownload.containsKey(cate.engName) )
					{
						holder.hintText.setVisibility(View.VISIBLE);
						holder.hintText.setText(mPendingDownload.get(cate.engName));
						holder.downloadButton.setVisibility(View.INVISIBLE);
						holder.deleteButton.setVisibility(View.INVISIBLE);
					}
					else
					{
						holder.hintText.setVisibility(View.INVISIBLE);
						
						if ( cate.type == CategotyType.ONLINE )
						{
							if ( DalSoundsStorage.getInstance().onlineSoundCateHaveDownloaded(cate) 
									&& DalSoundsStorage.getVisibilityLocal(cate.engName) )
							{
								holder.downloadButton.setVisibility(View.INVISIBLE);
								holder.deleteButton.setVisibility(View.VISIBLE);
							}
							else
							{
								holder.downloadButton.setVisibility(View.VISIBLE);
								holder.deleteButton.setVisibility(View.INVISIBLE);
							}
						}
						else
						{
							if ( DalSoundsStorage.getVisibilityLocal(cate.engName) == false )
							{
								holder.downloadButton.setVisibility(View.VISIBLE);
								holder.deleteButton.setVisibility(View.INVISIBLE);
							}
							else
							{
								holder.downloadButton.setVisibility(View.INVISIBLE);
								holder.deleteButton.setVisibility(View.VISIBLE);
							}
						}
					}
					
					// A new listener is set on every bind, so the click always acts on the
					// category the row currently shows.
					holder.downloadButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							
							if ( cate.type == CategotyType.HOTSOUNDS_ONLINE )
							{
								
								// No file transfer is needed here: the category is marked visible,
								// the list and the home tabs are refreshed, and a GET with the
								// category name is sent with a null response handler.
								DalSoundsStorage.setVisibilityLocal(cate.engName, true);
								refreshListView();
								Activity activity = getActivity();
								if (activity instanceof HomeInterface) {
									((HomeInterface)activity).refreshTabs();
								}
								
								// Tell the server to count this download
								String url = "http://host.example/sounds/online/manage/inc.php?cate=" + cate.engName;
								AsyncHttpClient httpClient = Util.CreateAsyncHttpClient();
								httpClient.get(url, null);
							}
							else if ( cate.type == CategotyType.ONLINE )
							{
								// ONLINE categories need a confirmation that shows the number of
								// sounds before the download service is started.
								new AlertDialog.Builder(activity)
				    			.setIcon(android.R.drawable.ic_dialog_alert)
				    			.setTitle(getResources().getString(R.string.online_download_title, cate.chName))
				    			.setMessage(getResources().getString(R.string.online_download_comfirm, cate.sounds.size()))
				    			.setPositiveButton(getResources().getString(R.string.online_download_ok), new DialogInterface.OnClickListener() {
				    				@Override
				    				public void onClick(DialogInterface dialog, int which) {
				    					if ( cate.type == CategotyType.ONLINE )
				    					{
				    						// The pending entry is added before the service starts
				    						// and before notifyDataSetChanged, so the row switches
				    						// to the waiting text at once.
				    						mPendingDownload.put(cate.engName, "等待下载");
				    						Intent down = new Intent(activity, DownloadService.class);
				    						ActionData actionData = new ActionData();
				    						actionData.mAction = 1;
				    						actionData.mDownloadUrl = cate.onlineUrlFileBase;
				    						actionData.mItemName = cate.engName;
				    						actionData.mItemNameZhCN = cate.chName;
				    						down.putExtra("action", actionData);
				    						activity.startService(down);										
				    						
				    						Map<String, String> map = new HashMap<String, String>();
				    						map.put("package", cate.engName);
				    						Util.Statistic(activity, "online_download", map, 0);
				    						
				    						notifyDataSetChanged();
				    					}
				    				}
				    			})
				    			.setNegativeButton(getResources().getString(R.string.online_download_cancel), null)
				    			.show();
							}
							else if ( cate.type != CategotyType.HOTSOUNDS_ONLINE )
							{
								DalSoundsStorage.setVisibilityLocal(cate.engName, true);
								refreshListView();
								Activity activity = getActivity();
								if (activity instanceof HomeInterface) {
									((HomeInterface)activity).refreshTabs();
								}
								
								String url = "http://host.example/sounds/online/manage/inc.php?cate=" + cate.engName;
								AsyncHttpClient httpClient = Util.CreateAsyncHttpClient();
								httpClient.get(url, null);
							}
							
						}
					});
					
					// Deleting only sets the category's local visibility flag to false after
					// confirmation. The list and the home tabs are then refreshed.
					holder.deleteButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							
							new AlertDialog.Builder(activity)
				    			.setIcon(android.R.drawable.ic_dialog_alert)
				    			.setMessage("确认要删除 " + cate.chName + " 表情包吗?")
				    			.setPositiveButton("删除", new DialogInterface.OnClickListener() {
				    				@Override
				    				public void onClick(DialogInterface dialog, int which) {
				    					DalSoundsStorage.setVisibilityLocal(cate.engName, false);
				    					refreshListView();
				    					Activity activity = getActivity();
				    					if (activity instanceof HomeInterface) {
				    						((HomeInterface)activity).refreshTabs();
				    					}
				    				}
				    			})
				    			.setNegativeButton("取消", null)
				    			.show();
						}
					});
					
				}
			}
			
			
			return v;
		}

		
	}
	
	/**
	 * Fetches a fresh category list and swaps it into the adapter. getCount and getView read
	 * mItems directly, so notifyDataSetChanged then redraws with the new rows.
	 */
	protected void refreshListView()
	{
		final List<SoundsCategory> items = DalSoundsStorage.getInstance().getAllCategoryRemovable();
		mAdapter.mItems = items;
		mAdapter.notifyDataSetChanged();
	}
	
	
	
	static int x = 0;
	
	private ListView mListView = null;
	private ItemAdapter mAdapter = null;
	
	
	final int LOCAL = 0;
	final int ONLINE = 1;
	final int NONE = 2;
	
	/**
	 * Reads the action, result, retry, message and both names from the broadcast extras. Missing
	 * names become empty strings so they can be used as map keys and toast text. Action 7 updates
	 * a pending row's status text. Action 1 ends a download.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int action = intent.getExtras().getInt("action");
			int result = intent.getExtras().getInt("result");
			int retry = intent.getExtras().getInt("retry");
			String msg = intent.getExtras().getString("msg");
			String engName = intent.getExtras().getString("engName");
			if (engName == null) {
				engName = "";
			}
			String chName = intent.getExtras().getString("chName");
			if (chName == null) {
				chName = "";
			}
			switch (action) {
			case 7:
					if (mPendingDownload != null && mAdapter != null) {
						// This overwrites the status text for engName and refreshes the rows, so
						// the row keeps its buttons hidden and shows the latest message.
						mPendingDownload.put(engName, msg);
						mAdapter.notifyDataSetChanged();
					}
				break;
			case 1:
			{
				Activity activity = getActivity();
				if (activity != null) {
					Map<String, String> map = new HashMap<String, String>();
					// The result and retry count are sent as statistics for every finished
					// attempt, whether it succeeded or failed.
					map.put("result", "" + result);
					map.put("retry", "" + retry);
					Util.Statistic(activity, "online_download", map, 0);
					
					if ( result == 0 )
					{
						// On success, storage is reloaded before the visibility flag is set and
						// the list is rebuilt, so the new list contains the downloaded category.
						DalSoundsStorage.getInstance().reloadData();
					}
					
					if ( mPendingDownload.containsKey(engName) )
					{
						// The pending entry is removed on success and on failure, so the row's
						// buttons come back either way.
						mPendingDownload.remove(engName );
					}
	
					// Only a finished download (result 0) makes its category visible.
					if (result == 0 && engName != null && engName.length() > 0) {
						DalSoundsStorage.setVisibilityLocal(engName, true);
					}
					refreshListView();
					
					Activity alt = getActivity();
					if (alt instanceof HomeInterface) {
						((HomeInterface)alt).refreshTabs();
					}
					// The toast combines the category's Chinese name with the message sent by the
					// service.
					Toast.makeText(activity, chName + "表情 " + msg, Toast.LENGTH_SHORT).show();
			}
			}
				break;
			}
			
		}
	};
	
	
}
