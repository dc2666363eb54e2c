/*
 * Feeds one second of a 440 Hz sine at amplitude 8000, as headerless little-endian 16-bit samples,
 * to the shared DiracHelper in each mode. It then reads the WAV samples back after the 44-byte
 * header. The expected tables follow DiracMode's declaration order.
 */
package com.norromex.showsound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.norromex.showsound.utility.DiracHelper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;

/** The voice modes on a test tone: each moves its pitch and length by the mode's factor, the tremolos swing its volume. */
public class DiracHelperTest {
	@Test
	public void eachModeChangesPitchAndLengthByItsFactorAndNormalKeepsTheTone() throws Exception {
		String[] names = {"正常", "男人", "女人", "小孩", "老人", "鸭子", "牛", "加速", "缓慢", "颤音"};
		double[] pitch = {1, 0.75, 1.4, 1.8, 0.85, 2.5, 0.5, 1.5, 0.7, 1};
		double[] length = {1, 1, 1, 1, 1, 1, 1, 1 / 1.5, 1 / 0.7, 1};
		boolean[] swings = {false, false, false, false, true, false, false, false, false, true};
		short[] tone = new short[44100];
		ByteBuffer pcm = ByteBuffer.allocate(tone.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < tone.length; i++) {
			tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100));
			pcm.putShort(tone[i]);
		}
		File in = File.createTempFile("tone", ".pcm");
		File out = File.createTempFile("tone", ".wav");
		Files.write(in.toPath(), pcm.array());
		DiracHelper dirac = DiracHelper.sharedInstance();
		dirac.setInUrl(in.getPath());
		dirac.setOutUrl(out.getPath());

		assertEquals(names.length, DiracHelper.getDiracModeTotalNum());
		for (int m = 0; m < names.length; m++) {
			assertEquals(names[m], DiracHelper.getDiracModeName(m));
			assertEquals(0, dirac.setDiracMode(DiracHelper.getDiracModeByIndex(m)));
			byte[] b = Files.readAllBytes(out.toPath());
			short[] x = new short[(b.length - 44) / 2];
			ByteBuffer.wrap(b, 44, x.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(x);
			if (m == 0) {
				// Normal mode skips stretch, resample and tremolo, and rounding floats made from
				// shorts gives the shorts back exactly.
				assertArrayEquals(tone, x);
			}
			// A 2% tolerance: the man mode expects 330 ± 6.6 Hz.
			assertEquals(names[m], 440 * pitch[m], RecordTest.hz(x), 440 * pitch[m] * 0.02);
			// Within 100 samples, so the fast mode expects about 29,400.
			assertEquals(names[m], tone.length * length[m], x.length, 100);
			// Tremolo gain runs from 1 down to 1 - depth: depth 0.3 gives a ratio of about 1.43
			// and depth 0.5 gives 2, both above 1.3.
			assertEquals(names[m], swings[m], swing(x) > 1.3);
		}
		in.delete();
		out.delete();
	}

	/** Loudest over quietest 20 ms peak, away from the ends. */
	static double swing(short[] x) {
		double max = 0, min = Double.MAX_VALUE;
		// Windows are 882 samples (20 ms), and the first and last 4410 samples (100 ms) are
		// skipped.
		for (int start = 4410; start + 882 < x.length - 4410; start += 882) {
			int peak = 0;
			for (int i = start; i < start + 882; i++) {
				peak = Math.max(peak, Math.abs(x[i]));
			}
			max = Math.max(max, peak);
			min = Math.min(min, peak);
		}
		return max / min;
	}
}
