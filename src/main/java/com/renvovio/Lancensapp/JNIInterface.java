/*
 * Binds static Java entry points to functions in the native ServerInterface library. The static
 * block loads that library once, when the class is first initialized. If that load fails, the
 * first use of the class fails, not each later native call.
 */
package com.renvovio.Lancensapp;

import java.nio.ByteBuffer;

public class JNIInterface {
	static {
		// The name is mapped to a platform file name by System.mapLibraryName, for example
		// libServerInterface.so on Android or Linux.
		System.loadLibrary("ServerInterface");
	}

	public static native int encodeG711Audio(byte[] in_buf, byte[] out_buf,
			int len);

	public static native int decodeG711Audio(byte[] in_buf, byte[] out_buf,
			int len);

	public static native int decodeVideoH265(byte[] in_buffer, int width,
			int height);

	public static native int decodeVideoMore(byte[] in_buffer, int width,
			int height);
	
	public static native int initMoreDecode(int count);

	public static native int getFrameMore(byte[] in_buffer, int[] width_height,
			int count);

	public static native int setFrameData(ByteBuffer ybuf, int ysize,
			ByteBuffer ubuf, int usize, ByteBuffer vbuf, int vsize, int width,
			int height, int index);

	public static native int getBitmapBufferP(byte[] out_buffer, int len);

	public static native int initVideo(int count);

	public static native int EncoderMp4(String recordpath, boolean video ,String vPath, String aPath, String outPath, int duration, int w, int h);
	
}
