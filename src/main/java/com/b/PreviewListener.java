/*
 * Receives each preview frame's bytes together with the owning CameraManager.
 */
package com.b;

public interface PreviewListener
{
	public void onPreviewFrame(byte[] data, CameraManager camera);
}
