/*
 * Records a voice clip, runs it through a sound effect chosen from a row of tabs, previews it,
 * pairs it with a picture and uploads the result. The currentMode state decides which actions are
 * allowed. A long press on the record button starts recording. Lifting the finger stops it and
 * starts an AsyncTask that turns the .pcm take into an effected .wav and then plays it. Save
 * converts that .wav to .mp3 on a background thread, then upload writes the picture and waits for
 * a "kUploadSuccess" notification handled in saveSucceed. The last effect tabs start locked and
 * can be unlocked for 200 coins kept in SharedPreferences.
 */
package com.norromex.showsound;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.droid4you.util.cropimage.CropImage;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;
import com.norromex.download.DownloadService;
import com.norromex.libgif.NativeDecoder;
import com.norromex.libview.SVProgressHUD;
import com.norromex.showsound.jni.ExtAudioRecorder;
import com.norromex.showsound.mysound.model.AccountManager;
import com.norromex.showsound.mysound.model.Const;
import com.norromex.showsound.mysound.model.FeedBase;
import com.norromex.showsound.mysound.model.UploadManager;
import com.norromex.showsound.mysound.model.UserAccount;
import com.norromex.showsound.utility.BitmapProcessHelper;
import com.norromex.showsound.utility.DiracHelper;
import com.norromex.showsound.utility.NotificationCenter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import net.youmi.android.offers.OffersManager;

/**
 * Registered as the DiracHelper delegate in diracProcess. Its callbacks are empty, because the
 * effect's outcome comes back through the AsyncTask's return value instead.
 */
