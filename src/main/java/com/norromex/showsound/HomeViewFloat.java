/*
 * Keeps one float home screen active at a time. When this screen resumes, it stores itself in
 * curFloat, asks FloatWindowManager to close other windows, and registers two receivers: one
 * finishes the screen on the kill-window broadcast, and the other opens an install prompt on the
 * install broadcast. On pause, curFloat is cleared and the install receiver is removed, but the
 * kill receiver stays registered until onDestroy. While a prompt is open, mInstallDialog holds it
 * and blocks a second one; its install button starts UpdateService with the chosen app's name,
 * download URL and this app's package name.
 */
package com.norromex.showsound;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.norromex.floatwindow.FloatWindowManager;
import com.norromex.floatwindow.FloatWindowService;
import com.norromex.showsound.update.UpdateService;

/**
 * Description: 此类用于处理特殊页面 <br/>
 * 即保证只有一个此界面处于激活 <br/>
 */

public class HomeViewFloat extends HomeViewActivity
{

   /**
    * Holds the resumed instance and is set back to null on pause; the install receiver does
    * nothing while it is null.
    */
   public static HomeViewFloat curFloat = null;
   
   /**
    * Any exception from finish is swallowed, so a kill broadcast that arrives while the activity
    * is already finishing is ignored.
    */
   private BroadcastReceiver receiver = new BroadcastReceiver(){

      @Override
      public void onReceive(Context context, Intent intent)
      {
         try
         {
            HomeViewFloat.this.finish();
         }
         catch (Exception e)
         {
         }
      }
      
   };
   
   /**
    * The broadcast is ignored unless this screen is resumed and the extras hold a non-null
    * "app_name" string.
    */
   private BroadcastReceiver installreceiver = new BroadcastReceiver(){

      @Override
      public void onReceive(Context context, Intent intent)
      {
         if(curFloat!=null)
         {
             Bundle bundle = intent.getExtras();  
             if(bundle != null)
             {
                 if(bundle.containsKey("app_name"))
                 {
                     String appname=bundle.getString("app_name");
                     if(appname!=null)
                     {
                        showInstallNotice(appname);
                     }
                 }
             }
         }
      }
      
   };
   
   @Override
   protected int getLayoutID()
   {
      // The inherited setup inflates this float-specific layout in place of the base home layout.
      return R.layout.homeview_float_layout;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
   }
   
   @Override
   protected void onStart()
   {
      super.onStart();
   }
   
    @Override
    protected void onStop()
    {
        super.onStop();
    }
    
    /**
     * A prompt opens only when FloatWindowManager knows both a hint and a URL for the app and no
     * prompt is open; otherwise the call does nothing. The hint is used only in that check.
     */
    private void showInstallNotice(final String appname)
    {
        final String strHint = FloatWindowManager.getInstallHint(appname);
        final String strUrl = FloatWindowManager.getInstallURL(appname);

        if(strHint != null && strUrl != null && mInstallDialog==null )
        {
            // The dialog is shown before its window content is replaced, because AlertDialog
            // installs its own layout when first shown and would overwrite content set earlier.
            mInstallDialog = new AlertDialog.Builder(this).create();
            mInstallDialog.show();
            Window window = mInstallDialog.getWindow();
            window.setContentView(R.layout.alert_dialog_install_hint);
            View container = window.findViewById(R.id.container);
            // The background is matched without regard to case, so "ShowSound" picks the sound
            // background; any other name keeps the layout's default.
            if (appname.equalsIgnoreCase("show")){
                container.setBackgroundResource(R.drawable.install_bg_show);
            } else if (appname.equalsIgnoreCase("showsound")){
                container.setBackgroundResource(R.drawable.install_bg_sound);
            } else if (appname.equalsIgnoreCase("xuan")){
                container.setBackgroundResource(R.drawable.install_bg_xuan);
            } else if (appname.equalsIgnoreCase("bubble")){
                container.setBackgroundResource(R.drawable.install_bg_bubble);
            }
            // Clearing the field on any cancel, such as the back key, lets a later broadcast open
            // a new prompt.
            mInstallDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
       
                public void onCancel(DialogInterface dialog) {
                    mInstallDialog = null;
                }
            });
            Button installBtn = (Button) window.findViewById(R.id.btn_install);
            installBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    if (mInstallDialog != null){
                        mInstallDialog.cancel();
                        mInstallDialog = null;
                    }
                    Intent updateIntent = new Intent(HomeViewFloat.this, UpdateService.class);
                    // The service receives the display name from getChsName, the URL looked up
                    // earlier and this application's own package name.
                    updateIntent.putExtra("appName",FloatWindowManager.getChsName(appname));
                    updateIntent.putExtra("url", strUrl);
                    updateIntent.putExtra("packageName",HomeViewFloat.this.getApplicationInfo().packageName);
                    startService(updateIntent);
                }
            });
            Button cancelButton = (Button) window.findViewById(R.id.btn_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    if (mInstallDialog != null){
                        mInstallDialog.cancel();
                        mInstallDialog = null;
                    }
                }
            });

        }
        
    }

   @Override
   protected void onResume()
   {
      super.onResume();
      curFloat = this;
      FloatWindowManager.killOtherWindowExcept(this);
      
      try
      {
         // The kill receiver is still registered if this screen was resumed before, so it is
         // removed first to avoid a second registration; the exception on first resume, when
         // nothing is registered, is ignored.
         this.unregisterReceiver(receiver);
      }
      catch (Exception e)
      {
      }
      
      IntentFilter filter = new IntentFilter();
      filter.addAction(FloatWindowManager.BROADCAST_KILL_WINDOW_SOUND);
      registerReceiver(receiver, filter);
       
       
       // Registered on every resume and removed on every pause, so the install prompt can appear
       // only while this screen is in front.
       IntentFilter installfilter = new IntentFilter();
       installfilter.addAction(FloatWindowManager.BROADCAST_SHOW_WINDOW_INSTALL);
       registerReceiver(installreceiver, installfilter);
       
      Button setting = (Button) findViewById(R.id.btn_setting);
      Button back = (Button) findViewById(R.id.btn_back);
      
      // This screen hides the settings button and shows a back button that finishes the activity.
      setting.setVisibility(View.GONE);
      back.setVisibility(View.VISIBLE);
      back.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            finish();
         }
      });
      
      // Both calls run on every resume, after the receivers are in place.
      FloatWindowManager.showFloatNotice(this);
      FloatWindowService.onKeyboardHide(this);
      
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      curFloat = null;
       
       // No try block is needed here because onResume always registers this receiver before a
       // pause can happen.
       unregisterReceiver(installreceiver);
   }
   
   @Override
   protected void onDestroy()
   {
      super.onDestroy();
      try
      {
         // The kill receiver outlives onPause so that a kill broadcast can still finish a screen
         // in the background; it is released only here, and the exception is ignored if it was
         // never registered.
         this.unregisterReceiver(receiver);
      }
      catch (Exception e)
      {
      }
      // A kill broadcast can finish this screen while the install dialog shows; its window goes too.
      if (mInstallDialog != null)
         mInstallDialog.dismiss();
   }
   /**
    * The open install prompt, or null; while it is non-null, showInstallNotice opens nothing.
    */
   AlertDialog mInstallDialog = null;

}
