/*
 * Receives camera error codes together with the CameraManager of that camera.
 */
package com.b;

public interface ErrorListener
{
	public void onError(int error, CameraManager camera);
}
