/*
 * Shows the hot, local and packed sound categories as a column of name buttons beside a
 * three-column grid of thumbnails, and returns the picked sound's picture to the caller as an
 * Intent result. onCreate flattens each shown category into the parallel lists soundsList and
 * typesList, padding with placeholder objects so every category starts on a fresh grid row, and
 * records the category in gifsCategories in the same order its name button is added. Clicking a
 * name slides the highlight and scrolls the grid to that category's first cell. Scrolling the grid
 * maps the first visible row back to a category and moves the highlight, unless a click-started
 * slide is still running.
 */
package com.norromex.showsound;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;
import com.norromex.libview.VerticalScrollViewAnimation;
import com.norromex.showsound.dal.DalSoundsStorage;
import com.norromex.showsound.dal.Sound;
import com.norromex.showsound.dal.SoundsCategory;
import com.norromex.showsound.dal.SoundsCategory.CategotyType;
import com.norromex.showsound.mysound.model.Const;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PickImageView extends Activity
{
	private ScrollView mNamesScrollView = null;
	private LinearLayout mNameBtnsLayout = null;
	private GridView mImageBtnsGridView = null;
	private LayoutInflater mInflater = null;

	private Button mSelectedNameButton = null;
	private View mSelectedNameAreaView = null;

	/**
	 * Name button currently under the highlight; its top is where the next slide starts, and it is
	 * null until the first move, so the first slide starts at 0.
	 */
	private View mCurSelectedNameView = null;

	/**
	 * Index into gifsCategories of the highlighted category, which is also the child index of its
	 * button in mNameBtnsLayout.
	 */
	private int mCurCateIndex = 0;

	/**
	 * True while a click-started slide runs, so onScroll does not move the highlight to each
	 * category the grid passes on the way.
	 */
	private boolean isAnimation = false;

	/**
	 * Values for the "switchType" result extra; onItemClick sets 1, 2 or 3 to tell the caller how
	 * to read "path".
	 */
	public static final int SwitchTypeSystemCamera = 0;
	public static final int SwitchTypeDownloadedPic = 1;
	public static final int SwitchTypePackedPic = 2;
	public static final int SwitchTypeHotCatePic = 3;

	public Sound selectedSound = null;

	public PickImageView mCurPickView = null;
	
	public ImageLoader imageLoader;
	public DisplayImageOptions options;

	/**
	 * soundsList and typesList are parallel and share grid positions: entry i of each describes
	 * cell i, and padding cells are plain Objects typed OTHER.
	 */
	ArrayList<Object> soundsList = new ArrayList<Object>();
	ArrayList<SoundsCategory.CategotyType> typesList = new ArrayList<SoundsCategory.CategotyType>();
	/**
	 * Shown categories in display order, hot then local then packed; onScroll counts rows through
	 * it and scrollToNameIndex reads names from it.
	 */
	ArrayList<SoundsCategory> gifsCategories = new ArrayList<SoundsCategory>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pickimage_layout);
		mCurPickView = this;

		options = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc()
				.displayer(new RoundedBitmapDisplayer(1))
				.build();
		
		// One loader thread with LIFO order loads the most recently requested thumbnails first,
		// and the 2 MB memory cache stores each image at only one size.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.threadPoolSize(1)
				.memoryCacheSize(2 * 1024 * 1024)
				.defaultDisplayImageOptions(options)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		
		ImageLoader.getInstance().init(config);
		
		imageLoader = ImageLoader.getInstance();

		mSelectedNameAreaView = findViewById(R.id.pick_selected_btn_container);
		mSelectedNameButton = (Button) findViewById(R.id.pick_selected_btn);

		Button btn = (Button) findViewById(R.id.btn_back);
		btn.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}

		});

		mNamesScrollView = (ScrollView) findViewById(R.id.pick_name_scrollView);
		mNameBtnsLayout = (LinearLayout) findViewById(R.id.pick_name_btn_area);

		mInflater = getLayoutInflater();
		List<SoundsCategory> soundsCategories = DalSoundsStorage
				.getInstance()
				.getHotCategory();
		for (final SoundsCategory category : soundsCategories)
		{
			if (category.shown)
			{
				// Position this category will take in gifsCategories, captured before the add so
				// the click handler selects the right entry.
				final int cateNum = gifsCategories.size();
				gifsCategories.add(category);

				// Only the first shown category sets the label, because later ones find it
				// non-empty.
				if (mSelectedNameButton.getText() == null || mSelectedNameButton.getText().length() == 0)
				{
					mSelectedNameButton.setText(category.chName);
				}

				final LinearLayout linearLayout = (LinearLayout) mInflater.inflate(R.layout.pick_name_button, mNameBtnsLayout, false);
				mNameBtnsLayout.addView(linearLayout);
				// Grid index of this category's first thumbnail, taken before its sounds are
				// added; earlier padding makes it a multiple of 3.
				final int currentNum = soundsList.size();
				linearLayout.setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// Set before the grid scrolls, so onScroll leaves the highlight alone
						// until onAnimationEnd clears the flag.
						isAnimation = true;
						mCurCateIndex = cateNum;

						int currentTop = 0;
						if (null != mCurSelectedNameView)
							currentTop = mCurSelectedNameView.getTop();

						// Slides the highlight area vertically from the previous button's top to
						// this button's top; fillAfter keeps it at the end position after the 500
						// ms run.
						final TranslateAnimation translateAnimation = new TranslateAnimation(
								TranslateAnimation.RELATIVE_TO_SELF, 0,
								TranslateAnimation.RELATIVE_TO_SELF, 0,
								TranslateAnimation.ABSOLUTE, currentTop,
								TranslateAnimation.ABSOLUTE, linearLayout.getTop());
						translateAnimation.setDuration(500);
						translateAnimation.setFillAfter(true);

						mSelectedNameAreaView.startAnimation(translateAnimation);

						translateAnimation.setAnimationListener(new AnimationListener()
						{

							@Override
							public void onAnimationStart(Animation animation)
							{
							}

							@Override
							public void onAnimationRepeat(Animation animation)
							{
							}

							@Override
							public void onAnimationEnd(Animation animation)
							{
								isAnimation = false;
								mSelectedNameButton.setText(category.chName);
							}
						});

						// Recorded after the animation is built, because the start position must
						// come from the previously selected button.
						mCurSelectedNameView = linearLayout;

						scrollToSoundIndex(currentNum);
						mNameBtnsLayout.invalidate();
					}
				});
				TextView textView = (TextView) linearLayout.findViewById(R.id.pick_name_textview);
				textView.setText(category.chName);
				for (Sound sound : category.sounds) {
					soundsList.add(sound);
					typesList.add(category.type);
				}
				// pad each category to full rows of three
				while (0 != soundsList.size() % 3)
				{
					// A category with 7 sounds after an aligned start ends at 7 mod 3 = 1, so two
					// placeholders are added and the next category starts on a new row.
					Object object = new Object();

					CategotyType type = SoundsCategory.CategotyType.OTHER;
					soundsList.add(object);
					typesList.add(type);
				}
				// Logs the padded running total under the category name.
				Log.d(category.chName, soundsList.size() + "");
			}
		}
		
		soundsCategories = DalSoundsStorage
				.getInstance()
				.getLocalCategory();
		for (final SoundsCategory category : soundsCategories)
		{
			if (category.shown)
			{
				// Same steps as the hot loop, so categories keep counting on from there and button
				// order stays in step with gifsCategories.
				final int cateNum = gifsCategories.size();
				gifsCategories.add(category);

				if (mSelectedNameButton.getText() == null || mSelectedNameButton.getText().length() == 0)
				{
					mSelectedNameButton.setText(category.chName);
				}

				final LinearLayout linearLayout = (LinearLayout) mInflater.inflate(R.layout.pick_name_button, mNameBtnsLayout, false);
				mNameBtnsLayout.addView(linearLayout);
				final int currentNum = soundsList.size();
				linearLayout.setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						isAnimation = true;
						mCurCateIndex = cateNum;

						int currentTop = 0;
						if (null != mCurSelectedNameView)
							currentTop = mCurSelectedNameView.getTop();

						final TranslateAnimation translateAnimation = new TranslateAnimation(
								TranslateAnimation.RELATIVE_TO_SELF, 0,
								TranslateAnimation.RELATIVE_TO_SELF, 0,
								TranslateAnimation.ABSOLUTE, currentTop,
								TranslateAnimation.ABSOLUTE, linearLayout.getTop());
						translateAnimation.setDuration(500);
						translateAnimation.setFillAfter(true);

						mSelectedNameAreaView.startAnimation(translateAnimation);

						translateAnimation.setAnimationListener(new AnimationListener()
						{

							@Override
							public void onAnimationStart(Animation animation)
							{
							}

							@Override
							public void onAnimationRepeat(Animation animation)
							{
							}

							@Override
							public void onAnimationEnd(Animation animation)
							{
								isAnimation = false;
								mSelectedNameButton.setText(category.chName);
							}
						});

						mCurSelectedNameView = linearLayout;

						scrollToSoundIndex(currentNum);
						mNameBtnsLayout.invalidate();
					}
				});
				TextView textView = (TextView) linearLayout.findViewById(R.id.pick_name_textview);
				textView.setText(category.chName);
				for (Sound sound : category.sounds) {
					soundsList.add(sound);
					typesList.add(category.type);
				}
				while (0 != soundsList.size() % 3)
				{
					Object object = new Object();

					CategotyType type = SoundsCategory.CategotyType.OTHER;
					soundsList.add(object);
					typesList.add(type);
				}
				Log.d(category.chName, soundsList.size() + "");
			}
		}
		soundsCategories = DalSoundsStorage
				.getInstance()
				.getPackedCategory();
		for (final SoundsCategory category : soundsCategories)
		{
			if (category.shown)
			{
				// Same steps as the loops above; only this loop's click slide adds a decelerating
				// interpolator.
				final int cateNum = gifsCategories.size();
				gifsCategories.add(category);

				if (mSelectedNameButton.getText() == null || mSelectedNameButton.getText().length() == 0)
				{
					mSelectedNameButton.setText(category.chName);
				}

				final LinearLayout linearLayout = (LinearLayout) mInflater.inflate(R.layout.pick_name_button, mNameBtnsLayout, false);
				mNameBtnsLayout.addView(linearLayout);
				final int currentNum = soundsList.size();
				linearLayout.setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						isAnimation = true;
						mCurCateIndex = cateNum;

						int currentTop = 0;
						if (null != mCurSelectedNameView)
							currentTop = mCurSelectedNameView.getTop();

						final TranslateAnimation translateAnimation = new TranslateAnimation(
								TranslateAnimation.RELATIVE_TO_SELF, 0,
								TranslateAnimation.RELATIVE_TO_SELF, 0,
								TranslateAnimation.ABSOLUTE, currentTop,
								TranslateAnimation.ABSOLUTE, linearLayout.getTop());
						translateAnimation.setInterpolator(new DecelerateInterpolator());
						translateAnimation.setDuration(500);
						translateAnimation.setFillAfter(true);

						mSelectedNameAreaView.startAnimation(translateAnimation);

						translateAnimation.setAnimationListener(new AnimationListener()
						{

							@Override
							public void onAnimationStart(Animation animation)
							{
							}

							@Override
							public void onAnimationRepeat(Animation animation)
							{
							}

							@Override
							public void onAnimationEnd(Animation animation)
							{
								isAnimation = false;
								mSelectedNameButton.setText(category.chName);
							}
						});

						mCurSelectedNameView = linearLayout;

						scrollToSoundIndex(currentNum);
						mNameBtnsLayout.invalidate();
					}
				});
				TextView textView = (TextView) linearLayout.findViewById(R.id.pick_name_textview);
				textView.setText(category.chName);
				for (Sound sound : category.sounds) {
					soundsList.add(sound);
					typesList.add(category.type);
				}
				while (0 != soundsList.size() % 3)
				{
					Object object = new Object();

					CategotyType type = SoundsCategory.CategotyType.OTHER;
					soundsList.add(object);
					typesList.add(type);
				}
				Log.d(category.chName, soundsList.size() + "");
			}
		}
		
		mImageBtnsGridView = (GridView) findViewById(R.id.pick_image_gridview);
		// The adapter holds these same list objects, so grid positions and onItemClick indexes
		// refer to the same entries.
		mImageBtnsGridView.setAdapter(new ThumbAdapter(this, soundsList, typesList));

		mImageBtnsGridView.setOnItemClickListener(new OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int packedIndex, long id)
			{
				// Placeholder cells are plain Objects typed OTHER, so none of the three branches
				// matches and their clicks are ignored.
				Object object = soundsList.get(packedIndex);
				SoundsCategory.CategotyType type = typesList.get(packedIndex);
				if(type == SoundsCategory.CategotyType.HOTSOUNDS_ONLINE && Sound.class.isInstance(object))
				{
					Sound gifSound = (Sound)object;
					
					
					String urlString = gifSound.picUrlString;
					// Keeps the last two path segments of the URL: for ".../cat/pic.jpg" the cut
					// before the last slash leaves ".../cat", whose last slash is the one before
					// "cat", giving "cat/pic.jpg".
					int sIndex = urlString.substring(0, urlString.lastIndexOf("/")).lastIndexOf("/");
					String resName = urlString.substring(sIndex + 1, urlString.length());
					
					// Same local file that ThumbAdapter writes when it downloads this thumbnail.
					String fileString = Const.mHotsoundsResourcePathString + resName;
					
					Intent intent = new Intent(PickImageView.this, RecordView.class);
					intent.putExtra("switchType", PickImageView.SwitchTypeHotCatePic);
					intent.putExtra("desc", gifSound.nameString);
					intent.putExtra("path", fileString);
					intent.putExtra("url", urlString);

					// The caller reads "switchType", "desc" and "path", plus
					// "url" for hot items.
					PickImageView.this.setResult(RESULT_OK, intent);
					PickImageView.this.finish();
				}
				
				if(type == SoundsCategory.CategotyType.DOWNLOADED && Sound.class.isInstance(object))
				{
					Sound localGifSound = (Sound)object;
					
					Intent intent = new Intent(PickImageView.this, RecordView.class);
					intent.putExtra("switchType", PickImageView.SwitchTypeDownloadedPic);
					intent.putExtra("desc", localGifSound.nameString);
					// Downloaded pictures sit under the downloaded-resource directory, one folder
					// per category string, named by prefix with a .jpg extension.
					String filePath = Const.mDownloadedResourcePathString 
							+ localGifSound.categoryString + "/" + localGifSound.prefixString + ".jpg";
					intent.putExtra("path", filePath);
					
					PickImageView.this.setResult(RESULT_OK, intent);
					PickImageView.this.finish();
				}
				if(type == SoundsCategory.CategotyType.PACKAGED && Sound.class.isInstance(object))
				{
					Sound packedGifSound = (Sound)object;
					
					Intent intent = new Intent(PickImageView.this, RecordView.class);
					intent.putExtra("switchType", PickImageView.SwitchTypePackedPic);
					intent.putExtra("desc", packedGifSound.nameString);
					// Packed pictures use a relative path under "sounds/" rather than a
					// storage-directory constant.
					String filePath = "sounds/" + packedGifSound.categoryString + "/" + packedGifSound.prefixString + ".jpg";			
					intent.putExtra("path", filePath);
					
					PickImageView.this.setResult(RESULT_OK, intent);
					PickImageView.this.finish();
				}
			}
		});

		mImageBtnsGridView.setOnScrollListener(new OnScrollListener()
		{

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// find the category whose rows contain the first visible row
				int firstRowIndex = firstVisibleItem / 3;
				int cateIndex = 0;
				// Each category takes (n + 2) / 3 rows for n sounds, none when it has no sounds.
				// For example, 7 sounds take 9 / 3 = 3 rows, matching the padding. The search
				// stops at the last category, so no categories at all leaves index 0.
				while (cateIndex < gifsCategories.size() - 1 && firstRowIndex >= (gifsCategories.get(cateIndex).sounds.size() + 2) / 3)
				{
					firstRowIndex -= (gifsCategories.get(cateIndex).sounds.size() + 2) / 3;
					cateIndex++;
				}

				// A click has already set mCurCateIndex to its target, so only categories reached
				// by scrolling differ here.
				if (cateIndex != mCurCateIndex)
				{
					if (!isAnimation)
						scrollToNameIndex(cateIndex);
				}
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// When the name buttons are shorter than their scroll view, the layout is stretched to the
		// scroll view's full height.
		if (mNameBtnsLayout.getHeight() < mNamesScrollView.getHeight())
		{
			mNameBtnsLayout.layout(mNameBtnsLayout.getLeft(), 0, mNameBtnsLayout.getRight(), mNamesScrollView.getBottom() - mNamesScrollView.getTop());
		}

		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Moves the highlight to the button at nameIndex and scrolls the name list just enough to show
	 * it; a no-op when that category is already current. getChildAt(nameIndex) relies on buttons
	 * having been added in gifsCategories order.
	 */
	private void scrollToNameIndex(int nameIndex)
	{

		if (mCurCateIndex != nameIndex)
		{
			// Stops any running slide first; the new slide starts from the recorded button's top,
			// not from where the old slide had reached.
			mSelectedNameAreaView.clearAnimation();
			int currentTop = 0;
			if (null != mCurSelectedNameView)
				currentTop = mCurSelectedNameView.getTop();

			View layout = mNameBtnsLayout.getChildAt(nameIndex);

			final TranslateAnimation translateAnimation = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.ABSOLUTE, currentTop,
					TranslateAnimation.ABSOLUTE, layout.getTop());
			translateAnimation.setInterpolator(new DecelerateInterpolator());
			translateAnimation.setDuration(500);
			translateAnimation.setFillAfter(true);

			mSelectedNameAreaView.startAnimation(translateAnimation);

			translateAnimation.setAnimationListener(new AnimationListener()
			{

				@Override
				public void onAnimationStart(Animation animation)
				{
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					// This listener does not touch isAnimation, since a slide started here never
					// sets it.
					mSelectedNameButton.setText(gifsCategories.get(nameIndex).chName);
				}
			});
			// -1 means the button is already fully visible and the list stays put.
			int y = -1;

			// Button below the visible area: scroll so its bottom meets the bottom edge. With
			// scrollY 100, height 400 and bottom 560, y = 560 - 400 = 160.
			if (layout.getBottom() > mNamesScrollView.getScrollY() + mNamesScrollView.getHeight())
			{
				y = layout.getBottom() - mNamesScrollView.getHeight();
			}
			// Button above the visible area: scroll so its top meets the top edge; checked second,
			// so it wins if both apply.
			if (layout.getTop() < mNamesScrollView.getScrollY())
			{
				y = layout.getTop();
			}

			if (y >= 0)
			{
				VerticalScrollViewAnimation verticalScrollAnimation = new VerticalScrollViewAnimation(mNamesScrollView, mNamesScrollView.getScrollY(), y);
				verticalScrollAnimation.setDuration(500);
				mNamesScrollView.startAnimation(verticalScrollAnimation);
			}
			mNameBtnsLayout.invalidate();
			// State is updated after the animations start, so the slide above used the old
			// button's top.
			mCurSelectedNameView = layout;
			mCurCateIndex = nameIndex;
		}
	}

	private void scrollToSoundIndex(int soundIndex)
	{
		// Caps the index at count minus visible children; with 30 cells and 12 on screen, a
		// request for 24 becomes 18.
		if (soundIndex > mImageBtnsGridView.getCount() - mImageBtnsGridView.getChildCount())
			soundIndex = mImageBtnsGridView.getCount() - mImageBtnsGridView.getChildCount();

		mImageBtnsGridView.setSelection(soundIndex);
	}

	/**
	 * Draws one grid cell per soundsList entry, using the matching typesList entry to choose the
	 * thumbnail source.
	 */
	public class ThumbAdapter extends BaseAdapter
	{
		Activity activity;

		ArrayList<SoundsCategory.CategotyType> typeItems;
		ArrayList<Object> soundItems;

		public ThumbAdapter(Activity a, ArrayList<Object> items,ArrayList<SoundsCategory.CategotyType> types)
		{
			activity = a;
			typeItems = types;
			soundItems = items;
		}

		@Override
		public int getCount()
		{
			return soundItems != null ? soundItems.size() : 0;
		}

		@Override
		public Object getItem(int position)
		{
			// Returns the position rather than the entry; onItemClick reads soundsList directly
			// instead.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View vi = convertView;
			if (convertView == null)
			{
				vi = activity.getLayoutInflater().inflate(R.layout.pick_image_items, parent, false);
			}

			// Recycled views may have been hidden as placeholders, so each one is made visible
			// again before use.
			vi.setVisibility(View.VISIBLE);
			try
			{
				ImageView image = (ImageView) vi.findViewById(R.id.imageView);
				// Clears the recycled image so a reused cell does not show its previous thumbnail
				// while loading.
				image.setImageBitmap(null);

				Object object = soundItems.get(position);
				SoundsCategory.CategotyType type = typeItems.get(position);
				if (Sound.class.isInstance(object))
				{
					Sound gifSound = (Sound) object;
					if (type == SoundsCategory.CategotyType.HOTSOUNDS_ONLINE)
					{
						// A cached thumbnail is shown directly; otherwise the loader fetches the
						// URL into the view.
						Bitmap bm = gifSound.getThumbData();
						String urlString = gifSound.picUrlString;
						int sIndex = urlString.substring(0, urlString.lastIndexOf("/")).lastIndexOf("/");
						String resName = urlString.substring(sIndex + 1, urlString.length());
						
						final String fileString = Const.mHotsoundsResourcePathString + resName;

						if (null == bm)
						{
					
			        		imageLoader.displayImage(urlString, 
			        				image, 
			        				options,
			    					new SimpleImageLoadingListener() {
					        		    @Override
					        		    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					        		    	// cache the loaded thumbnail as a local JPEG
				        		            try{
				        		        		// Creates the folder part of the path (for
				        		        		// "cat/pic.jpg", the "cat/" directory) before the
				        		        		// file is written.
				        		        		String foldString = fileString.substring(0, fileString.lastIndexOf('/') + 1);
				        		        		File foldFile = new File(foldString);
				        		        		foldFile.mkdirs();
				        		        		
				        		        		File file = new File(fileString);
				        		        		
				        		        		file.createNewFile();
				        		        		
				        		        		FileOutputStream out;
				        		        		
				        		        		out = new FileOutputStream(file);
				        		        		// Saved as JPEG at quality 50 at the path
				        		        		// onItemClick returns for this sound; any I/O
				        		        		// failure is only printed.
				        		        		loadedImage.compress(Bitmap.CompressFormat.JPEG, 50, out);
				        		        		out.flush();
				        		        		out.close();
				        		            } catch (Exception e) {
				        		            	e.printStackTrace();
				        		            }

					        		    }
					        		});
						}
						else
						{
							image.setImageBitmap(bm);
						}
					}
					else if(type == SoundsCategory.CategotyType.DOWNLOADED)
					{
						Bitmap bm = gifSound.getThumbData();
						if(null != bm)
						{
							image.setImageBitmap(bm);
						}
					}
					else if(type == SoundsCategory.CategotyType.PACKAGED)
					{
						Bitmap bm = gifSound.getThumbData();
						if(null != bm)
						{
							image.setImageBitmap(bm);
						}
					}
				}
				else
				{
					// Placeholders take no space, leaving a blank gap at the end of the category's
					// last row.
					vi.setVisibility(View.GONE);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			catch (OutOfMemoryError e)
			{
				e.printStackTrace();
			}

			return vi;
		}
	}
}
