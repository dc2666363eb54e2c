/*
 * Describes one playable sound and works out where its audio and thumbnail live for each source
 * type, then reads, caches and stores data at those locations. getSoundFilePath is the hub:
 * getThumbFilePath, isHaveDownloaded and getSoundDuration all start from it, and isInsideFolder
 * keeps every path except packaged assets inside its base folder. getSoundDuration copies packaged
 * audio out of assets and passes it to Util.decrypt, which writes a scratch file. It then measures
 * that file with MediaPlayer and caches the result in duration. encodeAsJsonObject and
 * soundWithJsonObject convert to and from a JSON object with matching keys, and saveLocalData
 * stores a feed's picture and sound under the my-sounds folder.
 */
package com.norromex.showsound.dal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.norromex.download.DownloadService;
import com.norromex.showsound.AppDelegate;
import com.norromex.showsound.HomeViewActivity;
import com.norromex.showsound.Util;
import com.norromex.showsound.mysound.model.Const;
import com.norromex.showsound.mysound.model.FeedBase;
import com.norromex.showsound.utility.JsonHelper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Sound {
    public String nameString;//音频名称
    public String prefixString;/*服务器图片名*/
    public String categoryString;/*所属目录名*/
    public String picUrlString;/*服务器图片地址*/
    public String soundUrlString;/*服务器声音地址*/
    public String fidString;//我的声音图片对应的FEEDID
    /**
     * Selects the folder layout used by getSoundFilePath and getThumbData, so it must be set
     * before either is called.
     */
    public SoundsCategory.CategotyType type;//声音的来源类型
    public boolean isgif;

    /**
     * Length in whole seconds, cached by getSoundDuration; 0 means not yet measured and -1 means
     * the last attempt failed.
     */
    private int duration = 0;

    public Sound(){
    }

    /**
     * Compares canonical paths, so '..' segments and links in path are resolved before the prefix
     * test. A separator is appended to the base so that, for base /a/b, the path /a/bc/x is
     * rejected while /a/b/c/x is accepted. Any IOException counts as outside.
     */
    private static boolean isInsideFolder(String base, String path) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String filePath = new File(path).getCanonicalPath();
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds the expected audio location from type, category and prefix. ONLINE and DOWNLOADED
     * share the downloaded-resource folder, PACKAGED gives a relative asset path, and MYSOUND
     * leaves out the category. RECENT and OTHER fall to default and return an empty string.
     */
    public String getSoundFilePath(){
        String pathString = "";
        String baseString = null;
        switch (type) {
            case ONLINE:
                pathString = Const.mDownloadedResourcePathString + categoryString + "/" + prefixString + ".mp3";
                baseString = Const.mDownloadedResourcePathString;
                break;
            case DOWNLOADED:
                pathString = Const.mDownloadedResourcePathString + categoryString + "/" + prefixString + ".mp3";
                baseString = Const.mDownloadedResourcePathString;
                break;
            case PACKAGED:
                // A relative asset path has no base folder, so it skips the containment check
                // below; getSoundDuration recognises it by the missing leading '/'.
                pathString = "sounds/" + categoryString + "/" + prefixString + ".mp3";
                break;
            case HOTSOUNDS_ONLINE:
                pathString = Const.mHotsoundsResourcePathString + categoryString + "/" + prefixString + ".mp3";
                baseString = Const.mHotsoundsResourcePathString;
                break;
            case MYSOUND:
                pathString = Const.mMysoundsResourcePathString + prefixString + ".mp3";
                baseString = Const.mMysoundsResourcePathString;
                break;
            default:
                break;
        }
        // A category or prefix that climbs out of the base folder, such as '../x', blanks the
        // result, which callers treat as no file.
        if (baseString != null && !isInsideFolder(baseString, pathString)) {
            pathString = "";
        }
        return pathString;
    }
    /**
     * Swaps the extension of the audio path, so a path ending in /cat/abc.mp3 becomes
     * /cat/abc.jpg; an empty audio path gives null.
     */
    public String getThumbFilePath(){
        return getSoundFilePath().length() > 0 ? getSoundFilePath().replace("mp3","jpg") : null;
    }
    /**
     * Shows picUrlString in the view through the image loader and, on success, stores the loaded
     * bitmap at getThumbFilePath so isHaveDownloaded and later local reads can find it. Does
     * nothing if any argument is null.
     */
    public void loadingThumbInView(ImageView iv, ImageLoader imageLoader, DisplayImageOptions option){
        if(iv == null || imageLoader == null || option == null){
            return;
        }
        // Declared final so the anonymous listener can capture it; it is computed when the call
        // starts, before the load finishes.
        final String thumbFilePath = getThumbFilePath();
        imageLoader.displayImage(picUrlString, iv, option, new SimpleImageLoadingListener(){
            @Override
            public void onLoadingComplete(String imageUri, android.view.View view, Bitmap loadedImage) {
                FileOutputStream foStream = null;
                try{
                    /*加载成功的图片保存到本地缩略图路径*/
                    String tmpFilePath = thumbFilePath.substring(0, thumbFilePath.lastIndexOf('/') + 1);
                    File dir = new File(tmpFilePath);
                    dir.mkdirs();
                    foStream = new FileOutputStream(new File(thumbFilePath));
                    // The data is written as PNG whatever the file's .jpg name; PNG ignores the
                    // quality value of 100.
                    loadedImage.compress(Bitmap.CompressFormat.PNG, 100, foStream);
                    foStream.flush();
                    foStream.close();
                }catch (Exception e){
                    e.printStackTrace();
                    try {
                        if (foStream != null)
                            foStream.close();
                    } catch (Exception e1) {
                    }
                }
            }
        });
    }
    /**
     * Returns the length in seconds and reuses a cached positive value. Any exception gives -1,
     * which is not reused, so the next call tries again.
     */
    public int getSoundDuration(Context c){
        if(duration > 0){
            return duration;
        }

        String tmpMp3Path = getSoundFilePath();
        try{
            /*先从assets读取出来，拷贝到SD卡上*/
            if(!tmpMp3Path.startsWith("/")){
                ByteArrayOutputStream soundS =  new ByteArrayOutputStream();
                InputStream fins = c.getAssets().open(tmpMp3Path);
                byte[] buf = new byte[2048];
                int len;
                while((len = fins.read(buf, 0, buf.length)) > 0){
                    soundS.write(buf, 0, len);
                }
                fins.close();
                byte[] fileByte = soundS.toByteArray();

                // Fixed scratch name, overwritten on every call.
                String tmpFileName = Const.mAppPath + "soundtmp/soundtmpfile1";
                String tmpFilePath = tmpFileName.substring(0, tmpFileName.lastIndexOf('/') + 1);
                File dir = new File(tmpFilePath);
                dir.mkdirs();
                FileOutputStream out = new FileOutputStream(tmpFileName);
                BufferedOutputStream bos = new BufferedOutputStream(out);
                bos.write(fileByte);
                bos.close();
                tmpMp3Path = tmpFileName;
            }

            // This second scratch file is the output target of Util.decrypt and the file
            // MediaPlayer reads.
            String tmpFileName = Const.mAppPath + "soundtmp/soundtmpfile2";
            String tmpFilePath = tmpFileName.substring(0, tmpFileName.lastIndexOf('/') + 1);
            File dir = new File(tmpFilePath);
            dir.mkdirs();
            // An earlier call's file is not this sound's.
            new File(tmpFileName).delete();
            //解密到临时文件
            if(new File(tmpMp3Path).exists()){
                Util.decrypt(AppDelegate.mNativeDecoder, tmpMp3Path, tmpFileName, AppDelegate.mEncKey);
            }

            File mp3File = new File(tmpFileName);
            if(mp3File.exists()){
                //取音频文件长度
                MediaPlayer mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                mediaPlayer.setDataSource(tmpFileName);
                mediaPlayer.prepare();
                // getDuration gives milliseconds and integer division truncates them, so 2500 ms
                // becomes 2.
                duration = mediaPlayer.getDuration()/1000;
                mediaPlayer.release();
                mp3File.delete();
                // A clip under one second, such as 400 ms, truncates to 0. Forcing 1 keeps it
                // apart from 'not measured', so the cache check at the top reuses it.
                if (duration == 0) {
                    duration = 1;
                }
            }
        }catch(Exception e){
            duration = -1;
        }
        return duration;
    }

    /**
     * Reads the thumbnail bytes from the location for type and decodes them. ONLINE has no local
     * source and returns null, as does any read or decode failure.
     */
    public Bitmap getThumbData(){
        byte[] data = null;
        switch (type){
            case ONLINE:
                break;
            case DOWNLOADED:{
                /*尝试从pkgs目录下读取*/
                ByteArrayOutputStream enced = new ByteArrayOutputStream();
                try{
                    InputStream fins = new FileInputStream(Const.mDownloadedResourcePathString + categoryString + "/" + prefixString + ".jpg");
                    byte[] buf = new byte[2048];
                    int len;
                    while((len = fins.read(buf, 0, buf.length)) > 0){
                        enced.write(buf, 0, len);
                    }
                    fins.close();
                    data = enced.toByteArray();
                }catch (Exception e){
                    e.printStackTrace();
                    data = null;
                }
                break;}
            case PACKAGED:{
                /*尝试从assets拿*/
                ByteArrayOutputStream enced = new ByteArrayOutputStream();
                try{
                    InputStream fins = HomeViewActivity.mCurView.getAssets().open("sounds/" + categoryString + "/" + prefixString + ".jpg");
                    byte[] buf = new byte[2048];
                    int len;
                    while((len = fins.read(buf, 0, buf.length)) > 0){
                        enced.write(buf, 0, len);
                    }
                    fins.close();
                    data = enced.toByteArray();
                }catch (Exception e){
                    e.printStackTrace();
                    data = null;
                }
                break;}
            case HOTSOUNDS_ONLINE:{
                //from assets or sd card
                ByteArrayOutputStream enced = new ByteArrayOutputStream();
                // Only the category named remen is looked up in assets first; other categories, or
                // a failed asset read, go to the hot-sounds folder.
                if (categoryString.equals("remen")) {
                    try {
                        InputStream fins = HomeViewActivity.mCurView.getAssets().open("sounds/" + categoryString + "/" + prefixString + ".jpg");
                        byte[] buf = new byte[2048];
                        int len;
                        while ((len = fins.read(buf, 0, buf.length)) > 0) {
                            enced.write(buf, 0, len);
                        }
                        fins.close();
                        data = enced.toByteArray();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if(data == null){
                    try{
                        InputStream fins = new FileInputStream(Const.mHotsoundsResourcePathString + categoryString + "/" + prefixString + ".jpg");
                        byte[] buf = new byte[2048];
                        int len;
                        while((len = fins.read(buf, 0, buf.length)) > 0){
                            enced.write(buf, 0, len);
                        }
                        fins.close();
                        data = enced.toByteArray();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                // falls through to the "my sounds" directory lookup
            }
            // Reached both directly and by fall-through from HOTSOUNDS_ONLINE. The data == null
            // test means the my-sounds file is tried only when the earlier lookups found nothing.
            case MYSOUND:{
                ByteArrayOutputStream enced = new ByteArrayOutputStream();
                if(data == null){
                    try{
                        InputStream fins = new FileInputStream(Const.mMysoundsResourcePathString + prefixString + ".jpg");
                        byte[] buf = new byte[2048];
                        int len;
                        while((len = fins.read(buf, 0, buf.length)) > 0){
                            enced.write(buf, 0, len);
                        }
                        fins.close();
                        data = enced.toByteArray();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            default:
                break;
        }
        Bitmap bm = null;
        int scaledown = 1;
        // After an OutOfMemoryError or a null result, decoding retries with sample sizes 1, 2 and
        // 4, where 2 halves each dimension. When the size reaches 8 the loop stops and null is
        // returned.
        if(data != null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            while (bm == null) {
                try {
                    if (scaledown > 4) {
                        break;
                    } else {
                        opts.inSampleSize = scaledown;
                        opts.inJustDecodeBounds = false;
                        opts.inDither = false;
                        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        bm = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
                if (bm == null) {
                    scaledown *= 2;
                }
            }
        }
        return bm;
    }
    /**
     * Writes only non-null fields and a positive duration. The keys match those
     * soundWithJsonObject reads, except duration, which it does not read back.
     */
    public JSONObject encodeAsJsonObject() throws JSONException{
        JSONObject obj = new JSONObject();
        if(nameString != null){
            obj.put("name", nameString);
        }
        if(prefixString != null){
            obj.put("prefix", prefixString);
        }
        if(categoryString != null){
            obj.put("cate", categoryString);
        }
        if(picUrlString != null){
            obj.put("picurl", picUrlString);
        }
        if(soundUrlString != null){
            obj.put("soundurl", soundUrlString);
        }
        if(fidString != null){
            obj.put("fid", fidString);
        }
        if(type != null){
            // The enum is stored as an object; its string form is the constant name, which
            // soundWithJsonObject matches.
            obj.put("type", type);
        }
        if (duration > 0) {
            obj.put("duration", duration);
        }
        return obj;
    }
    /**
     * Builds a Sound from a map view of the object. Absent keys leave fields null, and duration
     * always starts unmeasured.
     */
    public static Sound soundWithJsonObject(JSONObject obj) throws JSONException{
        Sound newSound = new Sound();
        Map objMap = JsonHelper.toMap(obj);
        if(objMap.containsKey("name")){
            newSound.nameString = objMap.get("name").toString();
        }
        if(objMap.containsKey("prefix")){
            newSound.prefixString = objMap.get("prefix").toString();
        }
        if(objMap.containsKey("cate")){
            newSound.categoryString = objMap.get("cate").toString();
        }
        if(objMap.containsKey("picurl")){
            newSound.picUrlString = objMap.get("picurl").toString();
        }
        if(objMap.containsKey("soundurl")){
            newSound.soundUrlString = objMap.get("soundurl").toString();
        }
        if(objMap.containsKey("fid")){
            newSound.fidString = objMap.get("fid").toString();
        }

        String typeString = objMap.get("type").toString();
        if(typeString.equals("PACKAGED")){
            newSound.type = SoundsCategory.CategotyType.PACKAGED;
        }else if(typeString.equals("DOWNLOADED")){
            newSound.type = SoundsCategory.CategotyType.DOWNLOADED;
        }else if(typeString.equals("ONLINE")){
            newSound.type = SoundsCategory.CategotyType.ONLINE;
        } else if (typeString.equals("HOTSOUNDS_ONLINE")) {
            newSound.type = SoundsCategory.CategotyType.HOTSOUNDS_ONLINE;
        } else if (typeString.equals("MYSOUND")) {
            newSound.type = SoundsCategory.CategotyType.MYSOUND;
        }
        else{
            // Any other value, including RECENT and OTHER, is read as ONLINE.
            newSound.type = SoundsCategory.CategotyType.ONLINE;
        }

        return newSound;
    }
    /**
     * 保存图片和声音到我的声音目录
     * @param picPath 原始图片路径
     * @param soundPath 原始声音路径
     * @param feed 其feedID作为文件名
     */
    public static void saveLocalData(String picPath, String soundPath, FeedBase feed){
        // Files are named after feed.feedID, so an ID 42 gives 42.jpg and 42.mp3 in the my-sounds
        // folder. These are the same names getSoundFilePath builds for a MYSOUND sound whose
        // prefix is that ID.
        String thumbFilePath = Const.mMysoundsResourcePathString + feed.feedID + ".jpg";
        String soundFilePath = Const.mMysoundsResourcePathString + feed.feedID + ".mp3";
        // An ID that would place either file outside the folder stops the method before anything
        // is created or copied.
        if (!isInsideFolder(Const.mMysoundsResourcePathString, thumbFilePath)
                || !isInsideFolder(Const.mMysoundsResourcePathString, soundFilePath)) {
            return;
        }

        String tmpFilePath = soundFilePath.substring(0, soundFilePath.lastIndexOf('/') + 1);
        File dir = new File(tmpFilePath);
        dir.mkdirs();

        DownloadService.copyFile(new File(picPath), new File(thumbFilePath));
        // The picture is copied as it is, while the sound goes through Util.encrypt into the
        // target path.
        Util.encrypt(AppDelegate.mNativeDecoder, soundPath, soundFilePath, AppDelegate.mEncKey);

        // The source sound file is deleted afterwards, so this call uses up soundPath; the picture
        // source is left in place.
        File downloadTmpFile = new File(soundPath);
        if(downloadTmpFile.exists()){
            downloadTmpFile.delete();
        }
    }

    /**
     * True only when both the thumbnail and the audio file exist. A blank audio path (RECENT,
     * OTHER, or rejected by isInsideFolder) gives false through the null thumbnail path. For
     * PACKAGED, the relative path is checked against the file system, not against assets.
     */
    public boolean isHaveDownloaded() {
        String thumbFilePath = getThumbFilePath();
        if (thumbFilePath == null) {
            return false;
        }
        File jpgFile = new File(thumbFilePath);
        File mp3File = new File(getSoundFilePath());
        return jpgFile.exists() && mp3File.exists();
    }
}
