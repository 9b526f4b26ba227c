/*
 * Wraps a native engine behind an integer handle. open creates the engine, processFrame feeds byte
 * frames and counts the ones the engine accepts, and processFile passes a file name and direction
 * to the engine once at least one frame has been counted. close releases the engine. Every public
 * method checks the handle first, so calls before open or after close return fallback values
 * without reaching native code.
 */
package com.rensabex;

public class PanoramaEngine
{

	/**
	 * Zero means no engine is open; every wrapper tests this before calling native code.
	 */
	private int nativeHandle = 0;
	private int frameCount = 0;

	static 
	{
		System.loadLibrary("stdc++");
		System.loadLibrary("FlipEngine");
		System.loadLibrary("EffectEngine");
		System.loadLibrary("JpegEngine");
		System.loadLibrary("PanoramaEngine");
	}

	private static final native int create(int nPanoramaType, int nWidth,
			int nHeight, int nSkipFrame, String strDirectory);

	private static final native int wholeProcessS(int nHandle,
			String strFileName, int eDirection);

	private static final native int preProcessB(int nHandle, byte[] data);

	private static final native int release(int nHandle);

	private static final native int setFlip(int nHandle, int nMode);

	private static final native int getDirection(int nHandle);

	private static final native int setSkipFrame(int nHandle,
			int nSkipFrame);

	private static final native int getEffect(int nHandle, int nEffectId);

	public int open(int nPanoramaType, int nWidth, int nHeight, int nSkipFrame,
			String strPath)
	{
		// Releases any engine that is already open, so reopening does not drop a live native
		// handle.
		close();
		frameCount = 0;
		nativeHandle = create(nPanoramaType, nWidth, nHeight, nSkipFrame,
				strPath);

		// A zero handle from create counts as failure and gives -1; any nonzero handle gives 0.
		return (nativeHandle==0)?-1:0;
	}

	public int processFile(String strFileName, int eDirection)
	{
		if (nativeHandle != 0)
		{
			if (frameCount > 0)
			{
			 	return wholeProcessS(nativeHandle, strFileName, eDirection);
			}
		}
		
		// Returned both when no engine is open and when no frame has been counted yet.
		return 4098;
	}

	// Returns the number of accepted frames, -1 on a native failure code, 0 otherwise
	public int processFrame(byte[] data)
	{
		if (nativeHandle != 0)
		{
			int result = preProcessB(nativeHandle, data);
			
			// Only this native result advances the count; any result other than 4097 or 4098 falls
			// through to 0.
			if (result == 4097)
			{
				return ++frameCount;
			}
			
			else if (result == 4098)
			{
				return -1;
			}
		}
		
		return 0;
	}

	public void close()
	{
		frameCount = 0;
		if (nativeHandle != 0)
		{
			release(nativeHandle);
			nativeHandle = 0;
		}
	}

	public void setFlipMode(int nMode)
	{
		if (nativeHandle != 0)
		{
			setFlip(nativeHandle, nMode);
		}
	}

	public int getDirection()
	{
		if (nativeHandle != 0)
		{
			return getDirection(nativeHandle);
		}
		
		return 0;
	}

	public int setSkipFrame(int nSkipFrame)
	{
		if (nativeHandle != 0)
		{
			return setSkipFrame(nativeHandle, nSkipFrame);
		}
		
		return -1;
	}

	public int getEffect(int nEffectId)
	{
		if (nativeHandle != 0)
		{
			return getEffect(nativeHandle, nEffectId);
		}
		
		return 0;
	}

}
