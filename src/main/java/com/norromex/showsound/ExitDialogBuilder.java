/*
 * Builds an AlertDialog whose body is a scrollable list of recommended apps, each row with an
 * image, name, description and a checkbox. The caller chains setTitle and setMultiChoiceItems on
 * the builder, and setMultiChoiceItems hands the app list, the shared selection array and the
 * click listener to the inner AppAdapter. The adapter binds rows on demand and loads images
 * through the shared ImageLoader with this builder's display options. Each checkbox change is
 * reported to the caller's listener, and each row that is bound is reported as a statistics event.
 */
package com.norromex.showsound;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.norromex.showsound.control.RemoteActivitesManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExitDialogBuilder extends AlertDialog.Builder
{
   /**
    * The activity that the dialog and the adapter use to inflate their layouts.
    */
   private Activity mContext= null;
   private DisplayImageOptions mOptions = null;
   private ImageLoader mImageLoader = null;

   public ExitDialogBuilder(Activity context)
   {
      super(context);
      
      // Every row image uses these options: images are cached in memory and on disc and drawn with
      // corners rounded at radius 5.
      mOptions = new DisplayImageOptions.Builder().cacheInMemory()
          .cacheOnDisc().displayer(new RoundedBitmapDisplayer(5)).build();
      mImageLoader = ImageLoader.getInstance();
      
      mContext = context;
   }
   
   /**
    * The selected array is passed on as it is and the adapter only reads it, so the listener must
    * write selected[which] itself; otherwise a row that is rebound while scrolling shows its old
    * state again. selected needs at least infos.size() entries.
    */
   public ExitDialogBuilder setMultiChoiceItems(List<RemoteActivitesManager.RecommendAppInfo> infos,boolean[] selected,DialogInterface.OnMultiChoiceClickListener listener)
   {
      View view = View.inflate(mContext, R.layout.alert_app_exit, null);
      
      // 应用列表
      ListView recommendList = (ListView) view.findViewById(R.id.recommendList);
      AppAdapter adapter = new AppAdapter(mContext, infos,selected,listener);
      recommendList.setAdapter(adapter);
      
      // This sets the dialog's custom view, so a second call replaces the earlier list instead of
      // adding to it.
      setView(view);
      return this;
   }
   
   /**
    * Both setTitle overrides return ExitDialogBuilder instead of the base builder type, so a chain
    * such as setTitle(...).setMultiChoiceItems(...) still compiles.
    */
   @Override
   public ExitDialogBuilder setTitle(int titleId)
   {
      super.setTitle(titleId);
      return this;
   }
   
   @Override
   public ExitDialogBuilder setTitle(CharSequence title)
   {
      super.setTitle(title);
      return this;
   }
   
   public class AppAdapter extends BaseAdapter
   {
      Activity mActivity;
      List<RemoteActivitesManager.RecommendAppInfo> mItems;
      boolean[] mCheckedItems;
      DialogInterface.OnMultiChoiceClickListener mListener;
      
      public AppAdapter(Activity activity, List<RemoteActivitesManager.RecommendAppInfo> items,boolean[] checkeds,DialogInterface.OnMultiChoiceClickListener listener)
      {
         mActivity = activity;
         mItems = items;
         mCheckedItems = checkeds;
         mListener = listener;
      }

      @Override
      public int getCount()
      {
         // A null list gives an empty dialog with zero rows.
         return (null != mItems) ? mItems.size() : 0;
      }

      @Override
      public Object getItem(int position)
      {
         // The item is reported as its position, not as the RecommendAppInfo.
         return position;
      }

      @Override
      public long getItemId(int position)
      {
         return position;
      }

      @Override
      public View getView(final int position, View convertView, ViewGroup parent)
      {
         View view = convertView;
         final ViewHolder holder;

         // A recycled view is reused only if its tag is a ViewHolder; otherwise a fresh row is
         // inflated and its child views are looked up once.
         if (null != convertView && view.getTag() instanceof ViewHolder)
         {
            holder = (ViewHolder) view.getTag();
         }
         else
         {
            view = mActivity.getLayoutInflater().inflate(R.layout.alert_app_exit_item, null);

            holder = new ViewHolder();
            holder.checkBox = (CheckBox) view.findViewById(R.id.item_checkbox);
            holder.title = (TextView) view.findViewById(R.id.item_title);
            holder.desc = (TextView) view.findViewById(R.id.item_info);
            holder.image = (ImageView) view.findViewById(R.id.item_img);
            holder.lineView = view.findViewById(R.id.item_line);
            view.setTag(holder);
         }

         // A position past the end of mItems yields null in place of a row.
         if (position >= mItems.size())
         {
            view = null;
         }
         else
         {
            final RemoteActivitesManager.RecommendAppInfo info = mItems.get(position);
            holder.title.setText(info.appName);
            holder.desc.setText(info.appDesc);
            // Clearing the bitmap first stops a recycled row from showing the previous app's image
            // while the new one loads.
            holder.image.setImageBitmap(null);
            mImageLoader.displayImage(info.appImage, holder.image, mOptions);
            // Dropped first, so a recycled row's old listener does not fire for its old position.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(mCheckedItems[position]);
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
               @Override
               public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
               {
                  // The listener is called with a null dialog and the position captured when this
                  // row was bound.
                  mListener.onClick(null, position, isChecked);
               }
               
            });
            // A tap anywhere on the row flips the checkbox, and that flip reaches the listener
            // through the checkbox listener above.
            view.setOnClickListener(new View.OnClickListener(){

               @Override
               public void onClick(View v)
               {
                  holder.checkBox.setChecked(!holder.checkBox.isChecked());
               }});
            
            // The divider is hidden only on the last row; with 3 items, position 2 hides it and
            // positions 0 and 1 show it.
            holder.lineView.setVisibility((position == (getCount() - 1)) ? View.GONE : View.VISIBLE);
            
            //统计
            Map<String, String> item = new HashMap<String, String>(); 
            item.put("item", info.appName);
            item.put("view", "onClickBack");
            // The event is sent each time a row is bound, so a row that scrolls out and back in is
            // reported again.
            Util.Statistic(mActivity,"recommend_app_show",item, 0);
         }

         return view;
      }

      /**
       * Holds a row's child views in its tag, so a recycled row needs no further findViewById
       * calls.
       */
      private class ViewHolder
      {
         public CheckBox checkBox;
         public TextView desc;
         public ImageView image;
         public View lineView;
         public TextView title;
      }
   }
}
