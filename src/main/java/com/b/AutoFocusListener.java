/*
 * Receives the auto-focus result along with the CameraManager that ran it.
 */
package com.b;

public interface AutoFocusListener
{
	public void onFocus(boolean success, CameraManager camera);
}
