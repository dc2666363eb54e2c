/*
 * Reads a whole file into memory and decodes it as UTF-8 text.
 */
package com.norromex.showsound.utility;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileHelper {
	public static String readFileAsString(String filePath) throws IOException {
		InputStream in = new FileInputStream(filePath);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[2048];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		// Decoding once at the end keeps characters that are split across 2048-byte chunks whole.
		return out.toString("UTF-8");
	}
}
