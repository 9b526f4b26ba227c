/*
 * Loads native libraries when the class loads and exposes one native buffer-conversion call.
 */
package com.rensabex;

public class CSConvEngine {
	static {
		System.loadLibrary("stdc++");
		System.loadLibrary("CSConvEngine");
	}
	
	public static final native void convertBB(byte[] srcBuffer, byte[] dstBuffer, int srcFormat, int dstFormat, int nWidth, int nHeight);
}
