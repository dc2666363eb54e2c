/*
 * Runs the app's main screen: a tab fragment on one side and a shared content container that
 * switches between the sounds list, a "more" page and an ad-wall fragment. onCreate builds the
 * initial fragments, sets up the buttons depending on whether the launch came from Weixin, and
 * starts background work: index downloads, ad SDK setup, an update check and remote config. Tab
 * callbacks hide the other content fragments and show or lazily add the chosen one, going through
 * the static mCurView. A rating-prompt observer is registered in onResume and removed in onPause.
 */
package com.norromex.showsound;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.igexin.slavesdk.MessageManager;
import com.sina.weibo.sdk.WeiboSDK;
import com.sina.weibo.sdk.api.IWeiboAPI;
import com.tencent.mm.sdk.openapi.GetMessageFromWX;
import com.umeng.analytics.MobclickAgent;
import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.controller.XpListenersCenter;
import com.norromex.download.ActionData;
import com.norromex.download.DownloadService;
import com.norromex.showsound.control.RemoteActivitesManager;
import com.norromex.showsound.control.RemoteManager;
import com.norromex.showsound.dal.DalSoundsStorage;
import com.norromex.showsound.dal.SoundsCategory;
import com.norromex.showsound.mysound.model.Const;
import com.norromex.showsound.mysound.model.UserAccount;
import com.norromex.showsound.umeng.xp.UmengAdFragment;
import com.norromex.showsound.update.YWQCUpdate;
import com.norromex.showsound.utility.NotificationCenter;
import com.norromex.showsound.youmi.YoumiAdWallFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import net.youmi.android.AdManager;
import net.youmi.android.diy.DiyManager;
import net.youmi.android.offers.OffersManager;
import net.youmi.android.offers.PointsChangeNotify;
import net.youmi.android.offers.PointsManager;

/*
 * this activity contain LeftFragment and ContentFragment
 */

