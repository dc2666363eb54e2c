/* Stand-in for the droid4you crop library (outside code that can't be had here): center-crops the image at
 * "image-path" to "outputX" x "outputY", writes it back there as JPEG and returns RESULT_OK, with no screen. */
package com.droid4you.util.cropimage;

import java.io.FileOutputStream;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

public class CropImage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = getIntent().getStringExtra("image-path");
		int outX = getIntent().getIntExtra("outputX", 0);
		int outY = getIntent().getIntExtra("outputY", 0);
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			if (getIntent().getBooleanExtra("doInputBitmapScaleDown", false)) {
				// decode at the smallest power-of-two size still covering the output
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, opts);
				opts.inJustDecodeBounds = false;
				int sample = 1;
				while (opts.outWidth / (sample * 2) >= outX && opts.outHeight / (sample * 2) >= outY) {
					sample *= 2;
				}
				opts.inSampleSize = sample;
			}
			Bitmap src = BitmapFactory.decodeFile(path, opts);
			int w = src.getWidth();
			int h = src.getHeight();
			int cw = w;
			int ch = h;
			if (w * outY > h * outX) {
				cw = h * outX / outY;
			} else {
				ch = w * outY / outX;
			}
			// sampled pixel by pixel, so it crops whatever the host's graphics can draw
			int[] pixels = new int[outX * outY];
			for (int y = 0; y < outY; y++) {
				for (int x = 0; x < outX; x++) {
					pixels[y * outX + x] = src.getPixel((w - cw) / 2 + x * cw / outX, (h - ch) / 2 + y * ch / outY);
				}
			}
			Bitmap out = Bitmap.createBitmap(pixels, outX, outY, Bitmap.Config.ARGB_8888);
			FileOutputStream fos = new FileOutputStream(path);
			out.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
			setResult(RESULT_OK);
		} catch (Exception e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
