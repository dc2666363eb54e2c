/*
 * Declares entry points whose bodies live in the native library "show", which the static block
 * loads once when the class is first initialized. Callers pass in the arrays, paths and holder
 * objects these methods read from and fill.
 */
package com.norromex.showsound.libgif;

public class NativeDecoder {

  static {
    // Resolves every native method of this class, so a missing or mismatched library fails here
    // before any of them can be called.
    System.loadLibrary("show");
  }

  public native void decodeFile(String gifFilePath, String saveFilePath, byte[] tmp);
  public static native int toMp3(String wavFilePath, String saveFilePath);
  public native int decode(byte[] buffer, byte[] vpFrameBufferArray, byte[] lineBuffer);
  public native void encodeFile(String waveFilePath, String recordedFilePath, byte[] recorderBuffer);
  public native int encode(byte[] bufferRead, byte[] buffer, byte[] tmpBuffer);
  public native byte[] setPicture(byte[] picByte, Integer width, Integer height, Integer pngWH);
  public native void setPixels(byte[] pixels, int[] colors, int[] act, int act_length, int dispose, boolean transparency, int x, int y, int w, int h);
  public native int decodeGif(byte[] gifData, byte[] image, short[] delay, byte[] colorTable, byte[] pixelStack, GifDecoder.Data out_data);

}
