/*
 * Records microphone audio as raw PCM into a fixed file on a background thread, and sends a rough
 * volume level to a Handler about every 100 ms. startRecording builds the recorder and output
 * stream when none exists, and starts the thread. stopRecording only clears the volatile
 * isRecording flag. The thread then stops, releases and nulls the recorder and closes the stream,
 * and the next startRecording joins that thread first. play opens a .wav file with the same name
 * next to the PCM file. getDuration turns the PCM file's byte count into seconds.
 */
package com.norromex.showsound.libgif;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class PCMRecorder {

    // 录音
    private static final String TAG = PCMRecorder.class.getSimpleName();
    /**
     * Used as Message.what for the volume updates, with the level in arg1.
     */
    public static final int RECORD_VOLUME = 1;//录音音量
    public static final int PLAY_COMPLETE = 2;//音频播放完成
    private static final int DEFAULT_SAMPLING_RATE = 44100;
    private AudioRecord audioRecord = null;
    private int sampleRateInHz;
    private int channelConfig;
    private PCMFormat audioFormat;
    private int bufferSize;
    /**
     * Written by the caller's thread and read in the recording loop, so volatile lets the loop see
     * a stop request.
     */
    private volatile boolean isRecording = false;
    /**
     * Sized to bufferSize in initAudioRecorder and refilled by each read.
     */
    private byte[] buffer;
    private FileOutputStream os;
    private FileInputStream is;
    private File wavFile, pcmFile;
    /**
     * Time of the last volume report; the thread replaces it whenever more than 100 ms have
     * passed.
     */
    private Date date;//录音时间
    private MediaPlayer mediaPlayer = null;
    private Handler mHandler;
    private Thread thread;

    /**
     * Pairs a byte count with the Android encoding constant; only getAudioFormat feeds the
     * recorder and track setup.
     */
    public enum PCMFormat {
        PCM_8BIT(1, AudioFormat.ENCODING_PCM_8BIT), PCM_16BIT(
                        2, AudioFormat.ENCODING_PCM_16BIT);

        private int bytesPerFrame;
        private int audioFormat;

        private PCMFormat(int bytesPerFrame, int audioFormat) {
            this.bytesPerFrame = bytesPerFrame;
            this.audioFormat = audioFormat;
        }

        public int getBytesPerFrame() {
            return bytesPerFrame;
        }

        public void setBytesPerFrame(int bytesPerFrame) {
            this.bytesPerFrame = bytesPerFrame;
        }

        public int getAudioFormat() {
            return audioFormat;
        }

        public void setAudioFormat(int audioFormat) {
            this.audioFormat = audioFormat;
        }
    }

    public PCMRecorder(int sampleRateInHz, int channelConfig, PCMFormat audioFormat, Handler handler) {
        this.sampleRateInHz = sampleRateInHz;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
        mHandler = handler;
    }

    public PCMRecorder(Handler handler) {
        // Defaults to 44100 Hz, mono, 16-bit samples.
        this(DEFAULT_SAMPLING_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, PCMFormat.PCM_16BIT, handler);
    }

    public void startRecording() throws IOException {
        if (!isRecording) {
            Log.d(TAG, "Start recording");
            Log.d(TAG, "BufferSize = " + bufferSize);
            // A thread stopped just now may still be releasing the recorder: wait for it.
            if (thread != null) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // The recording thread nulls audioRecord when it ends, so every new recording re-runs
            // initAudioRecorder and starts a fresh PCM file.
            if (audioRecord == null) {
                initAudioRecorder();
            }

            audioRecord.startRecording();// 开始录音
            isRecording = true;
            date = new Date();

            // 从 MIC 读取到 PCM 文件
            thread = new Thread() {
                public void run() {
                    try {
                        while (isRecording) {
                            // A result of zero or less ends the loop at the break below, and the
                            // recorder is then stopped and released as on a normal stop.
                            int bufferReadResult = audioRecord.read(buffer, 0,
                                            bufferSize);
                            if (bufferReadResult > 0) {
                                if (date != null && new Date().getTime() - date.getTime() > 100) {
                                    // 估算音量并通知 handler
                                    date = new Date();
                                    long v = 0;
                                    // Only the first hundredth of the samples is summed: a
                                    // 3584-byte read holds 1792 samples, so the loop covers the
                                    // first 17.
                                    for (int i = 0; i < bufferReadResult / 2 / 100; i++) {
                                        // Joins two bytes, low byte first, into one signed 16-bit
                                        // sample.
                                        short s = (short) ((buffer[i * 2] & 0xff) | (buffer[i * 2 + 1] & 0xff) << 8);
                                        // Each square is at most 2^30 and fits in an int, while
                                        // the running sum is kept in a long.
                                        v += s * s;
                                    }
                                    // Mean square is turned into decibels, then shifted and
                                    // halved: a mean square of 10^7 gives 70 dB and a reported
                                    // volume of 10. Silence counts as 1 (0 dB), the lowest level.
                                    int volume = (int) (10.0 * Math.log10(Math.max(v / ((bufferReadResult / 2) / 100), 1)));
                                    volume = (volume - 50) / 2;
                                    Message msg = mHandler.obtainMessage();
                                    msg.what = RECORD_VOLUME;
                                    msg.arg1 = volume;
                                    mHandler.sendMessage(msg);
                                }
                                // Raw samples are appended with no header, so the file holds
                                // headerless PCM.
                                os.write(buffer, 0, bufferReadResult);
                            } else {
                                break;
                            }
                        }
                        // Stopping and releasing happen on this thread, so stopRecording returns
                        // without waiting for the recorder.
                        audioRecord.stop();
                        audioRecord.release();
                        audioRecord = null;
                    } catch (Exception e) {
                        Log.d(TAG, "Faile to record!");
                        // release() stops it too; the next start builds a new recorder and file
                        audioRecord.release();
                        audioRecord = null;
                    } finally {
                        // Clears the flag even after a failed read, so isRecording() reports
                        // false, and closes the stream this recording opened.
                        isRecording = false;
                        if (os != null)
                            try {
                                os.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                    }
                }
            };
            thread.start();
        }
    }

    public void stopRecording() throws IOException {
        Log.d(TAG, "stop recording");
        isRecording = false;
        if (!pcmFile.exists())
            Log.d(TAG, "record fail");
    }

    public boolean isRecording() {
        return isRecording;
    }

    /**
     * Returns null before the first recording and after deleteRecordedFile.
     */
    public String getRecordedFilePath() {
        return (pcmFile != null && pcmFile.exists()) ? pcmFile.getAbsolutePath()
                        : null;
    }

    public void deleteRecordedFile() {
        if (pcmFile != null && pcmFile.exists()) {
            pcmFile.delete();
        }

    }

    /**
     * 创建录音文件
     *
     * @throws IOException
     */
    private void initAudioRecorder() throws IOException {
        // Old files are removed before the new stream is opened over the same names.
        if (pcmFile != null && pcmFile.exists()) {
            pcmFile.delete();
        }

        if (wavFile != null && wavFile.exists()) {
            wavFile.delete();
        }
        // The smallest buffer the device accepts for these settings; it is also the length of each
        // read.
        bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz,
                        channelConfig, audioFormat.getAudioFormat());

        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                        sampleRateInHz, channelConfig, audioFormat.getAudioFormat(),
                        bufferSize);

        buffer = new byte[bufferSize];

        String dir = Environment.getExternalStorageDirectory()
                        .getAbsolutePath();

        // Creates the folder under external storage on first use.
        File container = new File(dir + "/117showsound/AudioRecorder");
        if (!container.exists()) {
            container.mkdirs();
            Log.d(TAG, "Created directory");
        }
        pcmFile = new File(container, "recording.pcm");

        // Opening the stream creates or empties recording.pcm; the recording thread closes it when
        // it ends.
        os = new FileOutputStream(pcmFile);
        // Only the path is set here; this file is deleted on the next init and is the file play
        // opens.
        wavFile = new File(container, "recording.wav");
    }

    private int trackBufferSize;
    private byte[] trackBuffer;
    private AudioTrack track;

    private void initAudioTrack() {
        int trackMinBufferSize = AudioTrack.getMinBufferSize(sampleRateInHz,
                        AudioFormat.CHANNEL_OUT_STEREO, audioFormat.getAudioFormat());
        // Takes the larger of the track minimum and the recording buffer size; the factor 1.0f
        // leaves the value unchanged.
        trackBufferSize = (int) (Math.max(trackMinBufferSize, bufferSize) * 1.0f);
        trackBuffer = new byte[trackBufferSize * 2];
        // 播放录音
        track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz,
                        AudioFormat.CHANNEL_OUT_STEREO, audioFormat.getAudioFormat(),
                        trackBufferSize, AudioTrack.MODE_STREAM);
    }

    public void play() {
        try {
            if (mediaPlayer != null) {
                // The previous player is released before a new one replaces it.
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Opens recording.wav in the same folder, so that file must already exist; any
            // failure, including no recording, is caught and logged.
            mediaPlayer.setDataSource(getRecordedFilePath().replace(".pcm", ".wav"));
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("soundtouch", e.getMessage());
        }
    }

    private boolean isPlaying = false;
    private int currentPosition = 0;

    public void stopPlaying() {
        // Only clears the flag that isPlaying() reports.
        isPlaying = false;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public float getDuration() {
        float duration = 0.0f;
        try {
            FileInputStream is = new FileInputStream(pcmFile);
            // available() on a freshly opened file stands for the whole file length in bytes.
            duration = is.available();
            is.close();
            Log.d("available", duration + "");
            // Divides the byte count by 88200 per second (mono, 16-bit), with the rate fixed at
            // 44100 rather than sampleRateInHz: 176400 bytes give 2.0.
            duration = duration / 44100.0f / 16.0f * 8.0f;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return duration;
    }

    public float getCurrentPosition() {
        Log.d("position", currentPosition + "");
        // Uses the same fixed bytes-to-seconds conversion as getDuration.
        return currentPosition / 44100.0f / 16.0f * 8.0f;
    }
}