public class HomeViewActivity extends FragmentActivity implements HomeInterface, LeftFragment.OnTabChangedObserver,
		PointsChangeNotify {
	/**
	 * Its mObserver is set to this activity in onCreate, so tab taps come back as the onSwitch*
	 * callbacks below.
	 */
	private LeftFragment mTabFragment = null;
	private SoundsViewFragment mSoundsFragment = null;
	private MoreFragment mMoreFragment = null;
	/**
	 * Created on the first ad-tab tap and reused afterwards; mAdChannel 1 gives UmengAdFragment
	 * and 0 gives YoumiAdWallFragment.
	 */
	private Fragment mAdFragment = null;
	/**
	 * Read once in onCreate from RemoteManager, so a config change fetched in onResume only takes
	 * effect the next time the activity is created.
	 */
	private int mAdChannel = 0;
	/**
	 * Points at the most recently created or resumed instance; the tab handlers read mFromWeixin
	 * and the fragment manager through it.
	 */
	public static HomeViewActivity mCurView = null;
	public boolean mFromWeixin;
	private Bundle bundle;
	/**
	 * Filled by loadAdData about 100 ms after onCreate, and only when the channel is 1; it is
	 * still null if the ad tab is opened before that delayed task runs.
	 */
	public static ExchangeDataService preloadDataService;
	public static final int ACTIVITY_RQUEST_CODE = 1;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles only request code 1 with RESULT_OK, and applies the same login gate as the
		// record button: a logged-in user goes to PickImageView, anyone else is sent to the
		// "wodeyuyin" tab with a toast.
		if (ACTIVITY_RQUEST_CODE == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				boolean isLogin = UserAccount.currentAccount().isLogin();
				if (isLogin) {
					// Playback is stopped before leaving so sounds do not keep playing under the
					// next screen.
					mSoundsFragment.stopAllSounds();
					Intent intent = new Intent(this, PickImageView.class);
					startActivity(intent);
				} else {
					mTabFragment.switchTab("wodeyuyin");
					Toast.makeText(getApplicationContext(), "请先登陆", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so that anything reached during creation through the
		// static reference sees this instance.
		mCurView = this;
		super.onCreate(savedInstanceState);
		setContentView(getLayoutID());

		IWeiboAPI weiboAPI = WeiboSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
		weiboAPI.registerApp();

		// check if the activity is triggered from weixin
		mFromWeixin = getIntent().getBooleanExtra("fromWeixin", false);
		// Kept so getTransaction can rebuild the Weixin request later.
		bundle = getIntent().getExtras();

		MobclickAgent.onError(this);
		mSoundsFragment = new SoundsViewFragment();
		mTabFragment = new LeftFragment();
		mTabFragment.mObserver = this;
		// 获取广告墙渠道
		mAdChannel = RemoteManager.sharedManager().adWallChannel();

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft2 = fragmentManager.beginTransaction();
		ft2.setTransition(FragmentTransaction.TRANSIT_NONE);
		ft2.add(R.id.tab_fragment, mTabFragment);
		ft2.add(R.id.content_fragment, mSoundsFragment);

		// commitAllowingStateLoss does not throw if state was already saved, but these fragment
		// changes may then be missing after a restore.
		ft2.commitAllowingStateLoss();
		Button btn = (Button) findViewById(R.id.btn_setting);
		Button btnBack = (Button) findViewById(R.id.btn_back);
		if (mFromWeixin) {
			btn.setVisibility(View.INVISIBLE);
			btnBack.setVisibility(View.VISIBLE);
		} else {
			btn.setVisibility(View.VISIBLE);
			btnBack.setVisibility(View.INVISIBLE);

		}
		
		btnBack = (Button) findViewById(R.id.btn_back);
		// Only the Weixin launch gets a working back button, which just finishes this activity and
		// returns to the caller.
		if(mFromWeixin)
		{
			btnBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});			
		}

		// action record
		btn = (Button) findViewById(R.id.btn_record);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean isLogin = UserAccount.currentAccount().isLogin();
				if (isLogin) {
					mSoundsFragment.stopAllSounds();
					Intent intent = new Intent(HomeViewActivity.this, RecordView.class);
					startActivity(intent);
				} else {
					mTabFragment.switchTab("wodeyuyin");
					Toast.makeText(getApplicationContext(), "请先登陆", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// attach click listener
		btn = (Button) findViewById(R.id.btn_setting);
		// The settings button is visible and wired only for normal launches; it logs a "settings"
		// event before switching screens.
		if (!mFromWeixin) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HashMap<String, String> purchase = new HashMap<String, String>();
					purchase.put("action", "settings");
					MobclickAgent.onEvent(HomeViewActivity.this, "settings", purchase);
					Settings.switchActivity(HomeViewActivity.this, new Intent(HomeViewActivity.this, Settings.class));
				}
			});
		}
		// Makes sure the hot-sounds index exists, or asks for a refresh of it.
		checkHotSounds();

		Intent down = new Intent(this, DownloadService.class);
		// Passes an ActionData extra with the online sound-index URL to DownloadService; the
		// service carries out the work.
		ActionData data = new ActionData();
		data.mAction = 3;
		data.mDownloadUrl = "http://resources.example/GifShowsound/resource/soundOnlineIndex.json";
		down.putExtra("action", data);
		this.startService(down);

		// 校验下本地的static var
		Util.checkStaticVar(AppDelegate.getSharedPreferences());

		// 集成应用推荐积分墙
		AdManager.getInstance(this).init("YOUR_YOUMI_APP_ID", "YOUR_YOUMI_APP_SECRET", false);
		OffersManager.getInstance(this).onAppLaunch();
		// Unregistered in onDestroy; balance changes arrive in onPointBalanceChange.
		PointsManager.getInstance(this).registerNotify(this);
		// 延迟初始化广告sdk
		loadAdData(this);

		MobclickAgent.onError(this);

		DalSoundsStorage.getInstance().updateDownloadTime();
		
		YWQCUpdate update = new YWQCUpdate(this);
		update.checkUpdate();

		MessageManager.getInstance().initialize(getApplicationContext());
		
		RemoteActivitesManager.sharedManager().updateConfig();
	}

	@Override
	public void onSwitchMore() {
		// Any exception is swallowed, so a failed switch silently leaves the current fragment
		// showing.
		try {
			HashMap<String, String> purchase = new HashMap<String, String>();
			purchase.put("item", "更多表情");
			purchase.put("fromWhere", mCurView.mFromWeixin ? "fromWeixin" : "fromApp");
			MobclickAgent.onEvent(this, "click_tab", purchase);

			FragmentManager fragmentManager = mCurView.getSupportFragmentManager();
			FragmentTransaction ft2 = fragmentManager.beginTransaction();
			ft2.setTransition(FragmentTransaction.TRANSIT_NONE);
			// The other content fragments are only hidden, never removed, so each keeps its state;
			// MoreFragment is added once and then reused.
			ft2.hide(mSoundsFragment);
			if (mAdFragment != null) {
				ft2.hide(mAdFragment);
			}

			if (mMoreFragment == null) {
				mMoreFragment = new MoreFragment();
				ft2.add(R.id.content_fragment, mMoreFragment);
			}
			ft2.show(mMoreFragment);
			ft2.commitAllowingStateLoss();
		} catch (Exception e) {
		}

	}

	@Override
	public void onSwitchUmengApp() {
		try {
			HashMap<String, String> purchase = new HashMap<String, String>();
			purchase.put("item", "友盟广告");
			purchase.put("fromWhere", mCurView.mFromWeixin ? "fromWeixin" : "fromApp");
			MobclickAgent.onEvent(this, "click_tab", purchase);

			FragmentManager fragmentManager = mCurView.getSupportFragmentManager();
			FragmentTransaction ft2 = fragmentManager.beginTransaction();
			ft2.setTransition(FragmentTransaction.TRANSIT_NONE);
			ft2.hide(mSoundsFragment);
			if (mMoreFragment != null) {
				ft2.hide(mMoreFragment);
			}
			if (mAdFragment == null) {
				// Exactly one of the two ad SDKs is used; the same channel value decides what
				// loadAdData initialises.
				if (1 == mAdChannel) {
					mAdFragment = new UmengAdFragment(preloadDataService);
				} else if (0 == mAdChannel) {
					mAdFragment = new YoumiAdWallFragment();
				}
				ft2.add(R.id.content_fragment, mAdFragment);
			}
			ft2.show(mAdFragment);
			ft2.commitAllowingStateLoss();

		} catch (Exception e) {
		}

	}

	@Override
	public void onSwitchSoundCate(final SoundsCategory cate) {

		// The show/hide transaction runs only when the sounds fragment is not visible, but the
		// category switch on the last line happens in every case.
		if (!mSoundsFragment.isVisible()) {
			try {
				HashMap<String, String> purchase = new HashMap<String, String>();
				purchase.put("item", cate.chName);
				purchase.put("fromWhere", mCurView.mFromWeixin ? "fromWeixin" : "fromApp");
				MobclickAgent.onEvent(this, "click_tab", purchase);
				FragmentManager fragmentManager = mCurView.getSupportFragmentManager();
				FragmentTransaction ft2 = fragmentManager.beginTransaction();
				ft2.setTransition(FragmentTransaction.TRANSIT_NONE);

				if (mMoreFragment != null) {
					ft2.hide(mMoreFragment);
				}

				if (mAdFragment != null) {
					ft2.hide(mAdFragment);
				}
				ft2.show(mSoundsFragment);
				ft2.commitAllowingStateLoss();

			} catch (Exception e) {
			}

		}
		mSoundsFragment.switchSoundCategory(cate);

	}

	@Override
	protected void onResume() {
		super.onResume();
		mCurView = this;
		// Makes the hardware volume keys adjust the music stream that the sounds play on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		MobclickAgent.onResume(this);

		// Refreshes remote config on every resume; mAdChannel is not re-read here.
		RemoteManager.sharedManager().updateConfig();

		// listen for the request to show the rating prompt
		if (!mFromWeixin)
			NotificationCenter.defaultCenter().addObserver("update_ui", mCommentObserver);

		// Also called whenever the ad points balance changes.
		AppDelegate.checkNewPoint();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 如果希望app退出的时候也释放积分管理的内存，可以调用如下方法
		OffersManager.getInstance(this).onAppExit();
		// Pairs with registerNotify in onCreate.
		PointsManager.getInstance(this).unRegisterNotify(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Balances the registration in onResume so the dialog cannot appear while the activity is
		// paused.
		NotificationCenter.defaultCenter().removeObserver("update_ui", mCommentObserver);
	}

	@Override
	public String getTransaction() {
		// Rebuilds the Weixin request from the launch extras to read its transaction id.
		GetMessageFromWX.Req req = new GetMessageFromWX.Req(bundle);
		return req.transaction;
	}

	@Override
	public void refreshTabs() {
		if (mTabFragment != null) {
			mTabFragment.refreshTabs();
		}
	}

	@Override
	public byte[] getCurrentSound() {
		// Always returns null.
		return null;
	}

	protected int getLayoutID() {
		return R.layout.homeview_fragment_layout;
	}

	public void checkHotSounds() {
		// Keeps everything up to and including the last '/', for example "/a/b/index.json" gives
		// "/a/b/", so mkdirs creates the parent folder.
		String tmpFilePath = Const.mHotsoundsPath.substring(0, Const.mHotsoundsPath.lastIndexOf('/') + 1);
		// create parent folder
		File root = new File(tmpFilePath);
		root.mkdirs();
		File file = new File(Const.mHotsoundsPath);
		// With no local file, the index is downloaded here on a background thread and the tabs are
		// refreshed afterwards; an existing file is instead refreshed through DownloadService.
		if (!file.exists()) {
			// 开线程去下载热门音效索引文件
			AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						URL url = new URL("http://resources.example/HotResource/hotsounds/index.json");
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						// Only a 4-second connect timeout is set; reads have no timeout.
						conn.setConnectTimeout(4000);
						conn.setRequestMethod("GET");
						conn.connect();
						// A negative length, meaning the server sent no Content-Length, is treated
						// as a failed download and jumps to the catch.
						if (conn.getContentLength() < 0) {
							throw new Exception("fileSize < 0 will cause download fialed!!!");
						}

						FileOutputStream output = new FileOutputStream(new File(Const.mHotsoundsPath));

						InputStream in = conn.getInputStream();

						// Copies the body in 10 KB chunks until read returns a value of zero or
						// less.
						byte[] buffer = new byte[1024 * 10];
						int haveRead = 0;
						while ((haveRead = in.read(buffer)) > 0) {
							output.write(buffer, 0, haveRead);
						}
						output.close();

					} catch (Exception e) {
						e.printStackTrace();
					}
					// Returns true even after an exception; onPostExecute ignores the flag and
					// refreshes the tabs either way.
					return true;
				}

				@Override
				protected void onPostExecute(Boolean updated) {
					// main thread, reload tab data
					if (mTabFragment != null) {
						mTabFragment.refreshTabs();
					}
				}

			};
			// Runs doInBackground off the main thread; onPostExecute runs back on the main thread.
			task.execute();
		} else {
			Intent down = new Intent(this, DownloadService.class);
			ActionData data = new ActionData();
			data.mAction = 4;
			data.mDownloadUrl = "http://resources.example/HotResource/hotsounds/index.json";
			down.putExtra("action", data);
			this.startService(down);
		}
	}

	/**
	 * Listens for "update_ui" notifications and shows the rating dialog only when the data is a
	 * HashMap containing the "show_comment" key.
	 */
	private Observer mCommentObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			if (data instanceof HashMap) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> map = (HashMap<String, Object>) data;

				if (map.containsKey("show_comment")) {
					Dialog dialog = new AlertDialog.Builder(HomeViewActivity.this).setMessage("〜万千表情都是情，给个好评行不行〜")
							.setPositiveButton("现在就去", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									try {
										// Opens this app's page in the market app; if no activity
										// can handle the market URI, a toast from
										// R.string.config_market_not_exist is shown.
										Intent intent = new Intent("android.intent.action.VIEW", Uri
												.parse("market://details?id=com.norromex.showsound"));
										startActivity(intent);
									} catch (ActivityNotFoundException e) {
										Toast.makeText(HomeViewActivity.this,
												getResources().getString(R.string.config_market_not_exist),
												Toast.LENGTH_SHORT).show();
										e.printStackTrace();
									}
								}
							}).setNegativeButton("暂不", new DialogInterface.OnClickListener() {
								// The negative button only closes the dialog.
								public void onClick(DialogInterface dialog, int which) {
								}
							}).create();
					dialog.show();
				}
			}
		}
	};

	public void loadAdData(Activity activity) {
		// The Handler posts to the thread that called this method, here the main thread; the 100
		// ms delay keeps ad SDK setup out of onCreate.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// 延迟100毫秒后初始化广告
				if (1 == mAdChannel) {
					// 从该类中得到广告相关数据
					preloadDataService = new ExchangeDataService("");
					// 预加载互动广告墙数据
					preloadDataService.preloadData(HomeViewActivity.this,
							new XpListenersCenter.NTipsChangedListener() {
								// Stores the tip count on the tab fragment for the ad tab to read.
								public void onChanged(int numberOfTips) {
									// 这里可以监听新信息，比如带数字的小红点
									mTabFragment.umeng_ad_newtips_flag = numberOfTips;
								}
							}, 8);

				} else if (0 == mAdChannel) {
					// Channel 0 only initialises DiyManager; any other value sets up neither SDK.
					DiyManager.initAdObjects(HomeViewActivity.this);
				}
			}
		}, 100);
	}

	@Override
	public void onPointBalanceChange(int pointsBalance) {
		// Runs the same points check as onResume whenever the balance changes.
		AppDelegate.checkNewPoint();
	}

	interface Operator {
		void work();
	}
}
