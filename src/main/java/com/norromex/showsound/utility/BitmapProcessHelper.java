package com.norromex.showsound.utility;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapProcessHelper {
	/**
	 * The bitmap as JPEG, at the best quality that fits in maxBytes; null when none does.
	 */
	public static byte[] bytesInSize(Bitmap bm, int maxBytes) {
		for (int quality = 100; quality > 0; quality -= 10) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, quality, baos);
			if (baos.size() <= maxBytes) {
				return baos.toByteArray();
			}
		}
		return null;
	}
}
