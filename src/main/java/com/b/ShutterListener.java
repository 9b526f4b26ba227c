/*
 * Called at the shutter moment, and unlike the other listeners it gets no manager.
 */
package com.b;

public interface ShutterListener
{
	public void onShutter();
}
