/*
 * Carries out download requests that arrive as an ActionData in a start intent, handling them one
 * at a time on a background HandlerThread and ending each with a result broadcast. onStartCommand
 * queues each request with its start id, ServiceHandler runs doAction and then stopSelf for that
 * id, and doAction branches on the action code. Code 1 fetches a whole sound catalog and records
 * it in a downloaded-catalogs JSON file. Codes 3 and 4 fetch an index JSON and replace the local
 * copy only when its modify date changed, and code 5 fetches, encrypts and decorates a single
 * sound. Static helpers copy, read and write files, and getOnlineImageData serves images from a
 * local cache under online/.
 */
package com.norromex.showsound.download;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.norromex.download.ActionData;
import com.norromex.showsound.AppDelegate;
import com.norromex.showsound.R;
import com.norromex.showsound.Util;
import com.norromex.showsound.dal.DalSoundsStorage;
import com.norromex.showsound.dal.Sound;
import com.norromex.showsound.dal.SoundsCategory;
import com.norromex.showsound.mysound.model.Const;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DownloadService extends Service {
	/**
	 * Set true in onCreate and false in onDestroy; being static, it reflects whether an instance
	 * of this service is currently alive in the process.
	 */
	public static boolean serviceState = false;
	/**
	 * Intent action of every broadcast doAction sends, both the per-sound progress broadcasts
	 * (action extra 7) and the final result broadcast.
	 */
	public static final String BROADCAST_DOWNLOAD_FINISH_ACTION = "com.norromex.show.download-finished";
		
	private NotificationManager mNM;
	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
	SharedPreferences mPreferences;

	/**
	 * Runs on the worker looper, so the blocking network and file work in doAction never runs on
	 * the main thread.
	 */
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			doAction((ActionData) msg.obj);
			// Stopping with this request's own start id only stops the service if no later start
			// request has arrived, so queued work still runs.
			stopSelf(msg.arg1);
		}
	}

	@Override
	public void onCreate() {
		serviceState = true;
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		// One worker thread means requests are processed strictly in arrival order, never in
		// parallel, so shared temp files are not written concurrently.
		HandlerThread thread = new HandlerThread("ServiceStartArguments", 1);
		thread.start();

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
		
		mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("SERVICE-ONCOMMAND", "onStartCommand");
		int ret = Service.START_NOT_STICKY;

		ActionData actionData = null;
		Bundle bundle = intent != null ? intent.getExtras() : null;
		if (bundle != null) {
			actionData = bundle.getParcelable("action");
		}
		if (actionData != null) {
			Message msg = mServiceHandler.obtainMessage();
			// The start id travels in arg1 so the handler can stop the service for exactly this
			// request once it finishes.
			msg.arg1 = startId;
			msg.obj = actionData;
			mServiceHandler.sendMessage(msg);
			ret = Service.START_STICKY;
		} else {
			stopSelf(startId);
		}

		return ret;
	}

	@Override
	public void onDestroy() {
		Log.d("SERVICE-DESTROY", "DESTORY");
		serviceState = false;
		// Quitting the looper ends the worker thread; messages still waiting in its queue are not
		// processed.
		mServiceLooper.quit();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Posts nothing itself; the stored ticker becomes the "msg" extra of doAction's final
	 * broadcast, while other action codes keep whatever message their ActionData already held.
	 */
	void showNotification(String ticker, String title, ActionData action) {
		// only catalog downloads keep the last message for the final broadcast
		if (action.mAction == 1) {
			action.mLastMessage = ticker;
		}
	}

	/**
	 * Overwrites dst in 1 KB chunks and returns false on any IOException; because the finally
	 * block can return, a failure while closing turns an otherwise complete copy into false.
	 */
	public static boolean copyFile(File src, File dst) {
		BufferedInputStream inBuff = null;
		BufferedOutputStream outBuff = null;
		try {
			// 新建文件输入流并对它进行缓冲
			inBuff = new BufferedInputStream(new FileInputStream(src));

			// 新建文件输出流并对它进行缓冲
			outBuff = new BufferedOutputStream(new FileOutputStream(dst, false));

			// 缓冲数组
			byte[] b = new byte[1024];
			int len;
			while ((len = inBuff.read(b)) != -1) {
				outBuff.write(b, 0, len);
			}

			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				// 关闭流
				if (inBuff != null)
					inBuff.close();
				if (outBuff != null)
					outBuff.close();
			} catch (IOException e) {
				return false;
			}
		}
	}	

	/**
	 * Tries up to four times (retry 0 to 3), counting each failure in both the local counter and
	 * action.mRetry, and returns true only once a branch finishes writing.
	 */
	public boolean download(String currentURLString,
			String currentFileString, ActionData action) {
		boolean downloadSucc = false;
		
		//get available bytes
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Free space on external storage is measured once, before any attempt, and reused for
		// every retry.
		long availableBytes = availableBlocks * blockSize;
		
		Log.d("CURRENT URL", currentURLString);
		Log.d("CURRENT FILE", currentFileString);
		Log.d("SPACE", availableBytes+"");
		
		
		// Keeps everything up to and including the last slash, e.g. "/a/b/c.mp3" gives "/a/b/", so
		// the target's parent directory exists before writing.
		String tmpFileDir = currentFileString.substring(0, currentFileString.lastIndexOf('/') + 1);
		new File(tmpFileDir).mkdirs();
		
		// retry only after failed attempts
		int retry = 0;
		while (retry <= 3
				&& !downloadSucc) {
			try {
				URL url = new URL(currentURLString);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();

				conn.setRequestMethod("GET");
				conn.addRequestProperty("User-Agent", System.getProperties()
						.getProperty("http.agent")
						+ "/CHENSI");

				conn.connect();
				// getContentLength returns -1 when the server sends no length, which passes the
				// space check below.
				long fileSize = conn.getContentLength();
				Log.d("FILESIZE", fileSize+"");
				
				// Equal sizes also count as too little room, e.g. 1000 bytes free and a 1000-byte
				// file aborts.
				if (availableBytes <= fileSize) {
					// not enough space: give up without retrying
					showNotification(getResources().getString(R.string.notification_no_memory), getResources().getString(R.string.app_name), action);
					conn.disconnect();
					downloadSucc = false;
					break;
				}

				// Index downloads are written straight to the target path with no staging.
				if (action.mAction == 3
						|| action.mAction == 4) {
					FileOutputStream outFileStream = new FileOutputStream(
							new File(currentFileString));
					InputStream inStream = conn.getInputStream();
					byte[] buffer = new byte[10240];

					int rc;
					while ((rc = inStream.read(buffer)) > 0) {
						outFileStream.write(buffer, 0, rc);
					}
					outFileStream.close();
					downloadSucc = true;
				} else if (action.mAction == 1) {
					// 编码文件的地方
					String currentDownloadTmpString = currentFileString;
					// Only mp3 URLs are staged in a shared temp file and encrypted into place; jpg
					// and gif URLs are written directly to their target.
					if (currentURLString.endsWith("mp3")) {
						currentDownloadTmpString = Const.mAppPath
								+ "soundtmp/downloadtmp";
						String tmpFileString = currentDownloadTmpString
								.substring(
										0,
										currentDownloadTmpString
												.lastIndexOf('/') + 1);
						new File(tmpFileString).mkdirs();
					}

					FileOutputStream outFileStream = new FileOutputStream(
							new File(currentDownloadTmpString));
					InputStream inStream = conn.getInputStream();
					byte[] buffer = new byte[10240];

					int rc;
					while ((rc = inStream.read(buffer)) > 0) {
						outFileStream.write(buffer, 0, rc);
					}
					outFileStream.close();
					// The paths differ only in the mp3 case, so only staged audio is encrypted
					// with the app key and its temp file removed.
					if (!currentFileString.equals(currentDownloadTmpString)) {					
						Util.encrypt(AppDelegate.mNativeDecoder, currentDownloadTmpString,
								currentFileString, AppDelegate.mEncKey);
						File downloadTmpFile = new File(currentDownloadTmpString);
						if (downloadTmpFile.exists())
							downloadTmpFile.delete();
					}
					downloadSucc = true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				downloadSucc = false;
				action.mRetry++;
				retry++;
			}
		}
		return downloadSucc;
	}

	/**
	 * Reads the whole file with the platform default charset; a missing file throws, which callers
	 * use to mean no earlier data.
	 */
	public static String readFileAsString(String filePath) throws IOException {
	    BufferedReader reader = new BufferedReader(
	        new FileReader(filePath));
	    StringBuilder stringBuilder = new StringBuilder();

	    char [] buffer = new char[1024];
	    int readCount;
	    while((readCount = reader.read(buffer)) >= 0) {
	        stringBuilder.append(buffer, 0, readCount);
	    }
	    reader.close();
	    return stringBuilder.toString();
	}
	/**
	 * Content is encoded with the platform default charset and the file is truncated, not appended
	 * to.
	 */
	public static void writeFileAsString(String filePath, String content) throws IOException {
	    
	    // Missing parent directories are created first. Write errors are logged and thrown to the
	    // caller.
	    String tmpFileDir = filePath.substring(0, filePath.lastIndexOf('/') + 1);
		File tmpRootDir = new File(tmpFileDir);
		tmpRootDir.mkdirs();
		
		BufferedInputStream inBuff = null;
		BufferedOutputStream outBuff = null;
		try {
			// 新建文件输入流并对它进行缓冲
			inBuff = new BufferedInputStream(new ByteArrayInputStream(content.getBytes()));

			// 新建文件输出流并对它进行缓冲
			outBuff = new BufferedOutputStream(new FileOutputStream(filePath, false));

			// 缓冲数组
			byte[] b = new byte[1024];
			int len;
			while ((len = inBuff.read(b)) != -1) {
				outBuff.write(b, 0, len);
			}

		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				// 关闭流
				if (inBuff != null)
					inBuff.close();
				if (outBuff != null)
					outBuff.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}

	}
		

	//避免下载gif和jpg时候每次都下载文件
	public void doAction(ActionData action) {
		// Whatever happens inside, the final broadcast below is always sent; result is 0 only when
		// the chosen branch set succ.
		boolean succ = false;
		// Staging path for action 3, also deleted after the switch for every action that completes
		// without an exception.
		String tmpFileName = Const.mAppPath + "tmp/cur";
		try {
			Log.d("DownloadAction", "=============begin=============("
					+ action.mAction + ")");	
			switch (action.mAction) {
				// Sounds already downloaded are skipped; for the rest the jpg, then the mp3, then
				// the gif when isgif is set are fetched, and the first failure throws, abandoning
				// later sounds and the JSON update.
				case 1: {
					// download a whole catalog
					DalSoundsStorage storage = DalSoundsStorage.getInstance();
					SoundsCategory cat = storage.getCategoryByName(action.mItemName);
					
					// check directory
					String tmpFileString = Const.mAppPath + "pkgs";
					new File(tmpFileString).mkdirs();//创建目录
					
					if (cat.sounds != null) {
						int i = 0;
						for (Sound sound : cat.sounds) {
							// Sent before each sound, so i counts sounds already handled, e.g. the
							// third of ten reports "2/10"; result is always -1 here because succ
							// is still false inside the loop.
							Intent actionProgress = new Intent(DownloadService.BROADCAST_DOWNLOAD_FINISH_ACTION);
							
							actionProgress .putExtra("action", 7);
							actionProgress.putExtra("msg", "下载中" + i + "/" + cat.sounds.size());
							actionProgress.putExtra("result", succ?0:-1);
							actionProgress.putExtra("retry", 0);
							actionProgress.putExtra("engName", cat.engName);
							actionProgress.putExtra("chName", cat.chName);
							sendBroadcast(actionProgress);
							
							if (!sound.isHaveDownloaded())
							{
								if (download(action.mDownloadUrl + sound.prefixString + ".jpg", sound.getThumbFilePath(), action))
								{
									if (download(action.mDownloadUrl + sound.prefixString + ".mp3", sound.getSoundFilePath(), action))
									{
										// String.replace swaps every "mp3", not just the
										// extension, e.g. "/mp3s/a.mp3" becomes "/gs/a.g".
										if (!sound.isgif || download(action.mDownloadUrl + sound.prefixString + ".gif", sound.getSoundFilePath().replace("mp3", "g"), action))	
										{
											//下载成功
										}
										else {
											throw new Exception("Download gif failed!");
										}
									}
									else {
										throw new Exception("Download mp3 failed!");
									}
								}
								else {
									throw new Exception("Download jpg failed!");
								}
							}
							i++;
						}//for
					}
										
					//写入数据文件
					String jsonFileName = Const.mDownloadedsoundsPath;
					// A missing or unparsable file leaves this null, and the catalog list then
					// starts from an empty array.
					JSONArray jDownloaded = null;
					try {
						String ss = readFileAsString(jsonFileName);
						jDownloaded = (JSONArray) new JSONTokener( ss ).nextValue();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (jDownloaded == null) {
						jDownloaded = new JSONArray();
					}
					
					// A catalog already listed under the same typePath is left as it is; its entry
					// is not refreshed.
					boolean isExist = false;
					for (int i = 0; i < jDownloaded.length(); i++) {
						JSONObject jCat = jDownloaded.getJSONObject(i);
						if(jCat.getString("typePath").compareTo(action.mItemName) == 0) {
							isExist = true;
							break;
						}
					}
					
					if (!isExist) {
						JSONObject jCat = new JSONObject();
						jCat.put("typePath", action.mItemName);
						jCat.put("typeName", action.mItemNameZhCN);
						
						jCat.put("typeArray", cat.getSoundsJSONArray());
						jCat.put("isLocked", cat.isLocked?"1":"0");
						jDownloaded.put(jCat);
					}
					
					writeFileAsString(jsonFileName, jDownloaded.toString());
					
					showNotification(getResources().getString(R.string.notification_catalog_downloaded), getResources().getString(R.string.app_name), action);
					
					//统计
					String incURL = "http://stats.soundapp.example/sounds/online/manage/inc.php?cate=" + cat.engName;
					AsyncHttpClient client = Util.CreateAsyncHttpClient();
					client.get(incURL, null);
					
					succ = true;
					break;
				}
				// Downloads the online resource index to the temp file and replaces the local copy
				// only when the modify dates differ and the new file has a "data" array; otherwise
				// succ stays false and result is -1.
				case 3: {
					if (download(action.mDownloadUrl, tmpFileName, action)) {
						// 下载文件
						String currentDownloadTmpString = Const.mOnlineResourcePathString;
						String tmpFileString = currentDownloadTmpString.substring(0,
								currentDownloadTmpString.lastIndexOf('/') + 1);
						new File(tmpFileString).mkdirs();
						
						String lastModifyDate = "";
						try {
							// A missing or unreadable local file keeps the initial date, which
							// never matches a real date, so the first valid download is always
							// copied in.
							String lastModfyDateString = readFileAsString(Const.mOnlineResourcePathString);
							JSONObject json = (JSONObject) new JSONTokener(lastModfyDateString).nextValue();
							lastModifyDate = json.getString("modifyDate");
						} catch (Exception e) {
							//error
						}
				
						
						String currentModifyDate = "";
						JSONArray dataArray = null;
						try {
							String s = readFileAsString(tmpFileName);
							// If "modifyDate" is absent the exception fires before "data" is read,
							// so dataArray stays null and nothing is copied.
							JSONObject json = (JSONObject) new JSONTokener(s).nextValue();
							currentModifyDate = json.getString("modifyDate");
							dataArray = json.getJSONArray("data");
						} catch (Exception e) {
						}
						
						if (lastModifyDate.compareTo(currentModifyDate) != 0 && dataArray != null) {
							// A failed copy reports failure.
							succ = copyFile(new File(tmpFileName), new File(currentDownloadTmpString));
						}
						(new File(tmpFileName)).delete();
						
					} else {
						throw new Exception("Download failed!");
					}
					break;
				}
				// Same date comparison for the hot sounds index, using the "ModifyDate" key and
				// its own temp file, with no check on the data content.
				case 4: {
					String tmpDateFileString = Const.mAppPath + "tmp/index.json";
					if (download(action.mDownloadUrl, tmpDateFileString, action)) {
						// 下载文件
						String currentDownloadTmpString = Const.mHotsoundsPath;
						String tmpFileString = currentDownloadTmpString.substring(0,
								currentDownloadTmpString.lastIndexOf('/') + 1);
						new File(tmpFileString).mkdirs();
						
						String lastModifyDate = "";
						try {
							String lastModfyDateString = readFileAsString(Const.mHotsoundsPath);
							JSONObject json = (JSONObject) new JSONTokener(lastModfyDateString).nextValue();
							lastModifyDate = json.getString("ModifyDate");
						} catch (Exception e) {
							//error
						}
						
						String currentModifyDate = "";
						try {
							String s = readFileAsString(tmpDateFileString);
							JSONObject json = (JSONObject) new JSONTokener(s).nextValue();
							currentModifyDate = json.getString("ModifyDate");
						} catch (Exception e) {
							//error
						}
						
						if (lastModifyDate.compareTo(currentModifyDate) != 0) {
							succ = copyFile(new File(tmpDateFileString), new File(currentDownloadTmpString));
						}
						(new File(tmpDateFileString)).delete();
					} else {
						throw new Exception("Download failed!");
					}//download tmpDateFileString
					break;
				}
				// Fetches one sound with up to three attempts and a 2-second read timeout,
				// encrypts it into mFilePath, then fetches the thumbnail and the optional gif only
				// if they are not already on disk.
				case 5: {
					int retry = 0;
					String tmpFileString = Const.mAppPath + "soundtmp/downloadtmp";
					String tmpFileDir = tmpFileString.substring(0, tmpFileString.lastIndexOf('/') + 1);
					new File(tmpFileDir).mkdirs();
					
					//下载到tmp
					while (retry <= 2 && !succ) {					
						try {
							URL url = new URL(action.mDownloadUrl);
							HttpURLConnection conn = (HttpURLConnection) url.openConnection();
							conn.setRequestMethod("GET");
							conn.setReadTimeout(2000);
							conn.connect();
								
							InputStream inputStream = conn.getInputStream();
							FileOutputStream outputStream = new FileOutputStream(tmpFileString);
							byte[] buffer = new byte[1024];
							int len;
							
							while ((len = inputStream.read(buffer)) != -1) {
								outputStream.write(buffer, 0, len);
							}
							outputStream.close();
							inputStream.close();
							succ = true;
						} catch (Exception e) {
							e.printStackTrace();
							retry++;
							// On the third failure the error is rethrown, which skips encryption
							// and lands in the outer catch.
							if (retry > 2) {
								throw new Exception(e);
							}
						}//catch
					}//while
					
					//加密
					String currentDownloadFileString = action.mFilePath;
					String downloadFileStringDir = currentDownloadFileString.substring(0,
							currentDownloadFileString.lastIndexOf('/') + 1);
					new File(downloadFileStringDir).mkdirs();
					
					Util.encrypt(AppDelegate.mNativeDecoder, tmpFileString, currentDownloadFileString, AppDelegate.mEncKey);
					File downloadTmpFile = new File(tmpFileString);
					if (downloadTmpFile.exists())
						downloadTmpFile.delete();
					
					// Overwrites rather than adds, recording failed attempts, e.g. success on the
					// second try stores 1.
					action.mRetry = retry;
	
					
					//下载jpg
					String thumbFileString = action.mFilePath.replace("mp3", "jpg");
					File thumbFile = new File(thumbFileString);
					if (!thumbFile.exists()) {
						try {
							URL url = new URL(action.mPicUrl);
							
							HttpURLConnection conn = (HttpURLConnection) url.openConnection();
							conn.setRequestMethod("GET");
							conn.connect();
							
							InputStream inputStream = conn.getInputStream();
							FileOutputStream outputStream = new FileOutputStream(thumbFileString);
							byte[] buffer = new byte[1024];
							int len;
							
							while ((len = inputStream.read(buffer)) != -1) {
								outputStream.write(buffer, 0, len);
							}//while
							outputStream.close();
							inputStream.close();
						} catch (Exception e) {
							e.printStackTrace();
							throw new Exception(e);
						}
					}
					
					//下载gif
					String gifFileString = action.mFilePath.replace("mp3", "g");
					File gifFile = new File(gifFileString);
					// A null gif URL means the sound has no animation, so this step is skipped.
					if (action.mGifUrl != null && !gifFile.exists()) {
						try {
							URL url = new URL(action.mGifUrl);
							
							HttpURLConnection conn = (HttpURLConnection) url.openConnection();
							conn.setRequestMethod("GET");
							conn.connect();
							
							InputStream inputStream = conn.getInputStream();
							FileOutputStream outputStream = new FileOutputStream(gifFileString);
							byte[] buffer = new byte[1024];
							int len;
							
							while ((len = inputStream.read(buffer)) != -1) {
								outputStream.write(buffer, 0, len);
							}//while
							outputStream.close();
							inputStream.close();
						} catch (Exception e) {
							e.printStackTrace();
							throw new Exception(e);
						}
					}
					
					break;
				}//case
				default:
					break;
			}// switch

			(new File(tmpFileName)).delete();

			Log.d("DownloadAction", "=============done=============("
					+ action.mAction + ")");

		} catch (Exception ex) {
			// Only action 1 records this error text; other codes broadcast their existing message.
			showNotification(getResources().getString(R.string.notification_error), getResources().getString(R.string.app_name), action);
		}

		// Name extras are added only when present, so receivers may find engName or chName
		// missing.
		Intent actionDone = new Intent(BROADCAST_DOWNLOAD_FINISH_ACTION);
		
		actionDone.putExtra("action", action.mAction);
		actionDone.putExtra("msg", action.mLastMessage);
		actionDone.putExtra("result", succ?0:-1);
		actionDone.putExtra("retry", action.mRetry);
		actionDone.putExtra("downloadUrl", action.mDownloadUrl);
		if (action.mItemName != null) {
			actionDone.putExtra("engName", action.mItemName);
		}
		if (action.mItemNameZhCN != null) {
			actionDone.putExtra("chName", action.mItemNameZhCN);
		}
		
		sendBroadcast(actionDone);
	}
	
	/**
	 * Reads the stream to its end with the default charset and closes it through the reader.
	 */
	public static String inputStream2String(InputStream is)
			throws IOException {  
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		StringBuilder buffer = new StringBuilder();
		char[] chars = new char[1024];
		int readCount;
		while ((readCount = in.read(chars)) >= 0) {
			buffer.append(chars, 0, readCount);
		}
		in.close();
		return buffer.toString();
	}
	
	/**
	 * Builds the cache path from the URL after its first 37 characters (a shorter URL makes
	 * substring throw before any check) and returns null when that path resolves outside the
	 * online folder. A cached file is read back; otherwise the image is downloaded with a 3-second
	 * connect timeout, cached and returned. Any read or download failure yields null.
	 */
	public static byte[] getOnlineImageData(String urlString) {
		byte[] data = null;
		String currentFileString = Const.mAppPath + "online/" + urlString.substring(37);
		File f = new File(currentFileString);
		try {
			if (!isInsideFolder(new File(Const.mAppPath + "online/"), f)) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		if (f.exists()) {
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			try {
				InputStream inStream = new FileInputStream(currentFileString);
				byte[] buffer = new byte[2048];
		        int len = 0;
		        while ((len = inStream.read(buffer, 0, buffer.length)) > 0) {
		        	outStream.write(buffer, 0, len);
		        }
		        inStream.close();
		        data = outStream.toByteArray();
		    } catch (Exception e) {
		    	//error
		    }
		} else {
			//download
			try {
				URL url = new URL(urlString);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(3000);
				conn.addRequestProperty("User-Agent",
						System.getProperties().getProperty("http.agent") + "/CHENSI");

				InputStream inStream = conn.getInputStream();
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		        byte[] buffer = new byte[1024];
		        int len = 0;
		        while ((len = inStream.read(buffer)) != -1) {
		        	outStream.write(buffer, 0, len);
		        }
		        inStream.close();
		        conn.disconnect();
		        data = outStream.toByteArray();
				
				//save data to local file
				String tmpFileDir = currentFileString.substring(0, currentFileString.lastIndexOf('/') + 1);
				new File(tmpFileDir).mkdirs();
		        File file = new File(currentFileString);
		        FileOutputStream fos = new FileOutputStream(file);
		        BufferedOutputStream bos = new BufferedOutputStream(fos);
		        bos.write(data);
		        bos.close();
			} catch (Exception e) {
				data = null;
			}
		}
		return data;
	
	}

	/**
	 * Canonical paths resolve ".." and symbolic links, and the trailing separator stops sibling
	 * prefixes from matching, e.g. base "/x/online" rejects "/x/online2/a"; the base folder itself
	 * also fails the test.
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}
}
