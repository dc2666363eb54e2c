package com.norromex.showsound.jni;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;

import com.norromex.libgif.PCMRecorder;

import java.io.IOException;

/**
 * The record screen's recorder: PCMRecorder records the microphone into recording.pcm (volume
 * levels go to the handler); this plays the WAV beside it and posts PLAY_COMPLETE to the handler
 * when it ends. Position and duration are in milliseconds.
 */
public class ExtAudioRecorder extends PCMRecorder {

	public String pcmFilePath = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/117showsound/AudioRecorder/recording.pcm";
	private Handler mHandler;
	private MediaPlayer mPlayer = null;

	private ExtAudioRecorder(Handler handler) {
		super(handler);
		mHandler = handler;
	}

	/**
	 * A new recorder for each recording, reporting to the given handler.
	 */
	public static ExtAudioRecorder getInstanse(Handler handler) {
		return new ExtAudioRecorder(handler);
	}

	/**
	 * PCMRecorder always records into its own file, the one pcmFilePath names.
	 */
	public void setOutputFile(String path) {
	}

	/**
	 * Nothing to do: PCMRecorder opens the microphone and the file in startRecording.
	 */
	public void prepare() {
	}

	public void start() throws IOException {
		startRecording();
	}

	public void stop() throws IOException {
		stopRecording();
	}

	@Override
	public void play() {
		stopPlaying();
		MediaPlayer player = new MediaPlayer();
		try {
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setDataSource(getRecordedFilePath().replace(".pcm", ".wav"));
			player.prepare();
		} catch (Exception e) {
			player.release();
			throw new RuntimeException(e);
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopPlaying();
				mHandler.sendEmptyMessage(PLAY_COMPLETE);
			}
		});
		player.start();
		mPlayer = player;
	}

	@Override
	public void stopPlaying() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}

	@Override
	public boolean isPlaying() {
		return mPlayer != null && mPlayer.isPlaying();
	}

	@Override
	public float getCurrentPosition() {
		return mPlayer == null ? 0 : mPlayer.getCurrentPosition();
	}

	@Override
	public float getDuration() {
		return mPlayer == null ? 0 : mPlayer.getDuration();
	}

	public void release() {
		stopPlaying();
		if (isRecording()) {
			try {
				stopRecording();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
