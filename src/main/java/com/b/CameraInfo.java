package com.b;

/**
 * Facing and orientation of a camera.
 */
public final class CameraInfo
{
	/**
	 * Defaults of 0 are kept when the platform info cannot be read.
	 */
	public int facing = 0;
	public int orientation = 0;


	public CameraInfo()
	{
	}


	/**
	 * Copy constructor.
	 */
	public CameraInfo(CameraInfo info)
	{
		this.facing = info.facing;
		this.orientation = info.orientation;
	}
}
