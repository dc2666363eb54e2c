package com.norromex.showsound.utility;

import com.norromex.showsound.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Voice modes for a recording: reads 16-bit mono 44.1 kHz PCM, applies the mode and writes a WAV.
 * Pitch moves by a WSOLA time stretch followed by resampling, so the length stays; speed changes
 * are plain resampling; the tremolo modulates the amplitude at 6 Hz.
 */
public class DiracHelper {

	public interface DiracHelperDelegate {
		void diracProcessing(float progress);

		void diracProcessBegin(boolean b);

		void diracProcessFinish(boolean success);
	}

	/**
	 * pitch is the frequency factor, length the duration factor and tremolo the modulation depth.
	 */
	public static enum DiracMode {
		DiracModeNormal("正常", R.drawable.selector_dracmode_zhengchang, 1f, 1f, 0f),
		DiracModeMan("男人", R.drawable.selector_dracmode_nanren, 0.75f, 1f, 0f),
		DiracModeWoman("女人", R.drawable.selector_dracmode_nvren, 1.4f, 1f, 0f),
		DiracModeChild("小孩", R.drawable.selector_dracmode_xiaohai, 1.8f, 1f, 0f),
		DiracModeOld("老人", R.drawable.selector_dracmode_laoren, 0.85f, 1f, 0.3f),
		DiracModeDuck("鸭子", R.drawable.selector_dracmode_yazi, 2.5f, 1f, 0f),
		DiracModeOx("牛", R.drawable.selector_dracmode_niu, 0.5f, 1f, 0f),
		DiracModeFast("加速", R.drawable.selector_dracmode_jiasu, 1.5f, 1 / 1.5f, 0f),
		DiracModeSlow("缓慢", R.drawable.selector_dracmode_huanman, 0.7f, 1 / 0.7f, 0f),
		DiracModeTremolo("颤音", R.drawable.selector_dracmode_chanyin, 1f, 1f, 0.5f);

		final String title;
		final int image;
		final float pitch, length, tremolo;

		private DiracMode(String title, int image, float pitch, float length, float tremolo) {
			this.title = title;
			this.image = image;
			this.pitch = pitch;
			this.length = length;
			this.tremolo = tremolo;
		}
	}

	private static final int RATE = 44100;
	private static DiracHelper instance = null;

	private DiracHelperDelegate mDelegate;
	private String mInUrl, mOutUrl;

	public static synchronized DiracHelper sharedInstance() {
		if (instance == null)
			instance = new DiracHelper();
		return instance;
	}

	public static int getDiracModeTotalNum() {
		return DiracMode.values().length;
	}

	public static String getDiracModeName(int index) {
		return DiracMode.values()[index].title;
	}

	public static int getDiracModeImage(int index) {
		return DiracMode.values()[index].image;
	}

	public static DiracMode getDiracModeByIndex(int index) {
		return DiracMode.values()[index];
	}

	public void setDelegate(DiracHelperDelegate delegate) {
		mDelegate = delegate;
	}

	public void setInUrl(String url) {
		mInUrl = url;
	}

	public void setOutUrl(String url) {
		mOutUrl = url;
	}

	/**
	 * Transforms the in file into the out file on the calling thread; 0 when done, -1 on failure.
	 */
	public int setDiracMode(DiracMode mode) {
		DiracHelperDelegate delegate = mDelegate;
		if (delegate != null)
			delegate.diracProcessBegin(true);
		int result = 0;
		try {
			float[] x = read(mInUrl);
			// Stretching by length * pitch and then resampling by pitch leaves length as asked.
			float a = mode.length * mode.pitch;
			if (a != 1f)
				x = stretch(x, a, delegate);
			if (mode.pitch != 1f)
				x = resample(x, mode.pitch);
			if (mode.tremolo > 0f)
				for (int i = 0; i < x.length; i++)
					x[i] *= 1 - mode.tremolo * (0.5 + 0.5 * Math.sin(2 * Math.PI * 6 * i / RATE));
			write(mOutUrl, x);
		} catch (Exception e) {
			e.printStackTrace();
			result = -1;
		}
		if (delegate != null) {
			delegate.diracProcessing(1f);
			delegate.diracProcessFinish(result == 0);
		}
		return result;
	}

	private static float at(float[] x, int i) {
		return (i >= 0 && i < x.length) ? x[i] : 0f;
	}

	/**
	 * WSOLA: Hann frames of N samples laid at hop N/2; each frame is taken near its ideal input
	 * place, where it best matches the natural continuation of the frame before.
	 */
	private static float[] stretch(float[] x, float a, DiracHelperDelegate delegate) {
		final int N = 1024, H = N / 2, T = 256;
		int outLen = (int) (x.length * a);
		float[] y = new float[outLen + N];
		float[] w = new float[N];
		for (int i = 0; i < N; i++)
			w[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / N));
		int prev = 0;
		for (int k = 0; k * H < outLen; k++) {
			int target = (int) (k * H / a), best = target;
			if (k > 0) {
				double bestC = -Double.MAX_VALUE;
				for (int d = -T; d <= T; d += 2) {
					int p = target + d;
					if (p < 0 || p >= x.length)
						continue;
					double c = 0;
					for (int i = 0; i < N; i += 4)
						c += at(x, p + i) * at(x, prev + H + i);
					if (c > bestC) {
						bestC = c;
						best = p;
					}
				}
			}
			for (int i = 0; i < N; i++)
				y[k * H + i] += w[i] * at(x, best + i);
			prev = best;
			if (delegate != null)
				delegate.diracProcessing((float) k * H / outLen);
		}
		float[] out = new float[outLen];
		System.arraycopy(y, 0, out, 0, outLen);
		return out;
	}

	/** Linear interpolation read at step f: pitch times f, length over f. */
	private static float[] resample(float[] x, float f) {
		float[] y = new float[(int) (x.length / f)];
		for (int i = 0; i < y.length; i++) {
			double pos = i * (double) f;
			int j = (int) pos;
			float t = (float) (pos - j);
			y[i] = at(x, j) * (1 - t) + at(x, j + 1) * t;
		}
		return y;
	}

	private static float[] read(String path) throws IOException {
		FileInputStream in = new FileInputStream(path);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int len;
		while ((len = in.read(buf)) > 0)
			bytes.write(buf, 0, len);
		in.close();
		ByteBuffer bb = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
		float[] x = new float[bb.remaining() / 2];
		for (int i = 0; i < x.length; i++)
			x[i] = bb.getShort();
		return x;
	}

	/** A standard 44-byte header: PCM, mono, 16-bit, 44.1 kHz. */
	private static void write(String path, float[] x) throws IOException {
		ByteBuffer bb = ByteBuffer.allocate(44 + x.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		bb.put("RIFF".getBytes()).putInt(36 + x.length * 2).put("WAVE".getBytes());
		bb.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
		bb.putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
		bb.put("data".getBytes()).putInt(x.length * 2);
		for (int i = 0; i < x.length; i++)
			bb.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(x[i]))));
		FileOutputStream out = new FileOutputStream(path);
		out.write(bb.array());
		out.close();
	}
}