public class RecordView extends Activity implements
		DiracHelper.DiracHelperDelegate {

	/**
	 * Screen states, set only through setCurrentMode. record, play, save, switchTab, diracProcess
	 * and the record button's listeners read them to refuse actions in the wrong state, such as
	 * taps while Saving or Transform.
	 */
	public static enum RecordMode {
		RecordModeNormal, RecordModeRecording, RecordModeTransform, RecordModePlaying, RecordModePaused, RecordModeSaving, RecordModeOther,
	}

	private Button recordButton, saveButton, cancelButton;

	/**
	 * Fourteen volume frames, indexed 0 to 13. mHandler clamps the recorder's level into that
	 * range, so a level of 20 shows frame 13 and -1 shows frame 0.
	 */
	private int[] VolumeImageID = { R.drawable.record_animate_01,
			R.drawable.record_animate_02, R.drawable.record_animate_03,
			R.drawable.record_animate_04, R.drawable.record_animate_05,
			R.drawable.record_animate_06, R.drawable.record_animate_07,
			R.drawable.record_animate_08, R.drawable.record_animate_09,
			R.drawable.record_animate_10, R.drawable.record_animate_11,
			R.drawable.record_animate_12, R.drawable.record_animate_13,
			R.drawable.record_animate_14 };

	public ImageView imageView = null;
	public TextView taiciTextView = null;
	public ImageView volumeView = null, progressView = null;

	public View progressAreaView = null;
	private View hintRootView = null;
	private Button hintKnownButton = null;

	/**
	 * Picture decoded from bytes or loaded from a URL in setSelectedIntent. upload falls back to
	 * it when picFilePath is null or names no existing file.
	 */
	public Bitmap mCurBitmap = null;
	/**
	 * Path of the chosen picture file, left null for packaged assets. upload may repoint it at the
	 * recording's .jpg path before writing the compressed picture there.
	 */
	public String picFilePath = null;
	private AlertDialog alertDialog = null;

	public ImageLoader imageLoader;
	public DisplayImageOptions options;
	public RecordMode currentMode;

	private String descString = null;
	/**
	 * Index of the effect tab in use. refreshTabs highlights it and switchDiracMode maps it to a
	 * DiracMode.
	 */
	private int selectedTag = 0;
	/**
	 * Index the unlock dialog acts on. It is set in showUnlockDialog before the dialog opens,
	 * because the dialog's unlock button reads it from here.
	 */
	private int selectedUnLockTag = 0;
	// 内部类 异步消息处理器
	private Handler mHandler = new Handler() {

		// The handler is created with the activity and passed to ExtAudioRecorder.getInstanse in
		// record. The recorder sends its volume levels and playback-complete events here.
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case ExtAudioRecorder.RECORD_VOLUME: // 音量等级
				// Levels outside 0..13 are clamped so the array index stays in bounds.
				int index = msg.arg1;
				if (index < 0)
					index = 0;
				if (index > 13)
					index = 13;
				volumeView.setImageResource(VolumeImageID[index]);
				break;
			// PLAY_COMPLETE moves the screen to Paused. It is posted through runOnUiThread because
			// setCurrentMode touches views.
			case ExtAudioRecorder.PLAY_COMPLETE: {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setCurrentMode(RecordMode.RecordModePaused);
					}
				});

			}
				break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Stays null until the first record and is set back to null by finished. Every action checks
	 * both this and getRecordedFilePath before touching the take.
	 */
	private ExtAudioRecorder mRecorder = null;
	/**
	 * A fresh FeedBase is made for each take. Its feedID is passed to uploadSoundFile.
	 */
	public FeedBase feed = null;
	/**
	 * One shared file that serves as the camera output, the album copy and the crop input. Each
	 * new pick overwrites it.
	 */
	private String mSelectedImagePath = Const.mAppPath + "croped_image.jpg";
	private static final int PICK_ALBUM = 1;
	private static final int PICK_CAMERA = 2;
	private static final int PICK_SOUND = 3;
	private static final int SELECT_CROP = 4;

	/**
	 * Picture picks run in chains. An album pick is copied to mSelectedImagePath and then cropped.
	 * The camera writes to that path directly and is then cropped. A finished crop is handed to
	 * setSelectedIntent as a camera result. A PickImageView result is handed over as it is.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK_ALBUM) {
			if (resultCode == RESULT_OK) {
				String choosedPath;
				try {
					Uri selectedImageUri = data.getData();
					String[] projection = { MediaStore.Images.Media.DATA };
					Cursor cursor = managedQuery(selectedImageUri, projection,
							null, null, null);
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					choosedPath = cursor.getString(column_index);
				} catch (Throwable e) {
					choosedPath = data.getDataString();
					String choosedPathPrefix = "file://";
					if (choosedPath.startsWith(choosedPathPrefix)) {
						choosedPath = choosedPath.substring(choosedPathPrefix
								.length());
					} else {
						choosedPath = null;
					}
				}

				if (choosedPath == null) {
					SVProgressHUD.showInViewWithoutIndicator(this,
							"选择照片失败", 1.0f);
					return;
				}
				final File choosedFile = new File(choosedPath);
				File selectedFile = new File(mSelectedImagePath);

				// The crop works on the copy at mSelectedImagePath and is asked for a 200 by 200
				// output.
				DownloadService.copyFile(choosedFile, selectedFile);
				Uri picUri = Uri.fromFile(selectedFile);
				Intent intent = new Intent(this, CropImage.class);
				intent.putExtra("image-path", picUri.getPath());
				intent.putExtra("scale", true);
				intent.putExtra("outputX", 200);
				intent.putExtra("outputY", 200);
				intent.putExtra("doInputBitmapScaleDown", true);
				startActivityForResult(intent, SELECT_CROP);

			}
		} else if (requestCode == SELECT_CROP) {
			if (resultCode == RESULT_OK) {
				// The cropped file is reported as a camera result, so setSelectedIntent decodes it
				// from mSelectedImagePath with the sampling loop.
				Intent intent = new Intent();
				intent.putExtra("switchType", PickImageView.SwitchTypeSystemCamera);
				intent.putExtra("path", mSelectedImagePath);
				setSelectedIntent(intent);
			}
		}

		// The request codes are distinct, so only one branch of either chain runs for a given
		// result.
		if (requestCode == PICK_CAMERA) {
			if (resultCode == RESULT_OK) {
				// The camera already wrote the full photo to mSelectedImagePath through
				// EXTRA_OUTPUT, so the crop reads that path.
				Intent intent = new Intent(this, CropImage.class);
				intent.putExtra("image-path", mSelectedImagePath);
				intent.putExtra("scale", true);
				intent.putExtra("outputX", 200);
				intent.putExtra("outputY", 200);
				intent.putExtra("doInputBitmapScaleDown", true);
				startActivityForResult(intent, SELECT_CROP);
			}
		} else if (requestCode == PICK_SOUND) {
			if (resultCode == RESULT_OK) {
				// The PickImageView result carries the path, url, desc and switchType extras that
				// setSelectedIntent reads.
				if (data == null)
					return;
				setSelectedIntent(data);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_layout);

		// 核心三　　  初始化配置
		options = new DisplayImageOptions.Builder().cacheInMemory()
				.cacheOnDisc()
				.displayer(new RoundedBitmapDisplayer(1)).build();

		// Uses one loader thread below normal priority and a 2 MB memory cache. LIFO order serves
		// the newest request first. init configures the process-wide ImageLoader singleton that
		// imageLoader is taken from below.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.threadPoolSize(1)
				.memoryCacheSize(1024 * 1024 * 2)
				.defaultDisplayImageOptions(options)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();

		ImageLoader.getInstance().init(config);

		// Lets the volume keys control the music stream during preview playback.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		imageLoader = ImageLoader.getInstance();

		cancelButton = (Button) findViewById(R.id.btn_back);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Playback is stopped before finished releases the recorder and closes the screen.
				if (mRecorder != null && mRecorder.isPlaying()) {
					mRecorder.stopPlaying();
				}

				finished();
			}
		});

		saveButton = (Button) findViewById(R.id.btn_save);

		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				save();
			}
		});

		recordButton = (Button) findViewById(R.id.record_record_btn);


		// Recording is press-and-hold. A long press starts it here, and the ACTION_UP in the touch
		// listener below ends it.
		recordButton.setOnLongClickListener(new Button.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				Log.e("record", "onLongClick");

				if (currentMode != RecordMode.RecordModeSaving
						&& currentMode != RecordMode.RecordModeTransform)
					record();
				return false;
			}
		});

		
		// A lift after a short tap also reaches stopRecord. With no take yet, it shows the failure
		// toast and returns to Normal. With an earlier take, it moves to Paused and runs the
		// effect again. Returning false lets the button still see the press, so the long-click
		// listener keeps working.
		recordButton.setOnTouchListener(new Button.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					if (currentMode != RecordMode.RecordModeSaving
							&& currentMode != RecordMode.RecordModeTransform)
						stopRecord(true);
					break;
				}
				return false;
			}
		});

		imageView = (ImageView) findViewById(R.id.imageView);
		taiciTextView = (TextView) findViewById(R.id.record_text_taici);
		volumeView = (ImageView) findViewById(R.id.record_volume_img);
		progressView = (ImageView) findViewById(R.id.record_progressbar);
		progressAreaView = findViewById(R.id.record_progressbar_area);
		hintRootView = findViewById(R.id.record_hint_root);
		hintKnownButton = (Button) findViewById(R.id.record_hint_btn_known);

		SharedPreferences sp = AppDelegate.getSharedPreferences();
		// The flag is cleared the moment the hint is first shown, so it never appears again, even
		// if the user leaves without tapping the button.
		boolean showRecordHint = sp.getBoolean("kShowRecordHint", true);
		if (showRecordHint) {
			sp.edit().putBoolean("kShowRecordHint", false).commit();
			hintRootView.setVisibility(View.VISIBLE);
			// An empty click listener makes the overlay consume taps, so the controls beneath it
			// do not react while it is visible.
			hintRootView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});

			hintKnownButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					hintRootView.setVisibility(View.GONE);
				}
			});

		} else {
			hintRootView.setVisibility(View.GONE);
		}

		// itemsList and callbackList are parallel. Label i runs action i, in the order camera,
		// album and existing picture.
		List<String> itemsList = new ArrayList<String>();

		final List<HomeViewActivity.Operator> callbackList = new ArrayList<HomeViewActivity.Operator>();
		itemsList.add(getResources().getString(R.string.camera));
		itemsList.add(getResources().getString(R.string.album));
		itemsList.add(getResources().getString(R.string.exist_pic));

		callbackList.add(new HomeViewActivity.Operator() {

			@Override
			public void work() {
				// The photo is written to mSelectedImagePath and handled under PICK_CAMERA. A
				// missing camera app is only logged.
				Intent cameraIntent = new Intent(
						android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				Uri selectedImageUri = Uri.fromFile(new File(
						mSelectedImagePath));
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, selectedImageUri);

				try {
					cameraIntent.putExtra("return-data", true);
					startActivityForResult(cameraIntent, PICK_CAMERA);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});

		callbackList.add(new HomeViewActivity.Operator() {

			@Override
			public void work() {
				try {
					Intent albumIntent = new Intent(Intent.ACTION_PICK,
							android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(albumIntent, PICK_ALBUM);
				} catch (Exception e) {
					Intent it = new Intent();
					it.setType("image/*");
					it.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(it, PICK_ALBUM);
				}

			}
		});

		callbackList.add(new HomeViewActivity.Operator() {

			@Override
			public void work() {
				// The PickImageView result arrives as PICK_SOUND.
				Intent pickImageIntent = new Intent(RecordView.this,
						com.norromex.showsound.PickImageView.class);
				startActivityForResult(pickImageIntent, PICK_SOUND);
			}
		});

		final String[] items = new String[itemsList.size()];
		itemsList.toArray(items);
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				MMAlert.showAlert(RecordView.this, getResources().getString(R.string.nil), items,
						null, new MMAlert.OnAlertSelectId() {
							@Override
							public void onClick(int whichButton) {
								// Indices at or past the list size do nothing.
								if (whichButton < callbackList.size()) {
									callbackList.get(whichButton).work();
								}
							}
						});

			}
		});

		setCurrentMode(RecordMode.RecordModeNormal);
		refreshTabs();
		if (mRecorder != null)
			mRecorder.deleteRecordedFile();
	}

	/**
	 * Rebuilds every tab from scratch, one inflated item per effect mode. Each item shows the
	 * mode's image, its name in a light colour when selected and grey otherwise, and a lock icon
	 * when isLocked says so. It runs again after each selection change.
	 */
	private void refreshTabs() {

		LayoutInflater inflater = getLayoutInflater();
		LinearLayout scrollLayout = (LinearLayout) findViewById(R.id.record_items_layout);
		scrollLayout.removeAllViews();
		for (int i = 0; i < DiracHelper.getDiracModeTotalNum(); ++i) {
			String modeName = DiracHelper.getDiracModeName(i);
			int modeImageId = DiracHelper.getDiracModeImage(i);
			RelativeLayout layout = (RelativeLayout) inflater.inflate(
					R.layout.record_process_item, scrollLayout, false);
			scrollLayout.addView(layout);
			ImageButton button = (ImageButton) layout
					.findViewById(R.id.record_tab_button);
			button.setImageDrawable(getResources().getDrawable(modeImageId));
			button.setSelected(selectedTag == i);
			TextView textView = (TextView) layout
					.findViewById(R.id.record_tab_text);
			textView.setText(modeName);
			textView.setTextColor((selectedTag == i) ? Color
					.parseColor("#f0f0f0") : Color.parseColor("#7f7f7f"));
			
			ImageView lockImg = (ImageView)layout.findViewById(R.id.lockView);
			lockImg.setVisibility(isLocked(i)?View.VISIBLE:View.GONE);
			
			// The loop index is copied into a final variable so each listener keeps its own tab
			// number.
			final int tag = i;
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Logs an analytics event, then opens the effect if it is unlocked or the
					// unlock dialog if it is not.
					HashMap<String, String> hash = new HashMap<String, String>();
					hash.put("item", DiracHelper.getDiracModeName(tag));
					MobclickAgent.onEvent(RecordView.this, "click_btn", hash);

					if(!RecordView.this.isLocked(tag))//没有上锁
						switchTab(tag);
					else
						showUnlockDialog(tag);
				}
			});

		}
	}

	//显示解锁对话框
	private void showUnlockDialog(int tag) {
		// Stored before the dialog is shown, because the dialog reads selectedUnLockTag rather
		// than receiving the tag.
		selectedUnLockTag = tag;
		UnlockDialog unlockDlg = new UnlockDialog();
		Dialog getDialog = unlockDlg.showDialog(this);
		getDialog.show();
	}
	
	//是否锁定
	public boolean isLocked(int index)
	{
		// Only indices greater than num-5 and below num can be locked, which is the last four when
		// there are at least five modes. For example, with 10 modes, indices 6 to 9 qualify. Each
		// one reads as locked until unLock stores false under its "unlock_<index>" key.
		boolean isLockod = false;
		int num = DiracHelper.getDiracModeTotalNum();
		if(index>num-5 && index < num)
		{
			SharedPreferences shared = getSharedPreferences("LOCK_INFO", 0);
			String key = String.format("unlock_%d", index);
			isLockod = shared.getBoolean(key, true);
		}
		return isLockod;
	}
	
	//解锁
	public void unLock(int index)
	{
		// Stores false under the key isLocked reads, then logs the index as an analytics event. It
		// takes no coins itself; the dialog deducts them first.
		SharedPreferences shared = getSharedPreferences("LOCK_INFO", 0);
		String key = String.format("unlock_%d", index);
		shared.edit().putBoolean(key, false).commit();
		
		HashMap<String, String> hash = new HashMap<String, String>();
		hash.put("audio_process_index", "" + index);
		MobclickAgent.onEvent(this, "unlock", hash);
	}
	
	/**
	 * Ignored while Recording or Saving. A different tab stops playback, re-runs the effect with
	 * the new mode and redraws the tabs. Tapping the selected tab toggles playback through play.
	 */
	private void switchTab(int tag) {
		if (currentMode != RecordMode.RecordModeRecording
				&& currentMode != RecordMode.RecordModeSaving) {
			if (selectedTag != tag) {
				selectedTag = tag;
				if (mRecorder != null)
					mRecorder.stopPlaying();
				switchDiracMode();
				refreshTabs();
			} else {
				play();
			}

		}
	}

	private void setSelectedIntent(Intent data) {
		// A missing switchType reads as -1. Each case either shows a bitmap directly or fills
		// picData, which is decoded after the switch, and desc then sets the reference text.
		String picPath = data.getStringExtra("path");
		String picUrl = data.getStringExtra("url");
		String desc = data.getStringExtra("desc");
		int switchType = data.getIntExtra("switchType", -1);
		byte[] picData = null;
		BitmapFactory.Options opts = null;
		switch (switchType) {
		case PickImageView.SwitchTypeSystemCamera: // 相机拍照或相册选择
		{
			picFilePath = picPath;

			boolean succ = false;
			int scaleDown = 1;
			opts = new BitmapFactory.Options();

			// Determine how much to scale down the image
			while (succ == false && scaleDown <= 32) {
				try {

					opts.inSampleSize = scaleDown;
					opts.inScaled = false;
					Bitmap bm = BitmapFactory.decodeFile(picPath, opts);
					imageView.setImageBitmap(bm);
					succ = true;
				} catch (java.lang.OutOfMemoryError e) {
					e.printStackTrace();
				}

				if (succ == false)
					scaleDown = scaleDown * 2;
			}
		}
			break;
		case PickImageView.SwitchTypeDownloadedPic:
			if (picPath != null) {
				picFilePath = picPath;
				// Reads the whole file into memory in 2 KB chunks. On error the stream is closed
				// and picData stays null.
				ByteArrayOutputStream enced = new ByteArrayOutputStream();
				InputStream fins = null;
				try {
					fins = new FileInputStream(picPath);
					byte[] buf = new byte[2048];
					int len = 0;
					while ((len = fins.read(buf, 0, buf.length)) > 0)
						enced.write(buf, 0, len);
					fins.close();
					picData = enced.toByteArray();
				} catch (Exception e) {
					e.printStackTrace();
					try {
						if (fins != null)
							fins.close();
					} catch (Exception e1) {
					}
				}
			}
			break;
		case PickImageView.SwitchTypePackedPic:
			if (picPath != null) {
				picFilePath = null; // an asset: upload takes the picture shown
				ByteArrayOutputStream enced = new ByteArrayOutputStream();
				InputStream fins;
				try {
					// The asset is opened through the AssetManager of HomeViewActivity.mCurView.
					fins = HomeViewActivity.mCurView.getAssets().open(picPath);
					byte[] buf = new byte[2048];
					int len = 0;
					while ((len = fins.read(buf, 0, buf.length)) > 0)
						enced.write(buf, 0, len);
					fins.close();
					picData = enced.toByteArray();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case PickImageView.SwitchTypeHotCatePic:
			if (picPath != null) {
				picFilePath = picPath;
				ByteArrayOutputStream enced = new ByteArrayOutputStream();
				InputStream fins;

				if (picPath.equals("remen")) {
					try {
						int index = picPath.lastIndexOf("/");
						String url = picPath
								.substring(index + 1, picPath.lastIndexOf(".") - 1);

						fins = HomeViewActivity.mCurView.getAssets().open(
								"sounds/remen/" + url + ".jpg");
						byte[] buf = new byte[2048];
						int len = 0;
						while ((len = fins.read(buf, 0, buf.length)) > 0)
							enced.write(buf, 0, len);
						fins.close();
						picData = enced.toByteArray();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// If the asset route produced nothing, picPath is read as a plain file.
				if (picData == null) {
					try {
						fins = new FileInputStream(picPath);
						byte[] buf = new byte[2048];
						int len = 0;
						while ((len = fins.read(buf, 0, buf.length)) > 0)
							enced.write(buf, 0, len);
						fins.close();
						picData = enced.toByteArray();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// As a last resort the URL is loaded. The image loader shows it itself, and on
				// completion the bitmap is kept as mCurBitmap and written as a quality-50 JPEG at
				// picPath. Parent directories are made first, so for "/a/b/c.jpg" the folder
				// "/a/b/" is created.
				if (picData == null && picUrl != null) {
					imageLoader.displayImage(picUrl, imageView, options,
							new SimpleImageLoadingListener() {
								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									try {
										mCurBitmap = loadedImage;
										String tmpFilePath = picPath
												.substring(
														0,
														picPath.lastIndexOf('/') + 1);
										File rt = new File(tmpFilePath);
										rt.mkdirs();

										File thumbFile = new File(picPath);
										thumbFile.createNewFile();

										FileOutputStream foStream = new FileOutputStream(
												thumbFile);
										loadedImage.compress(
												Bitmap.CompressFormat.JPEG, 50,
												foStream);
										foStream.flush();
										foStream.close();

									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
				}
			}
			break;
		}

		// Tries inSampleSize 1, 2 and 4, stopping at the first non-null bitmap. An
		// OutOfMemoryError or a null decode moves to the next size. If all three fail, the view
		// and mCurBitmap keep their old values.
		if (picData != null) {
			// 防止内存不足
			Bitmap bm = null;
			int scaleDown = 1;
			opts = new BitmapFactory.Options();

			// Determine how much to scale down the image
			while (bm == null && scaleDown <= 4) {
				try {
					opts.inSampleSize = scaleDown;
					opts.inScaled = false;
					bm = BitmapFactory.decodeByteArray(picData, 0,
							picData.length, opts);
				} catch (java.lang.OutOfMemoryError e) {
					e.printStackTrace();
				}

				if (bm == null)
					scaleDown = scaleDown * 2;
			}

			if (bm != null) {
				imageView.setImageBitmap(bm);
				mCurBitmap = bm;
			}
		}

		// The description is both shown and kept for the upload.
		if (desc != null) {
			taiciTextView.setText("参考台词：" + desc);
			descString = desc;
		} else {
			taiciTextView.setText("");
			descString = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 友盟统计
		MobclickAgent.onResume(this);

		AppDelegate.checkNewPoint();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 友盟统计
		MobclickAgent.onPause(this);
	}

	/**
	 * The only writer of currentMode, and the one place that decides which views show and respond.
	 * Playing and Paused leave saveButton alone, so the visibility set in diracProcess's
	 * onPostExecute lasts through play and pause. Normal, Recording, Transform and Saving hide it.
	 * Paused marks the record button selected and Normal clears that mark.
	 */
	public void setCurrentMode(RecordMode mode) {
		currentMode = mode;
		switch (mode) {
		case RecordModeNormal:
			volumeView.setVisibility(View.GONE);
			progressAreaView.setVisibility(View.GONE);
			progressView.setVisibility(View.GONE);
			saveButton.setVisibility(View.INVISIBLE);
			taiciTextView.setText("");
			recordButton.setSelected(false);
			recordButton.setClickable(true);
			imageView.setClickable(true);
			break;
		case RecordModeRecording:
			volumeView.setVisibility(View.VISIBLE);
			progressAreaView.setVisibility(View.GONE);
			progressView.setVisibility(View.GONE);
			saveButton.setVisibility(View.INVISIBLE);
			imageView.setClickable(false);
			break;
		case RecordModeTransform:
			volumeView.setVisibility(View.GONE);
			progressAreaView.setVisibility(View.GONE);
			progressView.setVisibility(View.GONE);
			saveButton.setVisibility(View.INVISIBLE);
			recordButton.setClickable(false);
			imageView.setClickable(false);
			break;
		case RecordModePlaying:
			volumeView.setVisibility(View.GONE);
			progressAreaView.setVisibility(View.VISIBLE);
			progressView.setVisibility(View.VISIBLE);
			imageView.setClickable(false);
			break;
		case RecordModePaused:
			volumeView.setVisibility(View.GONE);
			progressAreaView.setVisibility(View.GONE);
			progressView.setVisibility(View.GONE);
			recordButton.setSelected(true);
			recordButton.setClickable(true);
			imageView.setClickable(true);
			break;
		case RecordModeSaving:
			volumeView.setVisibility(View.GONE);
			progressAreaView.setVisibility(View.GONE);
			progressView.setVisibility(View.GONE);
			saveButton.setVisibility(View.INVISIBLE);
			recordButton.setClickable(false);
			imageView.setClickable(false);
			break;
		default:
			volumeView.setVisibility(View.GONE);
			progressAreaView.setVisibility(View.GONE);
			progressView.setVisibility(View.GONE);
			recordButton.setClickable(true);
			imageView.setClickable(true);
		}
	}

	private void record() {

		// A second start while Recording is ignored. Any preview playback is stopped before the
		// recorder is reused.
		if (currentMode == RecordMode.RecordModeRecording)
			return;

		if (mRecorder != null && mRecorder.isPlaying())
			mRecorder.stopPlaying();

		HashMap<String, String> hash = new HashMap<String, String>();
		hash.put("item", "录音");
		MobclickAgent.onEvent(this, "click_btn", hash);

		setCurrentMode(RecordMode.RecordModeRecording);
		
		
		try {
			feed = new FeedBase();
			// Passing mHandler routes the recorder's volume and completion messages back to this
			// screen. Any failure while preparing or starting shows a toast and returns to Normal.
			mRecorder = ExtAudioRecorder.getInstanse( mHandler);
			mRecorder.setOutputFile(mRecorder.pcmFilePath);
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "录音失败！", Toast.LENGTH_SHORT).show();
			setCurrentMode(RecordMode.RecordModeNormal);
		}

	}

	private void stopRecord(boolean play) {
		// Without a recorder or a recorded file path the take counts as failed. An error from stop
		// is only logged, and the screen still moves to Paused.
		if ((mRecorder == null || mRecorder.getRecordedFilePath() == null)) {
			setCurrentMode(RecordMode.RecordModeNormal);
			Toast.makeText(this, "录音失败！", Toast.LENGTH_SHORT).show();
			return;
		}

		if (mRecorder != null && mRecorder.isRecording())
			try {
				mRecorder.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}

		setCurrentMode(RecordMode.RecordModePaused);

		// play calls this with false when it interrupts a recording, so it goes on to play the raw
		// state itself without starting the effect.
		if (play)
			switchDiracMode();
	}

	
	private void switchDiracMode(){
		// Maps the selected tab index to its DiracMode.
		diracProcess(DiracHelper.getDiracModeByIndex(selectedTag));
	}
	
	private AsyncTask<String, Void, String> mProcessTask = null;
	private void diracProcess(final DiracHelper.DiracMode mode) {
		// Refused while another effect or a save runs, or when there is no take yet. Playback is
		// stopped, and Transform disables the record button and picture until onPostExecute.
		if (currentMode == RecordMode.RecordModeTransform
				|| currentMode == RecordMode.RecordModeSaving
				|| (mRecorder == null || mRecorder.getRecordedFilePath() == null))
			return;

		if (mRecorder != null && mRecorder.isPlaying())
			mRecorder.stopPlaying();

		setCurrentMode(RecordMode.RecordModeTransform);

		SVProgressHUD.showInView(this, "正在处理", true);

		// Taken now, because finished() may clear mRecorder while the task runs.
		final ExtAudioRecorder recorder = mRecorder;
		mProcessTask = new AsyncTask<String, Void, String>() {

			@Override
			protected String doInBackground(String... params) {

				// Reads the .pcm take and writes the effected .wav beside it, so "x.pcm" yields
				// "x.wav". A return of 0 from setDiracMode maps to the empty string, which
				// onPostExecute treats as success; any other value maps to null.
				String pcmFile = recorder.getRecordedFilePath();
				String wavFile = recorder.getRecordedFilePath().replace(".pcm",
						".wav");
				DiracHelper.sharedInstance().setDelegate(RecordView.this);
				DiracHelper.sharedInstance().setInUrl(pcmFile);
				DiracHelper.sharedInstance().setOutUrl(wavFile);
				int result = DiracHelper.sharedInstance().setDiracMode(mode);
				return (result == 0) ? "" : null;
			}

			@Override
			protected void onPostExecute(String result) {
				// Only a successful transform shows the save button and starts playback. A failed
				// one leaves the screen Paused, so it can record, play or transform again.
				if (result != null) {
					saveButton.setVisibility(View.VISIBLE);
					play();
				} else {
					setCurrentMode(RecordMode.RecordModePaused);
				}
				SVProgressHUD.dismiss(RecordView.this);
			}
		};
		mProcessTask.execute();
	}

	/**
	 * Left empty. Progress and outcome come from setDiracMode's return inside diracProcess.
	 */
	@Override
	public void diracProcessing(float progress) {

	}

	@Override
	public void diracProcessBegin(boolean b) {

	}

	@Override
	public void diracProcessFinish(boolean success) {

	}

	/**
	 * Main-thread handler that repeats the progress step.
	 */
	private final Handler pHandler = new Handler();
	private Runnable mPlayingProgressRunnable = new Runnable() {
		@Override
		public void run() {
			updateProgress();
		}
	};

	/**
	 * Horizontal scale the bar reached at the last step, used as the start of the next animation
	 * and reset to 0 when the loop stops.
	 */
	private float fromX = 0.0f;

	private void updateProgress() {
		// The loop ends once the mode leaves Playing or the recorder stops, clearing the bar's
		// animation.
		if (currentMode != RecordMode.RecordModePlaying
				|| (mRecorder == null || mRecorder.isPlaying() == false)) {
			fromX = 0.0f;
			progressView.clearAnimation();
			progressView.invalidate();
			return;
		}

		float lastX = fromX;
		float current = mRecorder.getCurrentPosition();
		float duration = mRecorder.getDuration();
		// The scale is the fraction played times the area width divided by the bar width, with
		// 0.0001 added so the division cannot be by zero. For 1500 of 3000 ms, an area of 600 px
		// and a bar of 20 px, the scale is 0.5 * 600 / 20 = 15. The bar then grows fifteenfold
		// from its left edge, since the pivot is at 0.
		float scaleLevel = (current / duration)
				* (progressAreaView.getRight() - progressAreaView.getLeft())
				/ ((progressView.getRight() - progressView.getLeft()) + 0.0001f);

		Log.d("scale****scale", "" + scaleLevel);

		// A zero scale becomes 0.005.
		if (scaleLevel == 0.0f)
			scaleLevel = 0.005f;
		fromX = scaleLevel;

		AnimationSet animationSet = new AnimationSet(true);
		ScaleAnimation scaleAnim = new ScaleAnimation(lastX, fromX, 1.0f,
				1.0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		// Each step animates from the previous scale over 300 ms, and fillAfter keeps the bar at
		// its new width.
		scaleAnim.setDuration(300);
		animationSet.addAnimation(scaleAnim);
		animationSet.setFillAfter(true);

		progressView.startAnimation(animationSet);
		progressView.invalidate();

		int delay = 300;
		// A step still pending from an earlier playback is dropped, so only one loop runs.
		pHandler.removeCallbacks(mPlayingProgressRunnable);
		pHandler.postDelayed(mPlayingProgressRunnable, delay);
	}

	private void play() {
		// Does nothing in Normal or Saving. While Recording, the take is stopped first.
		if ((currentMode == RecordMode.RecordModeNormal || currentMode == RecordMode.RecordModeSaving))
			return;

		if (currentMode == RecordMode.RecordModeRecording) {
			stopRecord(false);
		}

		if (mRecorder == null || mRecorder.getRecordedFilePath() == null) {
			Toast.makeText(this, "请先录音！", Toast.LENGTH_SHORT).show();
			return;
		}

		// Works as a toggle: a running preview is stopped into Paused, otherwise playback starts,
		// enters Playing and starts the progress loop. A start failure asks for a new recording
		// and returns to Normal.
		if (mRecorder.isPlaying()) {
			mRecorder.stopPlaying();
			setCurrentMode(RecordMode.RecordModePaused);
			return;
		} else {
			try {
				mRecorder.play();
				setCurrentMode(RecordMode.RecordModePlaying);
				updateProgress();
			} catch (Exception e) {
				Toast.makeText(this, "播放失败，请重新录音！", Toast.LENGTH_SHORT).show();
				setCurrentMode(RecordMode.RecordModeNormal);
				e.printStackTrace();
			}
		}
	}

	// 保存
	private AsyncTask<String, Void, String> mSaveTask = null;

	private void save() {

		// A second tap while Saving is ignored. The Saving mode set below disables the record
		// button and picture until upload or saveSucceed changes it.
		if (currentMode == RecordMode.RecordModeSaving)
			return;

		if (mRecorder == null || mRecorder.getRecordedFilePath() == null) {
			Toast.makeText(this, "请先录音！", Toast.LENGTH_SHORT).show();
			return;
		}

		if (mRecorder.isPlaying())
			mRecorder.stopPlaying();

		SVProgressHUD.showInView(this, "正在保存录音", true);

		setCurrentMode(RecordMode.RecordModeSaving);

		// MP3 conversion runs off the main thread. onPostExecute then calls upload on the main
		// thread, since upload touches views and starts dialogs.
		mSaveTask = new AsyncTask<String, Void, String>() {

			@Override
			protected String doInBackground(String... params) {
				convertToMp3();
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				upload();
			}
		};
		mSaveTask.execute();

	}

	private void convertToMp3() {
		if ((mRecorder == null)) {

			return;
		}

		// Converts the effected take to MP3 beside it, so "x.pcm" gives the input "x.wav" and the
		// output "x.mp3". The .wav is the file diracProcess wrote.
		String wavFile = mRecorder.getRecordedFilePath().replace(".pcm", ".wav");
		String mp3File = mRecorder.getRecordedFilePath().replace(".pcm", ".mp3");
		NativeDecoder.toMp3(wavFile, mp3File);

		SVProgressHUD.dismiss(this);

	}

	/**
	 * Non-null while an upload is pending. saveSucceed and finished both remove it from
	 * NotificationCenter.
	 */
	private Observer observer;

	private void upload() {

		Bitmap bm;
		// Picture order: an existing picFilePath file, then mCurBitmap, then the image view's
		// drawing cache. In the last two cases the target path becomes the take's .jpg name.
		if (picFilePath != null && new File(picFilePath).exists())
			bm = BitmapFactory.decodeFile(picFilePath);
		else {

			picFilePath = mRecorder.getRecordedFilePath().replace(".pcm",
					".jpg");
			if (picFilePath == null) {
				Toast.makeText(this, "请先录音！", Toast.LENGTH_SHORT).show();
				return;
			}

			if (mCurBitmap == null) {

				imageView.buildDrawingCache();
				mCurBitmap = imageView.getDrawingCache();
				if (mCurBitmap == null) {
					Toast.makeText(this, "未选中照片！", Toast.LENGTH_SHORT).show();
					return;
				}
			}

			bm = mCurBitmap;
		}

		if (bm != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Compresses at JPEG quality 100. At 32768 bytes or more,
			// BitmapProcessHelper.bytesInSize is asked for bytes within that limit, and the path
			// moves to the take's .jpg so the source picture file is not overwritten.
			bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] picdata = baos.toByteArray();

			if (picdata.length >= 32 * 1024) {

				picFilePath = mRecorder.getRecordedFilePath().replace(".pcm",
						".jpg");
				if ((picdata = BitmapProcessHelper.bytesInSize(bm, 32 * 1024)) == null)
					bm = null;

			}

			FileOutputStream fileOutputStream = null;
			try {
				// A write failure shows a toast and ends the save.
				fileOutputStream = new FileOutputStream(new File(
						picFilePath));
				fileOutputStream.write(picdata);
				fileOutputStream.flush();
				fileOutputStream.close();
			} catch (Exception e) {
				try {
					if (fileOutputStream != null)
						fileOutputStream.close();
				} catch (Exception e1) {
				}
				Toast.makeText(this, "压缩图片失败！", Toast.LENGTH_SHORT).show();
				// Back to Paused, as after a failed upload, so the screen is not left Saving.
				setCurrentMode(RecordMode.RecordModePaused);
				return;
			}

			// Registered before the upload starts, so the "kUploadSuccess" notification posted
			// when it ends reaches saveSucceed.
			NotificationCenter.defaultCenter().addObserver("kUploadSuccess",
					observer = new Observer() {
						@Override
						public void update(Observable observable, Object data) {
							saveSucceed((Map) data);
						}
					});

			SVProgressHUD.showInView(this, "正在上传", true);

			// Uploads the .mp3, the written picture, the description and the feed ID. An empty or
			// null description is replaced by a default caption.
			UploadManager.sharedManager().uploadSoundFile(
					mRecorder.getRecordedFilePath().replace(".pcm", ".mp3"),
					picFilePath,
					(descString == null || descString.length() == 0) ? "我的语音表情"
							: descString, feed.feedID);
		} else
			Toast.makeText(this, "请先选择一张照片！", Toast.LENGTH_SHORT).show();

	}

	/**
	 * A null map is treated as success and a non-null map as failure. The observer is removed
	 * first, so a later notification does not reach a finished upload.
	 */
	public void saveSucceed(Map dic) {

		NotificationCenter.defaultCenter().removeObserver("kUploadSuccess",
				observer);

		observer = null;

		SVProgressHUD.dismiss(this);

		if (dic != null) {
			// On failure the screen goes back to Paused, so it can save again. A "msg" is shown
			// and logged as an analytics event. An added "error" key opens an alert whose OK
			// clears accounts, logs out, releases the recorder and closes with RESULT_OK.
			setCurrentMode(RecordMode.RecordModePaused);
			if (dic.containsKey("msg")) {

				HashMap<String, String> hash = new HashMap<String, String>();
				hash.put("item", "上传失败");
				hash.put("info", (String) dic.get("msg"));
				MobclickAgent.onEvent(this, "click_btn", hash);

				if (dic.containsKey("error")) {
					if (alertDialog != null)
						alertDialog.dismiss();
					alertDialog = new AlertDialog.Builder(this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(
									getResources().getString(
											R.string.alert_warning))
							.setMessage((String) dic.get("msg"))
							.setPositiveButton(
									getResources().getString(
											R.string.online_download_ok),
									new Dialog.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											AccountManager.sharedManager().clearAccounts();
											UserAccount.currentAccount().logout();
											if (mRecorder != null)
												mRecorder.release();
											DiracHelper.sharedInstance().setDelegate(null);
											setResult(Activity.RESULT_OK);
											finish();
										}
									})
							.show();
				} else {
					String msg = (String) dic.get("msg");
					SVProgressHUD.showInViewWithoutIndicator(this, msg, 1.30f);
				}

			} else {

				HashMap<String, String> hash = new HashMap<String, String>();
				hash.put("item", "上传失败");
				hash.put("info", "未知错误");
				MobclickAgent.onEvent(this, "click_btn", hash);

				SVProgressHUD.showInViewWithoutIndicator(this, "未知错误", 1.30f);
			}
		} else {

			// On success the screen resets to Normal. The recorded files are deleted right after
			// the alert is shown, and the recorder itself is released when its OK button is
			// pressed.
			setCurrentMode(RecordMode.RecordModeNormal);

			HashMap<String, String> hash = new HashMap<String, String>();
			hash.put("item", "上传成功");
			MobclickAgent.onEvent(this, "click_btn", hash);

			if (alertDialog != null)
				alertDialog.dismiss();
			alertDialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("通知")
					.setMessage("上传成功！")
					.setPositiveButton(
							getResources().getString(R.string.online_download_ok),
							new Dialog.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (mRecorder != null)
										mRecorder.release();
									DiracHelper.sharedInstance().setDelegate(null);
									setResult(Activity.RESULT_OK);
									finish();
								}
							})
					.show();

			if (mRecorder != null)
				mRecorder.deleteRecordedFile();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press, without repeats, tears the screen down through finished.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finished();
		}
		return false;
	}

	/**
	 * Tear-down order: the observer goes first, then the HUD and both tasks are cancelled, and
	 * only then is the recorder stopped, released and cleared. A cancelled AsyncTask does not run
	 * onPostExecute, so no upload or playback starts after this. A running effect task keeps its
	 * own recorder reference, taken in diracProcess. The result is RESULT_CANCELED.
	 */
	private void finished() {

		if (observer != null) {
			NotificationCenter.defaultCenter().removeObserver("kUploadSuccess",
					observer);
		}

		observer = null;
		System.gc();

		SVProgressHUD.dismiss(this);

		if (mSaveTask != null)
			mSaveTask.cancel(true);

		if (mProcessTask != null)
			mProcessTask.cancel(true);

		if (mRecorder != null) {
			mRecorder.stopPlaying();
			mRecorder.release();
			mRecorder = null;
		}

		DiracHelper.sharedInstance().setDelegate(null);
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * An inner class, so its buttons can reach the activity's selectedUnLockTag, unLock and
	 * switchTab.
	 */
	public class UnlockDialog {
		
		public Dialog showDialog(Context context) {
			LayoutInflater factory = LayoutInflater.from(context);
			View popupView = factory.inflate(R.layout.alert_sticker_unlock, null);
			
			// 提示信息
			TextView hint = (TextView) popupView.findViewById(R.id.hint);
			// 解锁按钮
			Button unlockBtn = (Button) popupView.findViewById(R.id.btn_unlock);
			// 赚乐币
			Button getMoneyBtn = (Button) popupView.findViewById(R.id.btn_get_money);
			// 取消按钮
			Button cancelBtn = (Button) popupView.findViewById(R.id.btn_cancel);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			
			builder.setView(popupView);
			final Dialog dialog = builder.create();
			dialog.setTitle(R.string.sticker_unlock);
			
			builder.setCancelable(true);
			
			// Reads the coin balance from the "gold" value in MONEY_INFO, defaulting to 0, and
			// formats it into the hint.
			int moneyNum = RecordView.this.getSharedPreferences("MONEY_INFO", 0).getInt("gold", 0);
			String sHint = String.format(context.getResources().getString(R.string.sticker_hint), moneyNum);
			hint.setText(sHint);
			
			unlockBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferences moneyShared = RecordView.this.getSharedPreferences("MONEY_INFO", 0);
					int moneyNum = moneyShared.getInt("gold", 0);
					// Unlocking costs 200 coins. With 350 the balance becomes 150, the mode is
					// unlocked and switchTab applies it at once. With fewer coins a prompt offers
					// the offers wall. The dialog closes either way.
					if (moneyNum >= 200) {
						moneyShared.edit().putInt("gold", moneyNum - 200).commit();
						RecordView.this.unLock(selectedUnLockTag);
						Toast.makeText(RecordView.this, "解锁成功~", Toast.LENGTH_SHORT).show();
						RecordView.this.switchTab(selectedUnLockTag);
					} else {
						DialogInterface.OnClickListener confirmEvent = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								OffersManager.getInstance(RecordView.this).showOffersWall();
							}
						};
						
						new AlertDialog.Builder(RecordView.this)
								.setMessage(R.string.sticker_hint2)
								.setPositiveButton(R.string.to_get, confirmEvent)
								.setNegativeButton(R.string.app_cancel, null).show();
						
					}
					dialog.dismiss();
				}
			});
			
			getMoneyBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the offers wall and closes the dialog.
					OffersManager.getInstance(RecordView.this).showOffersWall();
					dialog.dismiss();
				}
			});
			
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			return dialog;
		}
	}
}
