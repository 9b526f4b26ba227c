/*
 * Receives captured picture bytes together with the CameraManager that took them.
 */
package com.b;

public interface PictureListener
{
	public void onPictureTaken(byte[] data, CameraManager camera);
}
