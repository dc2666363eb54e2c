/*
 * Runs the settings screen: onCreate wires the back, feedback, store-rating, update-check and
 * account rows, and shows the app name and version at the bottom. The account row either confirms
 * and logs out the current UserAccount, or starts a Sina Weibo login through getAuth. That login
 * goes through the shared SinaWeiboManager, whose single-sign-on result comes back via
 * onActivityResult, then through sinaweiboDidLogin to UserAccount, which answers in
 * onLoginComplete. Opened with the fromSinaSharing extra, the screen starts that login at once and
 * closes as soon as the account answer arrives.
 */
package com.norromex.showsound;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.norromex.libview.SVProgressHUD;
import com.norromex.showsound.control.SinaWeiboManager;
import com.norromex.showsound.mysound.model.AccountManager;
import com.norromex.showsound.mysound.model.Const;
import com.norromex.showsound.mysound.model.UserAccount;
import com.norromex.showsound.update.YWQCUpdate;

import java.util.HashMap;
import java.util.Map;

public class Settings extends Activity implements
		SinaWeiboManager.SinaWeiboManagerDelegate, UserAccount.UserAccountDelegate{

	public static void switchActivity(Context context, Intent intent) {
		context.startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The single-sign-on handler exists only while a Weibo login started by getAuth is
		// pending. Each Weibo callback below nulls it, so later results are not forwarded. Any
		// exception from the callback is swallowed.
		if (SinaWeiboManager.sharedManager().mSsoHandler != null) {

			try {
				SinaWeiboManager.sharedManager().mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
			} catch (Exception e) {
			}
		}
	}

	protected void onResume() {
		super.onResume();
		// Each resume and pause is reported to the Umeng analytics agent, which uses the pair to
		// time the screen.
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 
	 * @Title: onCreate
	 * @Description: Activity生命周期响应
	 * @param savedInstanceState
	 * @return: void
	 */
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_layout);

		Util.checkStaticVar(AppDelegate.getSharedPreferences());

		// Defaults to false when the extra is absent, so a normal launch waits for the user to tap
		// the account row.
		mFromSinaSharing = getIntent().getBooleanExtra("fromSinaSharing", false);
		

		Button btnback = (Button) findViewById(R.id.btn_back);
		btnback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		LinearLayout feedbackRow = (LinearLayout) findViewById(R.id.linearLayout_feedback);
		feedbackRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Logs a "settings" analytics event with action "feedback" before opening the
				// feedback screen.
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("action", "feedback");
				MobclickAgent.onEvent(Settings.this, "settings", map);

				startActivity(new Intent(Settings.this, Feedback.class));

			}
		});


		
		LinearLayout rateWithMe = (LinearLayout) findViewById(R.id.linearLayout_rate);
		rateWithMe.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Opens the store page through a market: URI. Devices with no app that handles
					// it throw ActivityNotFoundException, and the handler turns that into a toast.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id=com.norromex.showsound#rate")));
				} catch (ActivityNotFoundException anfe) {

					Toast.makeText(Settings.this, getResources().getString(R.string.config_market_not_exist),
							Toast.LENGTH_SHORT).show();
					anfe.printStackTrace();
				}
			}
		});
		
		LinearLayout checkUpdate = (LinearLayout) findViewById(R.id.linearLayout_checkupdate);
		checkUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only this class can set the flag, and nothing here clears it, so only the first
				// tap in each activity instance starts an update check.
				if (!mCheckingVersion) {
					mCheckingVersion = true;
					YWQCUpdate update = new YWQCUpdate(Settings.this);
					update.forceUpdate();
				}
			}
		});
		
		final TextView btnNickName = (TextView) findViewById(R.id.btn_bindSina);
		LinearLayout logoutWeibo = (LinearLayout) findViewById(R.id.linearLayout_bindSina);
		logoutWeibo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Logged in: a confirmation dialog; its negative button has no listener and just
				// closes the dialog. Not logged in: the Weibo login flow starts instead.
				if (UserAccount.currentAccount().isLogin()) {
					
					new AlertDialog.Builder(Settings.this)
					.setIcon(android.R.drawable.ic_dialog_alert)  
					.setTitle(getResources().getString(R.string.config_logout))
					.setMessage(getResources().getString(R.string.config_logout_comfirm))
					.setPositiveButton(getResources().getString(R.string.config_market_logout_btn),   
							new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							UserAccount.currentAccount().logout();
							// The label is reset right away, so it reflects the logout without
							// reopening the screen.
							btnNickName.setText(getResources().getString(R.string.config_unbound));
						}
					}).setNegativeButton(getResources().getString(R.string.config_logout_cancel), null)  
					.show();  
	
				} else {
					getAuth();
				}
			}
		});
		
		
		if (UserAccount.currentAccount().isLogin()) {
			btnNickName.setText(UserAccount.currentAccount().strName);
		}

		
		// Runs after the label is filled, so a caller coming from sharing goes straight into
		// authorisation.
		if (mFromSinaSharing) {
			getAuth();
		}
		
		TextView version = (TextView)findViewById(R.id.version_text);

		try{
			String appName = getResources().getString(R.string.app_name);
			// A failed package lookup is caught and logged, leaving the version label as the
			// layout defines it.
			String versionStr = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			version.setText(appName + " " + versionStr);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	// the account to check for local login status
	// you can use AccountManager for multiple different third party account
	private void getAuth() {

		// Selects the Sina Weibo account type on the shared AccountManager, whose accountID and
		// accountToken sinaweiboDidLogin later passes on to UserAccount.
		AccountManager.sharedManager().setAccountType(Const.AccountType.kSinaWeiboAccount);
			
		// The delegate must be set before logIn so the login callbacks reach this activity.
		SinaWeiboManager.sharedManager().delegate = this;
		SinaWeiboManager.sharedManager().logIn(Settings.this);
			
		return;
	}

	/******************************************************************************
	 * sinaweibo delegates
	 *****************************************************************************/

	@Override
	public void sinaweiboDidLogin() {
		// when code returns here, the login has been granted (auth granted)
		// we check the bind status here
		SVProgressHUD.showInView(this, "绑定帐号中...", true);
		// Registers for onLoginComplete before starting the account login, so the answer is not
		// missed.
		UserAccount.currentAccount().delegate = this;
		UserAccount.currentAccount().loginWith3thAccount(
				AccountManager.sharedManager().accountID(), 
				AccountManager.sharedManager().accountToken()
				);
		// Detaches from the Weibo manager once its part is done, so the next getAuth starts from a
		// clean state.
		SinaWeiboManager.sharedManager().delegate = null;
		SinaWeiboManager.sharedManager().mSsoHandler = null;
	}

	@Override
	public void sinaweiboDidLogout() {
		// This callback and those below only detach the activity from the Weibo manager. Of them,
		// only the failure case also shows a message.
		SinaWeiboManager.sharedManager().delegate = null;
		SinaWeiboManager.sharedManager().mSsoHandler = null;
	}

	@Override
	public void sinaweiboLoginCancelled() {
		SinaWeiboManager.sharedManager().delegate = null;
		SinaWeiboManager.sharedManager().mSsoHandler = null;
	}

	@Override
	public void sinaweiboLoginFailed() {
		SVProgressHUD.showInViewWithoutIndicator(this, getResources().getString(R.string.login_failed), 1.0f);
		SinaWeiboManager.sharedManager().delegate = null;
		SinaWeiboManager.sharedManager().mSsoHandler = null;
	}

	@Override
	public void sinaweiboTokenInvalid() {
		SinaWeiboManager.sharedManager().delegate = null;
		SinaWeiboManager.sharedManager().mSsoHandler = null;
	}

	@Override
	public void sinaweiboStatusPosted() {
		SinaWeiboManager.sharedManager().delegate = null;
		SinaWeiboManager.sharedManager().mSsoHandler = null;
	}

	@Override
	public void sinaweiboStatusFailed() {
		SinaWeiboManager.sharedManager().delegate = null;
		SinaWeiboManager.sharedManager().mSsoHandler = null;
	}

	/******************************************************************************
	 * user account delegate
	 *****************************************************************************/

	@Override
	public void onLoginComplete(Map dic) {
		// check fail message
		UserAccount.currentAccount().delegate = null;
		// The presence of this key, not its value, marks the login as failed. The error code only
		// decides whether the message text is shown.
		String receive_fail_msg = "kLoginErrorMsg";
		if (dic.containsKey(receive_fail_msg)) {
			// check the error message
			if (dic.get("kLoginErrorCode") != null && dic.get("kLoginErrorCode") instanceof Const.ErrorCode 
				&& (Const.ErrorCode) dic.get("kLoginErrorCode") == Const.ErrorCode.kLoginNoAccountError) {
				// hint about goto register here
				SVProgressHUD.dismiss(this);
			}
			else if (dic.get("kLoginErrorCode") != null && dic.get("kLoginErrorCode") instanceof Const.ErrorCode 
					&& (Const.ErrorCode) dic.get("kLoginErrorCode") == Const.ErrorCode.kLoginWaitAcceptError) {
				// hint about wait for server check here
				SVProgressHUD.dismiss(this);
			}
			else {
				SVProgressHUD.dismiss(this);
				// Shown only for error codes other than the two handled above. The value is cast
				// to String, so it must hold text.
				SVProgressHUD.showInViewWithoutIndicator(this, (String) dic
						.get(receive_fail_msg), 1.2f);
			}
		}
		else {
			// check now local login status
			SVProgressHUD.dismiss(this);
			// The success path reaches here without checking the stored login state.
			SVProgressHUD.showInViewWithoutIndicator(this, "登录成功", 1.0f);
		}
		
		if (mFromSinaSharing) {
		    // Returns result code 0, the value of Activity.RESULT_CANCELED, whether the login
		    // succeeded or failed.
		    setResult(0);
		    finish();
		}else{
			Handler handler = new Handler();   
			Runnable runnable = new Runnable() { 
         
                public void run() { 
                	setAccountName();
                } 
			}; 
			// Refreshes the nickname label 1*1000 = 1000 ms later, through a Handler created on
			// the calling thread.
			handler.postDelayed(runnable, 1*1000);
		}
	}
	
	/**
	 * Looks the label up again because onCreate keeps it only in a local variable. When not logged
	 * in, the label is left as it is.
	 */
	private void setAccountName() {
		final TextView btnNickName = (TextView) findViewById(R.id.btn_bindSina);
		if (UserAccount.currentAccount().isLogin()) {
			btnNickName.setText(UserAccount.currentAccount().strName);
		}
	}

	/**
	 * Set once in onCreate from the intent extra. Decides whether onLoginComplete finishes the
	 * screen or refreshes the label.
	 */
	private boolean mFromSinaSharing = false;
	static final int UPDATE_SINA_NAME = 0;
	/**
	 * Guards the update-check row against repeated taps.
	 */
	private boolean mCheckingVersion = false;
}
