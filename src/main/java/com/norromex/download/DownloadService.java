/*
 * Runs a background Android service that takes ActionData requests from start intents and carries
 * them out one at a time on a single worker thread, fetching sound packages, catalog index files,
 * single sounds and thumbnails into the app's storage. onStartCommand posts each request as a
 * Message to ServiceHandler, whose handleMessage calls doAction and then stopSelf with that
 * request's start id. doAction dispatches on mAction, fetches files through download or its own
 * connections, rewrites local JSON indexes with readFileAsString and writeFileAsString, and ends
 * by broadcasting BROADCAST_DOWNLOAD_FINISH_ACTION with the outcome. The static helpers copy
 * files, read streams, and serve online images from a local cache or the network.
 */
package com.norromex.download;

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

/**
 * Lifecycle: onCreate starts the worker thread, each onStartCommand queues one request, and
 * onDestroy stops the thread; all request work happens off the main thread inside ServiceHandler.
 */
public class DownloadService extends Service {

    /**
     * Looper of the worker HandlerThread; onDestroy quits it, which ends that thread.
     */
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    public final static String BROADCAST_DOWNLOAD_FINISH_ACTION = "com.norromex.show.download-finished";
    private NotificationManager mNM;
    /**
     * Set true in onCreate and false in onDestroy; being public static, it can be read without a
     * service instance.
     */
    public static boolean serviceState = false;
    SharedPreferences mPreferences;

