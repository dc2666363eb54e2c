/*
 * Java bindings for native routines: the static initializer loads the "show" native library when
 * the class is first initialized, and every method here is declared native, so each method's
 * behavior lives in that library. toMp3 is static, so it can be called without an instance.
 */
package com.norromex.libgif;

public class NativeDecoder {
	static {
		System.loadLibrary("show");
	}
	public native int decode(byte[] str, byte[] key, byte[] data);
	public native int encode(byte[] str, byte[] key, byte[] data);
	
	public native byte[] setPicture(byte[] pic, Integer srcW,Integer srcH,Integer dstH);
	public native void setPixels(byte[] pColor1,int[] pColor2,int[] pColorTable,int width,
			int height,boolean hasAlpha,int img_x,int img_y,int stride,int tc);
	
	public native void decodeFile(String src, String dst,byte[] key);
	public native void encodeFile(String src, String dst,byte[] key);
	public native static int toMp3(String wav, String mp3);
}
