/*
 * Shows a category of sounds, keeps locked categories behind a gold balance, and shares a chosen
 * sound to QQ or WeChat. onClickShare first runs checkSendable, which may open the unlock dialog
 * instead; otherwise it routes on flags of HomeViewActivity.mCurView, either straight to a send
 * method or to a chooser dialog whose buttons call shareTo. Lock state lives in the
 * SOUND_LOCK_INFO preferences and gold in MONEY_INFO, and isLocked, unLock and the unlock dialog
 * agree only through those keys. Subclasses supply refreshSounds and stopAllSounds, and mCategory
 * must be set before any share or unlock path runs, since every one of them reads its names.
 */
package com.norromex.showsound;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.waps.AppConnect;
import cn.waps.AppListener;

import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.share.QQShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;
import com.norromex.Ubhrkk;
import com.norromex.floatwindow.FloatWindowService;
import com.norromex.showsound.control.RemoteActivitesManager;
import com.norromex.showsound.control.RemoteManager;
import com.norromex.showsound.control.WeixinManager;
import com.norromex.showsound.dal.DalSoundsStorage;
import com.norromex.showsound.dal.Sound;
import com.norromex.showsound.dal.SoundsCategory;
import com.norromex.showsound.utility.BitmapProcessHelper;

import java.util.HashMap;
import java.util.LinkedList;

abstract public class SoundsViewFragmentBase extends Fragment
{
    /**
     * Static, so it is shared by every instance; nothing in this class assigns it.
     */
    public static SoundsViewFragment curFragment = null;
    
    /**
     * Category behind the current list: chName feeds the dialog title and analytics, and engName
     * forms the lock key and the activity-text lookup.
     */
    protected SoundsCategory    mCategory = null;
    protected LinkedList<Sound> mItems = new LinkedList<Sound>();
    protected Sound mCurSound = null;
    
    protected abstract void refreshSounds();    
    protected abstract void stopAllSounds();
    
    /**
     * Both QQ objects are static and created lazily by loadQQToken, then reused by later shares.
     */
    public static QQAuth mQQAuth;
    public static QQShare mQQShare = null;
    /**
     * Picks the offer wall from the remote channel setting: channel 2 uses the AppConnect wall,
     * and any other value goes to Ubhrkk.showOffers.
     */
    protected void showWall()
    {
        if (RemoteManager.sharedManager().adOfferChannel() == 2)
        {
        	AppConnect.getInstance(getActivity()).setOffersCloseListener(new AppListener() 
        	{          
                // 广告墙关闭时调用
        		@Override
        		public void onOffersClose()   {
        			 FloatWindowService.onKeyboardHide(getActivity());
        		 }	                
        	});
            // The keyboard-show hook runs before the wall opens, and the close listener registered
            // above runs the matching hide hook, so the two calls stay paired.
            FloatWindowService.onKeyboardShow(getActivity());
            AppConnect.getInstance(getActivity()).showOffers(getActivity());   
        }
        else
        {
            Ubhrkk.showOffers(getActivity());
        }
    }
    /**
     * The tag becomes the "item" analytics parameter whenever the user goes from this dialog to
     * the offer wall.
     */
    protected void showUnlockDialog(String tagString)
    {
        UnlockDialog dlg = new UnlockDialog();
        dlg.mTagString = tagString;
        dlg.showDialog(getActivity()).show();
    }
    
    /**
     * Inner, non-static class, so its listeners can use the enclosing fragment's getActivity,
     * mCategory, refreshSounds and showWall.
     */
    private class UnlockDialog
    {
        public String mTagString = "";
        
