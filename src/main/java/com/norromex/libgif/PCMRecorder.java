/*
 * Records raw PCM audio from the microphone on a background thread into a file on external
 * storage. While recording, it posts a volume level to the supplied Handler about every 100 ms.
 * startRecording and stopRecording talk to that thread only through the volatile isRecording flag.
 * The thread stops and releases the AudioRecord, nulls it and closes the output stream as it
 * exits, so the next startRecording builds a fresh recorder and file. Playback and the duration
 * figures work from that file's path and byte size.
 */
package com.norromex.libgif;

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
	/**
	 * Values for Message.what sent to the Handler; a RECORD_VOLUME message carries the level in
	 * arg1.
	 */
	public static final int RECORD_VOLUME = 1;
	public static final int PLAY_COMPLETE = 2;
	private static final int DEFAULT_SAMPLING_RATE = 44100;

	private static final String TAG = PCMRecorder.class.getSimpleName();
	private AudioRecord audioRecord = null;
	private int samplingRate;
	private int channelConfig;
	private PCMFormat audioFormat;
	private int bufferSize;
	private byte[] buffer;

	private File pcmFile;
	private File wavFile;
	private FileOutputStream os;
	private Handler mHandler;
	private AudioTrack track;
	private byte[] trackBuffer;
	private int trackBufferSize;
	/**
	 * Volatile because the caller's thread writes it and the recording thread's loop reads it.
	 */
	private volatile boolean isRecording = false;
	private boolean isPlaying = false;
	private FileInputStream is;
	private int currentPosition = 0;
	private MediaPlayer mediaPlayer = null;
	private Thread thread;
	
	private Date date;

	public PCMRecorder(int samplingRate, int channelConfig,
			PCMFormat audioFormat,Handler handler) {
		this.samplingRate = samplingRate;
		this.channelConfig = channelConfig;
		this.audioFormat = audioFormat;
		this.mHandler = handler;
	}

	public PCMRecorder(Handler handler) {
		// Defaults are 44100 Hz, mono and 16-bit samples.
		this(DEFAULT_SAMPLING_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				PCMFormat.PCM_16BIT, handler);
	}

	public void startRecording() throws IOException {
		if (isRecording) {
			return;
		}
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

		// The recording thread nulls audioRecord when it exits, so every start after a finished
		// recording reinitializes, which also deletes and truncates the PCM file.
		if (audioRecord == null) {
			initAudioRecorder();
		}

		audioRecord.startRecording();
		// Set before the thread starts so that its while condition is already true.
		isRecording = true;
		date = new Date();

		thread = new Thread() {
			@Override
			public void run() {
				try {
					// Ends once stopRecording clears the flag, though a blocking read may still
					// deliver one more buffer first.
					while (isRecording) {
						int bufferReadResult = audioRecord.read(buffer, 0,
								bufferSize);
						if (bufferReadResult > 0) {
							if( date != null && new Date().getTime() - date.getTime() > 100){
								date = new Date();
								// mean energy of sampled 16-bit frames, reported as a volume level
								long vol = 0;
								// Averages only the first hundredth of the 16-bit samples in the
								// chunk. For example, 4000 bytes are 2000 samples, so 20 samples
								// are used.
								for (int i = 0; i < bufferReadResult/2/100; i++) {
									// Rebuilds a signed sample from two bytes, low byte first.
									short a = (short) ((buffer[i*2] &  0xFF) | (short) (((buffer[i*2+1] & 0xFF) << 8)) );
									vol += a*a;
								}
								vol = vol/(bufferReadResult/2/100);
								// A mean square of 10^7 gives 70, which the next line maps to (70
								// - 50) / 2 = 10.
								// Silence counts as a mean square of 1 (0 dB), the lowest level.
								vol = (int)(10*Math.log10(Math.max(vol, 1)));
								vol = (vol - 50)/2;

								// The level reaches the Handler's own thread, not this recording
								// thread.
								Message msg = mHandler.obtainMessage();
								msg.what = RECORD_VOLUME;
								msg.arg1 =  (int) vol;
								mHandler.sendMessage(msg);
							}

							// Every chunk that is read is written in full, whether or not a volume
							// level was sampled.
							os.write(buffer, 0, bufferReadResult);
						}
					}
					// On a normal exit the recorder is stopped and released, and the field is
					// cleared so the next start rebuilds it.
					audioRecord.stop();
					audioRecord.release();
					audioRecord = null;
				} catch (Exception e) {
					Log.d(TAG, "Faile to record!");
					// release() stops it too; the next start builds a new recorder and file
					audioRecord.release();
					audioRecord = null;
				} finally {
					// Runs on both the normal and the failing path, so isRecording() reads false
					// after an error and the file stream is closed.
					isRecording = false;
					if (os != null) {
						try {
							os.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

			}
		};
		thread.start();
	}

	/**
	 * Returns without waiting; the recording thread stops, releases the recorder and closes the
	 * file on its own.
	 */
	public void stopRecording() throws IOException {
		Log.d(TAG, "stop recording");
		isRecording = false;
		if (!pcmFile.exists()) {
			Log.d(TAG, "record fail");
		}
	}

	public boolean isRecording() {
		return isRecording;
	}

	/**
	 * Returns null if nothing has been recorded or the file has been deleted.
	 */
	public String getRecordedFilePath() {
		if (pcmFile != null && pcmFile.exists()) {
			return pcmFile.getAbsolutePath();
		}
		return null;
	}

	public void deleteRecordedFile() {
		if (pcmFile != null && pcmFile.exists()) {
			pcmFile.delete();
		}
		
	}

	/**
	 * Deletes any earlier PCM and WAV files, sizes the read buffer to the platform minimum for
	 * this rate, channel and format, and opens a new stream to recording.pcm. The opened stream is
	 * the one the recording thread writes to and closes.
	 */
	private void initAudioRecorder() throws IOException {
		if (pcmFile != null && pcmFile.exists()) {
			pcmFile.delete();
		}
		if (wavFile != null && wavFile.exists()) {
			wavFile.delete();
		}

		bufferSize = AudioRecord.getMinBufferSize(samplingRate, channelConfig,
				audioFormat.getAudioFormat());

		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
				samplingRate, channelConfig, audioFormat.getAudioFormat(),
				bufferSize);

		buffer = new byte[bufferSize];

		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath();

		File directory = new File(path + "/117showsound/" + "AudioRecorder");

		if (!directory.exists()) {
			directory.mkdirs();
			Log.d(TAG, "Created directory");
		}
		pcmFile = new File(directory, "recording.pcm");
		os = new FileOutputStream(pcmFile);

		wavFile = new File(directory, "recording.wav");
	}

	private void initAudioTrack() {
		int trackMinBufferSize = AudioTrack.getMinBufferSize(samplingRate,
				AudioFormat.CHANNEL_OUT_STEREO, audioFormat.getAudioFormat());
		this.trackBufferSize = (int) (Math.max(trackMinBufferSize,
				bufferSize) * 1.0f);
		this.trackBuffer = new byte[this.trackBufferSize * 2];

		track = new AudioTrack(AudioManager.STREAM_MUSIC, samplingRate,
				AudioFormat.CHANNEL_OUT_STEREO, audioFormat.getAudioFormat(),
				trackBufferSize, AudioTrack.MODE_STREAM);
	}
	
	

	/**
	 * Releases any previous player first. prepare() runs synchronously. It plays the recorded path
	 * with ".pcm" replaced by ".wav". Any failure, including having no recorded file, is caught
	 * and logged.
	 */
	public void play() {
		try {
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(getRecordedFilePath().replace(".pcm", ".wav"));
			mediaPlayer.prepare();
			mediaPlayer.start();

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("soundtouch", e.getMessage());
		}

	}

	public void stopPlaying() {
		isPlaying = false;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public float getDuration() {
		float duration = 0;
		try {
			FileInputStream iStream = new FileInputStream(pcmFile);
			// The byte count comes from available() on the file stream; if opening or reading
			// fails, the result stays 0.
			duration = iStream.available();
			iStream.close();
			Log.d("available", duration+"");
			// Fixed divisor of 88200 bytes per second (44100 Hz, mono, 16-bit), independent of
			// samplingRate. For example, 176400 bytes give 2.0.
			duration = duration/44100.0f/16.0f*8.0f;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return duration;
	}

	public float  getCurrentPosition() {
		Log.d("position", currentPosition+"");
		// Converts a byte offset to seconds with the same 88200 bytes-per-second divisor as
		// getDuration.
		return currentPosition/44100.0f/16.0f*8.0f;
	}

	/**
	 * Pairs a byte width with the AudioFormat encoding constant that getAudioFormat hands to
	 * AudioRecord and AudioTrack. The setters change the shared enum constant, so every user of
	 * that constant sees the change.
	 */
	public enum PCMFormat {
		PCM_8BIT(1, AudioFormat.ENCODING_PCM_8BIT), PCM_16BIT(2,
				AudioFormat.ENCODING_PCM_16BIT);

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

}
