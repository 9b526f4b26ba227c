/*
 * One object implements every Camera callback interface and hands each event to the matching
 * listener slot. It replaces the raw Camera argument with the owning CameraManager. A slot that is
 * still null drops its event silently.
 */
package com.b;

import android.hardware.Camera;

/**
 * Forwards the camera callbacks to the registered listeners.
 */
final class CameraCallbacks implements Camera.AutoFocusCallback, Camera.ErrorCallback, Camera.PictureCallback, Camera.PreviewCallback, Camera.ShutterCallback
{
	private AutoFocusListener autoFocusListener;
	private ErrorListener errorListener;
	private PictureListener pictureListener;
	private PreviewListener previewListener;
	private ShutterListener shutterListener;

	/**
	 * Passed to every listener in place of the Camera argument, so listeners only deal with the
	 * wrapper.
	 */
	private CameraManager manager;


	public CameraCallbacks(CameraManager manager)
	{
		this.manager = manager;
	}


	public final void setAutoFocusListener(AutoFocusListener listener)
	{
		this.autoFocusListener = listener;
	}


	public final void setErrorListener(ErrorListener listener)
	{
		this.errorListener = listener;
	}


	public final void setPreviewListener(PreviewListener listener)
	{
		this.previewListener = listener;
	}


	/**
	 * {@inheritDoc}
	 */
	public void onAutoFocus(boolean success, Camera camera)
	{
		// CameraManager.autoFocus fills this slot before it asks the camera to focus, so the
		// result reaches the listener given in that call.
		if (this.autoFocusListener != null)
			this.autoFocusListener.onFocus(success, this.manager);
	}


	/**
	 * {@inheritDoc}
	 */
	public void onError(int error, Camera camera)
	{
		if (this.errorListener != null)
			this.errorListener.onError(error, this.manager);
	}


	/**
	 * {@inheritDoc}
	 */
	public void onPictureTaken(byte[] data, Camera camera)
	{
		if (this.pictureListener != null)
			this.pictureListener.onPictureTaken(data, this.manager);
	}


	/**
	 * {@inheritDoc}
	 */
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		// Frames arrive here from both plain and buffered preview registration, because both
		// register this object and share this one listener slot.
		if (this.previewListener != null)
			this.previewListener.onPreviewFrame(data, this.manager);
	}


	/**
	 * {@inheritDoc}
	 */
	public void onShutter()
	{
		if (this.shutterListener != null)
			this.shutterListener.onShutter();
	}
}