    @Override
    public void onCreate() {
        serviceState = true;
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // One HandlerThread serializes every request, so a request is fully handled before the
        // next queued message is taken; shared temp files used by doAction and download rely on
        // this.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", 1);
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("SERVICE-ONCOMMAND", "onStartCommand");
        ActionData actionData = null;
        // A sticky restart delivers a null intent
        Bundle bundle = intent != null ? intent.getExtras() : null;
        if (bundle != null)
            actionData = bundle.getParcelable("action");
        // arg1 carries the start id so the handler can call stopSelf for exactly this request
        // after the work; a start without an "action" parcelable is stopped at once with its own
        // id.
        if (actionData != null) {
            Message msg = mServiceHandler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = actionData;
            mServiceHandler.sendMessage(msg);
        } else {
            stopSelf(startId);
        }
        // START_STICKY lets the system restart the service after it is killed; such a restart
        // arrives with a null intent, which ends in the stopSelf branch above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d("SERVICE-DESTROY", "DESTORY");
        serviceState = false;
        // Quitting the looper ends the worker thread; messages still queued are not handled.
        mServiceLooper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Only records the message on the action, and only when mAction is 1; doAction later sends it
     * as "msg" in the finish broadcast. Other action codes keep whatever mLastMessage they already
     * had.
     */
    void showNotification(String msg, String title, ActionData action) {
        if (action.mAction == 1) {
            action.mLastMessage = msg;
        }
    }

    /**
     * Copies in 1 KB chunks and truncates the target first; returns true only when the whole copy
     * finished and both streams closed without error. An IOException while copying is swallowed
     * and yields false.
     */
    public static boolean copyFile(File fromFile, File toFile) {
        boolean bSuc = false;
        BufferedInputStream from = null;
        BufferedOutputStream to = null;
        try {
            from = new BufferedInputStream(new FileInputStream(fromFile));
            to = new BufferedOutputStream(new FileOutputStream(toFile, false));
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = from.read(buf)) != -1) {
                to.write(buf, 0, bytesRead);
            }
            bSuc = true;
        } catch (IOException ioe) {
        } finally {
            try {
                if (from != null)
                    from.close();
                if (to != null)
                    to.close();
            } catch (IOException e) {
                bSuc = false;
            }
        }
        return bSuc;
    }

    /**
     * Fetches downloadUrl into saveName, trying up to four times (retry 0 to 3); each failed
     * attempt also increments action.mRetry, which the finish broadcast reports. When free space
     * is too small it returns false at once without retrying.
     */
    public boolean download(String downloadUrl, String saveName, ActionData action) {
        StatFs stat_fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Free bytes are blocks times block size, cast to long before multiplying so that
        // 2,000,000 blocks of 4096 bytes give 8,192,000,000 instead of an int overflow.
        long avail_sd_space = (long) stat_fs.getAvailableBlocks() * (long) stat_fs.getBlockSize();

        Log.d("CURRENT URL", downloadUrl);
        Log.d("CURRENT FILE", saveName);
        Log.d("SPACE", avail_sd_space + "");

        // Keeps the directory part including its trailing slash, so "/a/b/c.mp3" gives "/a/b/",
        // which is then created; a name without a slash gives an empty string.
        String tmpFilePath = saveName.substring(0, saveName.lastIndexOf('/') + 1);
        File tmpFileDir = new File(tmpFilePath);
        tmpFileDir.mkdirs();
        boolean succ = false;
        int retry = 0;
        // retry only grows in the catch block, so the loop ends on success, on the space check
        // returning false, or after the fourth exception.
        while (retry <= 3 && !succ) {
            try {
                URL u = new URL(downloadUrl);
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setRequestMethod("GET");

                String user_agent = System.getProperties().getProperty("http.agent");
                c.addRequestProperty("User-Agent", user_agent + "/SAMPLEAGENT");
                c.connect();
                long fileSize = c.getContentLength();
                Log.d("FILESIZE", fileSize + "");

                // getContentLength returns -1 when the server sends no length; that case throws
                // and counts as a failed attempt, while a size at or above the free space returns
                // false without retrying.
                if (avail_sd_space > fileSize) {
                    if (fileSize < 0) {
                        throw new Exception("fileSize < 0 will cause download fialed!!!");
                    }
                } else {
                    showNotification(getResources().getString(R.string.notification_no_memory),
                            getResources().getString(R.string.app_name), action);
                    c.disconnect();
                    return false;
                }
                // Only action codes 1, 3 and 4 write the body in this method; 3 and 4 stream it
                // straight to saveName in 10 KB chunks.
                if (action.mAction == 3 || action.mAction == 4) {
                    FileOutputStream f = new FileOutputStream(new File(saveName));
                    InputStream in = c.getInputStream();
                    byte[] buffer = new byte[1024 * 10];
                    int len1 = 0;
                    while ((len1 = in.read(buffer)) > 0) {
                        f.write(buffer, 0, len1);
                    }
                    f.close();
                    succ = true;
                } else if (action.mAction == 1) {
                    String downloadTmp = saveName;
                    // mp3 files are downloaded to a temp file first and stored encrypted
                    if (downloadUrl.endsWith("mp3")) {
                        // This temp path is the same one doAction uses for action 5; within this
                        // service both run on the single worker thread, so the two uses do not
                        // overlap.
                        downloadTmp = Const.mAppPath + "soundtmp/downloadtmp";
                        tmpFilePath = downloadTmp.substring(0, downloadTmp.lastIndexOf('/') + 1);
                        tmpFileDir = new File(tmpFilePath);
                        tmpFileDir.mkdirs();
                    }
                    FileOutputStream f = new FileOutputStream(new File(downloadTmp));

                    InputStream in = c.getInputStream();
                    byte[] buffer = new byte[1024 * 10];
                    int len1 = 0;
                    while ((len1 = in.read(buffer)) > 0) {
                        f.write(buffer, 0, len1);
                    }
                    f.close();
                    // The names differ only when the mp3 branch rerouted the body; then
                    // Util.encrypt writes saveName from the plain temp file, which is deleted
                    // afterwards.
                    if (!saveName.equals(downloadTmp)) {
                        Util.encrypt(AppDelegate.mNativeDecoder, downloadTmp, saveName,
                                AppDelegate.mEncKey);
                        File downloadTmpFile = new File(downloadTmp);
                        if (downloadTmpFile.exists())
                            downloadTmpFile.delete();
                    }
                    succ = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                action.mRetry++;
                retry++;
            }
        }
        return succ;
    }

    /**
     * Reads the whole file into one String through FileReader, so the platform default charset
     * decodes it; an empty file gives an empty result.
     */
    public static String readFileAsString(String filePath) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(filePath));
        StringBuilder fileData = new StringBuilder();
        char[] buf = new char[1024];
        int numRead = 0;
        // read returns -1 at end of file; a read of zero characters would append nothing and loop
        // again.
        while ((numRead = reader.read(buf)) >= 0) {
            String readData = String.valueOf(buf, 0, numRead);
            fileData.append(readData);
            buf = new char[1024];
        }
        reader.close();

        return fileData.toString();
    }

    /**
     * Creates the parent directories, then overwrites filePath with the content's bytes in the
     * platform default charset. Any IOException, including one raised while closing, is logged and
     * rethrown to the caller.
     */
    public static void writeFileAsString(String filePath, String content) throws IOException {
        String tmpFilePath = filePath.substring(0, filePath.lastIndexOf('/') + 1);
        File tmpFile = new File(tmpFilePath);
        tmpFile.mkdirs();
        BufferedInputStream input = null;
        BufferedOutputStream output = null;
        try {
            InputStream stream = new ByteArrayInputStream(content.getBytes());

            input = new BufferedInputStream(stream);
            output = new BufferedOutputStream(new FileOutputStream(filePath, false));

            int len;
            byte[] buf = new byte[1024];

            while ((len = input.read(buf)) != -1) {
                output.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Handles one request on the worker thread. Any exception skips the rest of its case and the
     * temp cleanup, records the error text (kept only for action 1), and leaves succ false; the
     * finish broadcast at the end is sent in every case.
     */
    public void doAction(ActionData action) {
        boolean succ = false;
        // Temp target for action 3; it is deleted again after the switch when no exception
        // occurred.
        String tmpFileName = Const.mAppPath + "tmp/cur";
        try {
            Log.d("DownloadAction", "=============begin=============(" + action.mAction + ")");
            switch (action.mAction) {
                // Action 1 fetches every sound of the named category not yet on disk, thumbnail
                // first and then mp3, from mDownloadUrl plus the sound's prefixString, then
                // records the category in the downloaded-sounds JSON file. The first file that
                // fails aborts the whole category.
                case 1:
                    SoundsCategory category = DalSoundsStorage.getInstance().getCategoryByName(
                            action.mItemName);
                    String destFilePath = Const.mAppPath + "pkgs";
                    File f = new File(destFilePath);
                    f.mkdirs();

                    if (category.sounds != null) {
                    	int num=0;
                        for (Sound s : category.sounds) {
                            // A progress broadcast with action 7 goes out before each sound; num
                            // counts sounds already processed, so a category of 5 sends 0/5
                            // through 4/5. result is always -1 here because succ is still false.
                            Intent intent = new Intent(BROADCAST_DOWNLOAD_FINISH_ACTION);
                            intent.putExtra("action", 7);
                            intent.putExtra("msg", "下载中"+num+"/"+category.sounds.size());
                            intent.putExtra("result", succ ? 0 : -1);
                            intent.putExtra("retry", 0);
                            intent.putExtra("engName", category.engName);
                            intent.putExtra("chName", category.chName);
                            this.sendBroadcast(intent);
                            if (!s.isHaveDownloaded()) {
                                if (!download(
                                        action.mDownloadUrl + s.prefixString + ".jpg",
                                        s.getThumbFilePath(), action)) {
                                    throw new Exception("Download jpg failed!");
                                }
                                if (!download(
                                        action.mDownloadUrl + s.prefixString + ".mp3",
                                        s.getSoundFilePath(), action)) {
                                    throw new Exception("Download mp3 failed!");
                                }
                            }
                            num++;
                        }
                    }

                    // A missing or unparsable file leaves array null, and a fresh array then
                    // replaces the file's content when it is written back.
                    String local = Const.mDownloadedsoundsPath;
                    JSONArray array = null;
                    try {
                        String jsonString = DownloadService.readFileAsString(local);
                        JSONTokener jsonParser = new JSONTokener(jsonString);
                        array = (JSONArray) jsonParser.nextValue();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (array == null) {
                        array = new JSONArray();
                    }

                    // Entries are matched by typePath; a category already listed is neither added
                    // a second time nor updated.
                    boolean exist = false;
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jo = array.getJSONObject(i);
                        if (jo.getString("typePath").compareTo(action.mItemName) == 0) {
                            exist = true;
                            break;
                        }
                    }

                    if (!exist) {
                        JSONObject newObject = new JSONObject();
                        newObject.put("typePath", action.mItemName);
                        newObject.put("typeName", action.mItemNameZhCN);
                        newObject.put("typeArray", category.getSoundsJSONArray());
                        array.put(newObject);
                    }
                    String str = array.toString();

                    DownloadService.writeFileAsString(local, str);

                    showNotification(
                            getResources().getString(R.string.notification_catalog_downloaded),
                            getResources().getString(R.string.app_name), action);

                    // The request is sent asynchronously with the category's engName; its response
                    // is not awaited and does not affect succ.
                    String url = "http://api.example/sounds/online/manage/inc.php?cate="
                            + category.engName;
                    AsyncHttpClient client = Util.CreateAsyncHttpClient();
                    client.get(url, null);
                    succ = true;
                    break;
                // Action 3 downloads the online resource index to tmp/cur and replaces the stored
                // index only when the new file has a "data" array and a "modifyDate" different
                // from the stored one.
                case 3: {
                    if (!download(action.mDownloadUrl, tmpFileName, action)) {
                        throw new Exception("Download failed!");
                    }

                    String onlineDataFileName = Const.mOnlineResourcePathString;
                    String dirPath = onlineDataFileName.substring(0,
                            onlineDataFileName.lastIndexOf('/') + 1);
                    File dir = new File(dirPath);
                    dir.mkdirs();

                    // A stored file that is missing or unreadable keeps lastDate at its initial
                    // value; a new file that fails to parse leaves categoryArray null, which
                    // blocks the copy.
                    String lastDate = "";
                    try {
                        String s = DownloadService.readFileAsString(Const.mOnlineResourcePathString);
                        JSONTokener jsonParser = new JSONTokener(s);
                        JSONObject object = (JSONObject) jsonParser.nextValue();
                        lastDate = object.getString("modifyDate");
                    } catch (Exception e) {
                    }

                    String modifyDate = "";
                    JSONArray categoryArray = null;
                    try {
                        String s = DownloadService.readFileAsString(tmpFileName);
                        JSONTokener jsonParser = new JSONTokener(s);
                        JSONObject object = (JSONObject) jsonParser.nextValue();
                        modifyDate = object.getString("modifyDate");
                        categoryArray = object.getJSONArray("data");
                    } catch (Exception e) {
                    }

                    // succ becomes true only through a copy that completes, so an unchanged date
                    // reports result -1 even though the download itself worked.
                    if (lastDate.compareTo(modifyDate) != 0 && categoryArray != null) {
                        succ = copyFile(new File(tmpFileName), new File(onlineDataFileName));
                    }
                    File tmp = new File(tmpFileName);
                    tmp.delete();
                }
                    break;
                case 4: {
                    String tmpDateFileString = Const.mAppPath + "tmp/index.json";
                    if (!download(action.mDownloadUrl, tmpDateFileString, action)) {
                        throw new Exception("Download failed!");
                    }

                    String dateFile = Const.mHotsoundsPath;
                    String dirPath = dateFile.substring(0,
                            dateFile.lastIndexOf('/') + 1);
                    File dir = new File(dirPath);
                    dir.mkdirs();

                    String lastHotModifyDate = "";
                    try {
                        String s = DownloadService.readFileAsString(Const.mHotsoundsPath);
                        JSONTokener jsonParser = new JSONTokener(s);
                        JSONObject object = (JSONObject) jsonParser.nextValue();
                        lastHotModifyDate = object.getString("ModifyDate");
                    } catch (Exception e) {
                    }

                    String curModifyDate = "";
                    try {
                        String s = DownloadService.readFileAsString(tmpDateFileString);
                        JSONTokener jsonParser = new JSONTokener(s);
                        JSONObject object = (JSONObject) jsonParser.nextValue();
                        curModifyDate = object.getString("ModifyDate");
                    } catch (Exception e) {
                    }

                    if (lastHotModifyDate.compareTo(curModifyDate) != 0) {
                        succ = copyFile(new File(tmpDateFileString), new File(Const.mHotsoundsPath));
                    }
                    File tmp = new File(tmpDateFileString);
                    tmp.delete();
                }
                    break;
                // Action 5 fetches one sound with up to three attempts and a 2-second read
                // timeout, encrypts it into mFilePath, then fetches its thumbnail from mPicUrl
                // only when no thumbnail exists yet.
                case 5: {
                    int retry = 0;
                    String tmpFile = Const.mAppPath + "soundtmp/downloadtmp";
                    String tmpFilePath = tmpFile.substring(0, tmpFile.lastIndexOf('/') + 1);
                    File tmpFileDir = new File(tmpFilePath);
                    tmpFileDir.mkdirs();
                    while (retry <= 2 && !succ) {
                        try {
                            URL u = new URL(action.mDownloadUrl);
                            HttpURLConnection c = (HttpURLConnection) u.openConnection();
                            c.setRequestMethod("GET");
                            c.setReadTimeout(2000);
                            c.connect();
                            InputStream in = c.getInputStream();
                            FileOutputStream outputStream = new FileOutputStream(tmpFile);
                            int len = 0;
                            byte[] buffer = new byte[1024];
                            while ((len = in.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, len);
                            }
                            outputStream.close();
                            in.close();
                            succ = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            retry++;
                            if (retry > 2) {
                                // The third failure rethrows wrapped, so doAction's catch takes
                                // over; the loop otherwise ends only on success.
                                throw new Exception(e);
                            }
                        }
                    }
                    String filePath = action.mFilePath;
                    String dirPath = filePath.substring(0, filePath.lastIndexOf('/') + 1);
                    File dir = new File(dirPath);
                    dir.mkdirs();
                    Util.encrypt(AppDelegate.mNativeDecoder, tmpFile, filePath,
                            AppDelegate.mEncKey);
                    File downloadTmpFile = new File(tmpFile);
                    if (downloadTmpFile.exists())
                        downloadTmpFile.delete();
                    // Records how many attempts failed before success, for example one failure
                    // then success gives mRetry 1.
                    action.mRetry = retry;

                    // replace changes every "mp3" in the path, so ".../x.mp3" becomes ".../x.jpg";
                    // any directory name containing "mp3" changes too.
                    String thumbPath = action.mFilePath.replace("mp3", "jpg");
                    File thumFile = new File(thumbPath);
                    if (!thumFile.exists()) {
                        try {
                            URL u = new URL(action.mPicUrl);
                            HttpURLConnection c = (HttpURLConnection) u.openConnection();
                            c.setRequestMethod("GET");
                            c.connect();
                            InputStream in = c.getInputStream();
                            FileOutputStream outputStream = new FileOutputStream(thumbPath);
                            int len = 0;
                            byte[] buffer = new byte[1024];
                            while ((len = in.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, len);
                            }
                            outputStream.close();
                            in.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            throw new Exception(e);
                        }
                    }
                }
                    break;
                default:
                    break;
            }
            // File.delete on a missing file just returns false, so this is harmless for cases that
            // never created tmp/cur.
            File tmp = new File(tmpFileName);
            tmp.delete();

            Log.d("DownloadAction", "=============done=============(" + action.mAction
                    + ")");
        } catch (Exception e) {
            showNotification(getResources().getString(R.string.notification_error),
                    getResources().getString(R.string.app_name), action);
        }

        // The finish broadcast carries the action code, last message, result 0 on success or -1
        // otherwise, retry count and URL; the name extras are added only when set.
        Intent intent = new Intent(BROADCAST_DOWNLOAD_FINISH_ACTION);
        intent.putExtra("action", action.mAction);
        intent.putExtra("msg", action.mLastMessage);
        intent.putExtra("result", succ ? 0 : -1);
        intent.putExtra("retry", action.mRetry);
        intent.putExtra("downloadUrl", action.mDownloadUrl);
        if (action.mItemName != null)
            intent.putExtra("engName", action.mItemName);
        if (action.mItemNameZhCN != null)
            intent.putExtra("chName", action.mItemNameZhCN);
        this.sendBroadcast(intent);
    }

    /**
     * Bound to the worker looper, so handleMessage runs off the main thread. stopSelf(int) stops
     * the service only when the id is the latest start id, so it keeps running while newer
     * requests are queued.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            doAction((ActionData) msg.obj);
            stopSelf(msg.arg1);
        }
    }

    /**
     * Reads the stream to its end with the platform default charset; closing the reader also
     * closes the given stream.
     */
    public static String inputStream2String(InputStream is) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        StringBuilder buffer = new StringBuilder();
        char[] buf = new char[1024];
        int l = 0;
        while ((l = in.read(buf)) >= 0) {
            String readData = String.valueOf(buf, 0, l);
            buffer.append(readData);
            buf = new char[1024];
        }
        in.close();
        return buffer.toString();
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, and appends a separator to
     * the base so "/x/online2/a" does not count as inside "/x/online". Returns false when either
     * path cannot be resolved.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns image bytes from the cache under online/ when the file exists, otherwise downloads
     * them with a 3-second connect timeout, stores them in the cache and returns them. Any
     * failure, or a local path that resolves outside online/, yields null.
     */
    public static byte[] getOnlineImageData(String urlImgagePath) {
        // local cache path mirrors the remote path after its fixed-length prefix
        String localDir = Const.mAppPath + "online/";
        String localPath = localDir + urlImgagePath.substring(37);
        File localFile = new File(localPath);
        // The canonical check keeps a remote path containing ".." from mapping the cache file
        // outside the online/ folder.
        if (!isInsideFolder(new File(localDir), localFile)) {
            return null;
        }
        byte[] ds = null;
        // A cached file is returned byte for byte as stored, with no decryption step.
        if (localFile.exists()) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                InputStream input = new FileInputStream(localPath);
                byte[] encbuf = new byte[2048];
                int len = 0;
                while ((len = input.read(encbuf, 0, encbuf.length)) > 0) {
                    baos.write(encbuf, 0, len);
                }
                input.close();
                ds = baos.toByteArray();
                return ds;
            } catch (Exception e) {
                return null;
            }
        } else {
            try {
                URL u = new URL(urlImgagePath);
                HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(3000);
                String user_agent = System.getProperties().getProperty("http.agent");
                conn.addRequestProperty("User-Agent", user_agent + "/SAMPLEAGENT");
                InputStream inStream = conn.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = inStream.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                inStream.close();
                conn.disconnect();
                ds = bos.toByteArray();

                String tmpFilePath = localPath.substring(0, localPath.lastIndexOf('/') + 1);
                File tmpFileDir = new File(tmpFilePath);
                tmpFileDir.mkdirs();
                // The cache file is written only after the whole body is in memory, so a failed
                // fetch leaves no partial file; a failed write returns null even though the bytes
                // were fetched.
                FileOutputStream out = new FileOutputStream(localFile);
                BufferedOutputStream badt = new BufferedOutputStream(out);
                badt.write(ds);
                badt.close();
                return ds;
            } catch (Exception e) {
                return null;
            }
        }
    }

}