        public Dialog showDialog(Context mContext)
        {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View alertView = inflater.inflate(R.layout.alert_sticker_unlock, null);

            final TextView hintView = (TextView) alertView.findViewById(R.id.hint);
            Button unlockButton = (Button) alertView.findViewById(R.id.btn_unlock);
            Button moneyButton = (Button) alertView.findViewById(R.id.btn_get_money);
            Button cancelButton = (Button) alertView.findViewById(R.id.btn_cancel);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setView(alertView);
            final Dialog dialog = builder.create();

            // Formats the category's chName into the title, so mCategory must not be null here.
            dialog.setTitle(getActivity().getResources().getString(R.string.sound_unlock, mCategory.chName));
            builder.setCancelable(true);

            final SharedPreferences prefs = getActivity().getSharedPreferences("MONEY_INFO", Context.MODE_PRIVATE);
            // This balance is only for the hint text; the unlock click reads it again so the check
            // uses the value at click time, not the one from when the dialog opened.
            int gold = prefs.getInt("gold", 0);
            
            String s = String.format(mContext.getResources().getString(R.string.sound_hint), gold);
            hintView.setText(s);
            
            unlockButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    SharedPreferences prefs = getActivity().getSharedPreferences("MONEY_INFO", Context.MODE_PRIVATE);
                    int gold = prefs.getInt("gold", 0);
                    // Unlocking costs 200 gold: with 250 the stored balance becomes 50, the
                    // category unlocks and the list refreshes; with 150 nothing is deducted and a
                    // second dialog offers a way to earn more.
                    if (gold >= 200)
                    {
                        // commit writes synchronously, so the deduction is stored before the
                        // category is marked unlocked.
                        prefs.edit().putInt("gold", gold - 200).commit();
                        SoundsViewFragment.unLock(getActivity(), mCategory);
                        Toast.makeText(getActivity(), "解锁成功~", Toast.LENGTH_SHORT).show();
                        refreshSounds();
                    }
                    else{
                        // The prompt's positive button logs the same show_wall event as the money
                        // button and then opens the wall.
                        DialogInterface.OnClickListener getMoneyEvent = new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                HashMap<String, String> param = new HashMap<String, String>();
                                param.put("view", "语音界面");
                                param.put("item", mTagString);
                                MobclickAgent.onEvent(getActivity(), "show_wall", param);
                                showWall();
                            }
                        };
                        new AlertDialog.Builder(getActivity()).setMessage(R.string.sticker_hint2)
                                .setPositiveButton(R.string.to_get, getMoneyEvent).setNegativeButton(R.string.app_cancel, null).show();
                    }
                    // Dismissed in both branches; the low-balance prompt is a separate dialog, so
                    // it stays on screen.
                    dialog.dismiss();
                }
                
            });
            // Opens the wall at once, whatever the current balance.
            moneyButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    HashMap<String, String> param = new HashMap<String, String>();
                    param.put("view", "语音界面");
                    param.put("item", mTagString);
                    MobclickAgent.onEvent(getActivity(), "show_wall", param);
                    showWall();
                    dialog.dismiss();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                }
            });
            return dialog;
        }
    }
    
    /**
     * Writes false under "sound_unlock_" plus engName, the same key isLocked reads, then logs an
     * unlock event with the Chinese name. For engName "cats" the key is "sound_unlock_cats".
     */
    public static void unLock(Activity activity, SoundsCategory category)
    {
        SharedPreferences prefs = activity.getSharedPreferences("SOUND_LOCK_INFO", Context.MODE_PRIVATE);
        String key = "sound_unlock_" + category.engName;
        prefs.edit().putBoolean(key, false).commit();

        HashMap<String, String> param = new HashMap<String, String>();
        param.put("sound_unlock", category.chName);
        MobclickAgent.onEvent(activity, "unlock", param);
    }
    /**
     * Returns false early when remote config turns offers off, there is no activity, the category
     * has no engName, or it is not flagged as locked. Otherwise the default of true keeps the
     * category locked until unLock stores false.
     */
    public static boolean isLocked(Activity activity, SoundsCategory category)
    {
        if (!RemoteManager.sharedManager().showOffer()
                || activity == null || category.engName == null || !category.isLocked)
        {
            return false;
        }

        SharedPreferences prefs = activity.getSharedPreferences("SOUND_LOCK_INFO", Context.MODE_PRIVATE);
        String key = "sound_unlock_" + category.engName;
        return prefs.getBoolean(key, true);
    }
    
    /**
     * A share needs an attached activity, a sound with a sound URL and a thumbnail bitmap; a
     * locked category also opens the unlock dialog and returns false, so the caller sends nothing.
     */
    private boolean checkSendable(Sound item)
    {
        if (this.getActivity() == null)
            return false;

        if (item == null || item.soundUrlString == null)
            return false;

        Bitmap bmTmp = item.getThumbData();
        if (bmTmp == null)
            return false;

        if (isLocked(getActivity(), mCategory))
        {
            showUnlockDialog("发送");
            return false;
        }

        return true;
    }
    
    /**
     * The flags are checked in order, with mFromWeixin first, then float QQ, then float WeChat.
     * The direct paths skip shareTo, so they neither mark the sound as recently used nor log the
     * share events. The float paths finish the activity themselves, and responseToWeixin finishes
     * it inside.
     */
    protected void onClickShare(final Sound item)
    {
        
        if (checkSendable(item))
        {
            HomeViewActivity homeAct = HomeViewActivity.mCurView;
            if (homeAct.mFromWeixin)
            {
                responseToWeixin(item);
            }
            else if (homeAct.mFromFloatQQ)
            {
                sendToQQ(item);
                getActivity().finish();
            }
            else if (homeAct.mFromFloatWeixin)
            {
                sendToWeixin(item);
                getActivity().finish();
            }
            else
            {
            
                // The dialog is shown before its window content is set, so the custom menu layout
                // replaces the AlertDialog's own content; the buttons are then looked up in that
                // window.
                final AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
            
                dlg.setCancelable(true);
                dlg.show();
                Window window = dlg.getWindow();
                window.setContentView(R.layout.alert_dialog_icon_menu_layout);
            
                // set onclick listener
                View cancelBtn = window.findViewById(R.id.button_cancel);
                cancelBtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dlg.cancel();
                    }
                });
            
                View shareWeixinBtn = window.findViewById(R.id.share_to_weixin_btn);
                shareWeixinBtn.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Each chooser button passes its destination code and then cancels the
                        // menu.
                        shareTo(SHARE_TO_WEIXIN, item);
                        dlg.cancel();
                    }
                });
            
                View shareCircleBtn = window.findViewById(R.id.share_to_circle_btn);
                shareCircleBtn.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        shareTo(SHARE_TO_WEIXIN_CIRCLE, item);
                        dlg.cancel();
                    }
                });
            
                View shareQQBtn = window.findViewById(R.id.share_to_qq_btn);
                shareQQBtn.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        shareTo(SHARE_TO_QQ, item);
                        dlg.cancel();
                    }
                });
            }
        }
    }
    
    /**
     * Marks the sound as recently used and stops playback first, then logs two events: one with
     * category and sound name, and one with the destination. An unknown toType logs an empty
     * destination map and sends nothing.
     */
    protected void shareTo(int toType, Sound item)
    {
        DalSoundsStorage.getInstance().markRecentUsed(item);
        stopAllSounds();
        // 发送到微信 or QQ
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("category", mCategory.chName);
        param.put("items", item.nameString);
        MobclickAgent.onEvent(getActivity(), "share_android", param);

        // A fresh map is used so the destination event does not carry the category and name keys.
        param = new HashMap<String, String>();
        if (toType == SHARE_TO_WEIXIN)
            param.put("toWhere", "toWeChat");
        else if (toType == SHARE_TO_QQ)
            param.put("toWhere", "toQQ");
        else if (toType == SHARE_TO_WEIXIN_CIRCLE)
            param.put("toWhere", "toWeChatCircle");
        MobclickAgent.onEvent(getActivity(), "share", param);

        
        if (toType == SHARE_TO_WEIXIN)
            sendToWeixin(item);
        else if (toType == SHARE_TO_QQ)
            sendToQQ(item);
        else if (toType == SHARE_TO_WEIXIN_CIRCLE)
            sendToCircle(item);
    }
    /**
     * Leaves with a toast if the QQ package is missing. Otherwise it builds an audio-share bundle
     * whose target page carries the sound and picture URLs as query parameters, and shares it on a
     * new thread with a listener that ignores every outcome.
     */
    private void sendToQQ(Sound item)
    {
        if (!AppDelegate.isPackageInstalled("com.tencent.mobileqq"))
        {
            Toast.makeText(getActivity(), "发送失败, 未安装QQ", Toast.LENGTH_LONG).show();
            return;
        }
        String encoURL = "http://sounds.example/sound_play/index.htm?sid=" + item.soundUrlString + "&pid=" + item.picUrlString;
        
        final Bundle params = new Bundle();
        params.putString("title", "语音表情");
        params.putString("targetUrl", encoURL);
        params.putString("summary", item.nameString);
        params.putString("imageUrl", item.picUrlString);
        params.putString("appName", "语音表情");
        // 2: audio share type
        params.putInt("req_type", 2);
        params.putInt("cflag", 0);
        params.putString("audio_url", item.soundUrlString);
        
        Activity activity = getActivity();
        // Creates the shared QQ objects on first use; a share starts only when mQQAuth exists
        // afterwards.
        loadQQToken(activity);
        if (mQQAuth != null)
        {
            new Thread(new Runnable()
            {
                public void run()
                {
                    mQQShare.shareToQQ(getActivity(), params, new IUiListener()
                    {
                        @Override
                        public void onError(UiError arg0)
                        {
                        }
                        
                        @Override
                        public void onComplete(Object arg0)
                        {
                        }
                        
                        @Override
                        public void onCancel()
                        {
                        }
                    });
                }
            }).start();
        }
    }
    
    /**
     * Each object is created at most once: mQQAuth from the application context, and mQQShare from
     * the first activity passed in, which later calls keep.
     */
    public static void loadQQToken(Activity activity)
    {
        if (mQQAuth == null)
        {
            mQQAuth = QQAuth.createInstance("YOUR_QQ_APP_ID", activity.getApplicationContext());
        }
        if (mQQShare == null)
        {
            mQQShare = new QQShare(activity, mQQAuth.getQQToken());
        }
        
    }
    
    /**
     * Destination codes that the chooser buttons pass to shareTo and that shareTo compares with
     * ==.
     */
    public static int SHARE_TO_WEIXIN = 1;
    public static int SHARE_TO_QQ = 2;
    public static int SHARE_TO_WEIXIN_CIRCLE = 3;
    
    // -------------------------------------------------
    // 分享到朋友圈
    // -------------------------------------------------
    private void sendToCircle(Sound item)
    {
        // Thumbnail bytes are capped at WX_THUMB_SIZE * 1024 = 32768. Non-empty activity text for
        // the category replaces the sound name as the description. The transaction is null and the
        // last argument is 1, while both friend paths pass 0.
        Bitmap bmTmp = item.getThumbData();
        final int WX_THUMB_SIZE = 32; // 32kb
        byte[] thumbData = BitmapProcessHelper.bytesInSize(bmTmp, WX_THUMB_SIZE * 1024);
        // 先检查有没有当前在售的活动 (供活动用)
        String descShare = RemoteActivitesManager.sharedManager().getActivityText(mCategory.engName);
        if (descShare != null && descShare.length() > 0)
        {
            // Only this activity-text branch passes mFromWeixin as the first argument; the plain
            // branch passes false.
            WeixinManager.sharedManager().doSendToWenxin(HomeViewActivity.mCurView.mFromWeixin, thumbData, item.soundUrlString,
                    item.picUrlString, item.gifUrlString, descShare, null, 1);
        }
        else
        {
            WeixinManager.sharedManager().doSendToWenxin(false, thumbData, item.soundUrlString, item.picUrlString, item.gifUrlString, item.nameString,
                    null, 1);
        }
    }
    // -------------------------------------------------
    // 直接响应微信
    // -------------------------------------------------
    private void responseToWeixin(Sound item)
    {
        // Same thumbnail cap of 32768 bytes as the other send paths.
        Bitmap bmTmp = item.getThumbData();
        final int WX_THUMB_SIZE = 32; // 32kb
        byte[] thumbData = BitmapProcessHelper.bytesInSize(bmTmp, WX_THUMB_SIZE * 1024);
        // The host activity must implement HomeInterface. Its transaction goes with the reply, and
        // only this path passes one rather than null.
        String transaction = ((HomeInterface) getActivity()).getTransaction();
        // 先检查有没有当前在售的活动 (供活动用)
        String descShare = RemoteActivitesManager.sharedManager().getActivityText(mCategory.engName);
        // Both branches pass mFromWeixin and the transaction; they differ only in using the
        // activity text or the sound name as the description.
        if (descShare != null && descShare.length() > 0)
        {
            WeixinManager.sharedManager().doSendToWenxin(HomeViewActivity.mCurView.mFromWeixin, thumbData, item.soundUrlString,
                    item.picUrlString, item.gifUrlString, descShare, transaction, 0);
        }
        else
        {
            WeixinManager.sharedManager().doSendToWenxin(HomeViewActivity.mCurView.mFromWeixin, thumbData, item.soundUrlString,
                    item.picUrlString, item.gifUrlString, item.nameString, transaction, 0);
        }
        // The activity closes once the reply has been handed to the WeChat manager.
        getActivity().finish();
    }
    // -------------------------------------------------
    // 分享到好友
    // -------------------------------------------------
    private void sendToWeixin(Sound item)
    {
        // Same as the circle path except that the first argument is always false and the last is
        // 0, with no transaction.
        Bitmap bmTmp = item.getThumbData();
        final int WX_THUMB_SIZE = 32; // 32kb
        byte[] thumbData = BitmapProcessHelper.bytesInSize(bmTmp, WX_THUMB_SIZE * 1024);
        // 先检查有没有当前在售的活动 (供活动用)
        String descShare = RemoteActivitesManager.sharedManager().getActivityText(mCategory.engName);
        // Empty activity text counts as none, so the sound name becomes the description.
        if (descShare != null && descShare.length() > 0)
        {
            WeixinManager.sharedManager().doSendToWenxin(false, thumbData, item.soundUrlString, item.picUrlString, item.gifUrlString, descShare,
                    null, 0);
        }
        else
        {
            WeixinManager.sharedManager().doSendToWenxin(false, thumbData, item.soundUrlString, item.picUrlString, item.gifUrlString, item.nameString,
                    null, 0);
        }
    }
}
