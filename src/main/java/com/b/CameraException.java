/*
 * Checked exception that wraps the failure raised while opening a camera.
 */
package com.b;

public class CameraException extends Exception
{
	public CameraException(Throwable cause)
	{
		super(cause);
	}
}
