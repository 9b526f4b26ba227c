package com.b;

import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;

import com.camera.params.CameraParameters;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Wraps the Camera instance by checking and handling unsupported features at runtime.
 */
public final class CameraManager
{
	/**
	 * Information about each available camera, indexed by camera id.
	 */
	private static ArrayList cameraInfos = CameraManager.buildCameraInfos();
	/**
	 * The camera instance to be wrapped.
	 */
	private static Camera camera = null;
	/**
	 * The id of the opened camera, -1 after a release or a failed open.
	 */
	private static int cameraId;
	/**
	 * The camera callbacks helper.
	 */
	private CameraCallbacks callbacks;
	/**
	 * The Camera.Parameters helper instance.
	 */
	private CameraParameters helper;


	/**
	 * Constructor.
	 */
	protected CameraManager()
	{
		this.callbacks = new CameraCallbacks(this);
		this.helper = CameraParameters.create();
	}


	/**
	 * Attempts to open the camera of the given id.
	 *
	 * @param id Implementation specific id.
	 * @return The manager that encapsulates the opened camera.
	 */
	public static final CameraManager open(int id) throws CameraException
	{
		// Any camera already held is released first, so only one camera is open at a time across
		// all managers.
		CameraManager.releaseCamera();
		try
		{
			Camera result = null;

			// Id-based open is tried only above API 8 and for ids that buildCameraInfos counted;
			// otherwise the default camera is used.
			if (id < CameraManager.cameraInfos.size() && Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
			{
				result = CameraReflection.openCamera(id);
				CameraManager.cameraId = id;
			}
			// Falls back to the default camera whenever the id-based open yields null, recording
			// id 0 for it.
			if (result == null)
			{
				result = Camera.open();
				CameraManager.cameraId = 0;
			}
			CameraManager.camera = result;
			// A null camera leaves the id at -1 so isFrontCamera and getCameraInfo report nothing.
			if (CameraManager.camera == null)
				CameraManager.cameraId = -1;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			CameraManager.camera = null;
			CameraManager.cameraId = -1;
			// State is cleared before rethrowing so a failed open never leaves a stale id or
			// camera.
			throw new CameraException(e);
		}
		// Returns null rather than throwing when no camera could be obtained.
		return (CameraManager.camera != null ? new CameraManager() : null);
	}


	/**
	 * Releases the camera.
	 */
	public static final void releaseCamera()
	{
		if (CameraManager.camera != null)
		{
			CameraManager.camera.release();
			CameraManager.camera = null;
		}
		CameraManager.cameraId = -1;
	}


	/**
	 * Returns the wrapped camera instance.
	 *
	 * @return The wrapped camera instance.
	 */
	public static final Camera getCamera()
	{
		return CameraManager.camera;
	}


	/**
	 * Tries to open the camera that is facing the user.
	 *
	 * @return The CameraManager instance for the opened front camera.
	 */
	public static final CameraManager openFrontCamera() throws CameraException
	{
		final int id = CameraManager.findFrontCameraId();

		// With no matching camera found, id 0 is requested, which on single-camera devices is the
		// only one.
		return (id > -1 ? CameraManager.open(id) : CameraManager.open(0));
	}


	/**
	 * Tries to open the camera that is not facing the user.
	 *
	 * @return The CameraManager instance for the opened back camera.
	 */
	public static final CameraManager openBackCamera() throws CameraException
	{
		final int id = CameraManager.findBackCameraId();

		return (id > -1 ? CameraManager.open(id) : CameraManager.open(0));
	}


	/**
	 * Searches for any available front camera.
	 */
	public static final int findFrontCameraId()
	{
		// Returns the lowest matching id; -1 when the list is empty or none faces front.
		for (int i = 0; i < CameraManager.cameraInfos.size(); i++)
			if (((CameraInfo)(CameraManager.cameraInfos.get(i))).facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				return i;
		return -1;
	}


	/**
	 * Searches for any available back camera.
	 */
	public static final int findBackCameraId()
	{
		for (int i = 0; i < CameraManager.cameraInfos.size(); i++)
			if (((CameraInfo)(CameraManager.cameraInfos.get(i))).facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				return i;
		return -1;
	}


	/**
	 * Returns true if the camera is facing the user, false if not.
	 */
	public static final boolean isFrontCamera()
	{
		// cameraId is bounds-checked because the fallback path sets 0 even when the info list is
		// empty.
		if (CameraManager.cameraId >= 0 && CameraManager.cameraId < CameraManager.cameraInfos.size())
		{
			final CameraInfo info = (CameraInfo)(CameraManager.cameraInfos.get(CameraManager.cameraId));

			if (info != null)
				return (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
		}
		return false;
	}


	/**
	 * Retrieves all CameraInfo objects for each camera id.
	 *
	 * @return The CameraInfo objects for the cameras.
	 */
	private static ArrayList buildCameraInfos()
	{
		ArrayList result = new ArrayList();
		// One entry per reported camera, so list index equals camera id; if info lookup fails the
		// entry keeps facing 0.
		final int count = CameraReflection.getNumberOfCameras();

		for (int i = 0; i < count; i++)
		{
			CameraInfo info = new CameraInfo();

			CameraReflection.getCameraInfo(i, info);
			result.add(info);
		}
		return result;
	}





	/**
	 * Releases this manager and its associated camera.
	 */
	public final void release()
	{
		// Listeners are cleared before the camera is released so no callback reaches a released
		// manager.
		if (this.callbacks != null)
		{
			this.callbacks.setErrorListener(null);
			this.callbacks.setPreviewListener(null);
			this.callbacks = null;
		}
		if (this.helper != null)
		{
			this.helper.reset();
			this.helper = null;
		}
		// Releases the shared static camera, which also invalidates any other manager instance.
		CameraManager.releaseCamera();
	}


	/**
	 * Sets the display orientation of the associated camera, if supported.
	 */
	public final void setDisplayOrientation(int degrees)
	{
		Camera camera = CameraManager.getCamera();

		if (camera != null)
			CameraReflection.setDisplayOrientation(camera, degrees);
	}


	/**
	 * Runs auto-focus on the associated camera if possible.
	 */
	public final void autoFocus(final AutoFocusListener listener)
	{
		Camera camera = CameraManager.getCamera();

		if (camera != null && this.callbacks != null)
			try
			{
				this.callbacks.setAutoFocusListener(listener);
				// Passing null when no listener is given avoids registering a callback that would
				// forward to nothing.
				camera.autoFocus(listener != null ? this.callbacks : null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	}


	/**
	 * Sets the listener for camera errors.
	 */
	public final void setErrorListener(ErrorListener listener)
	{
		Camera camera = CameraManager.getCamera();

		if (camera != null && this.callbacks != null)
		{
			this.callbacks.setErrorListener(listener);
			camera.setErrorCallback(listener != null ? this.callbacks : null);
		}
	}


	/**
	 * Sets the listener for preview frames.
	 */
	public final void setPreviewListener(PreviewListener listener)
	{
		Camera camera = CameraManager.getCamera();

		if (camera != null && this.callbacks != null)
		{
			this.callbacks.setPreviewListener(listener);
			camera.setPreviewCallback(listener != null ? this.callbacks : null);
		}
	}


	/**
	 * Adds a preview callback buffer to the associated camera, if supported.
	 */
	public final void addCallbackBuffer(byte[] bytes)
	{
		Camera camera = CameraManager.getCamera();

		if (camera != null)
			CameraReflection.addCallbackBuffer(camera, bytes);
	}


	/**
	 * Sets the surface holder to the associated camera.
	 */
	public final boolean setPreviewDisplay(SurfaceHolder surface)
	{
		try
		{
			Camera camera = CameraManager.getCamera();

			if (camera != null)
			{
				camera.setPreviewDisplay(surface);
				return true;
			}
			return false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * Returns the Camera.Parameters helper instance.
	 *
	 * @return The Camera.Parameters helper instance.
	 */
	public final CameraParameters getHelper()
	{
		return this.helper;
	}


	/**
	 * Sets the listener for preview frames delivered through callback buffers, if supported.
	 */
	public final void setPreviewCallbackWithBuffer(PreviewListener listener)
	{
		Camera camera = CameraManager.getCamera();

		if (camera != null && this.callbacks != null)
		{
			this.callbacks.setPreviewListener(listener);
			CameraReflection.setPreviewCallbackWithBuffer(camera, listener != null ? this.callbacks : null);
		}
	}


	/**
	 * Calls the camera to start preview.
	 */
	public final void startPreview()
	{
		Camera camera = CameraManager.getCamera();

		if (camera != null)
			camera.startPreview();
	}


	/**
	 * Calls the camera to stop preview.
	 */
	public final void stopPreview()
	{
		Camera camera = CameraManager.getCamera();

		if (camera != null)
		{
			// Auto focus is cancelled before stopping preview so no focus callback is pending
			// afterwards.
			this.cancelAutoFocus();
			camera.stopPreview();
		}
	}


	/**
	 * Cancels auto focus.
	 */
	public final void cancelAutoFocus()
	{
		Camera camera = CameraManager.getCamera();

		if (camera != null)
			CameraReflection.cancelAutoFocus(camera);
	}


	/**
	 * Locks the associated camera, if supported.
	 */
	public final void lockCamera()
	{
		Camera camera = CameraManager.getCamera();

		if (camera != null)
			CameraReflection.lock(camera);
	}


	/**
	 * Returns a copy of the info of the opened camera, null if unknown.
	 */
	public final CameraInfo getCameraInfo()
	{
		// Returns a copy so callers cannot alter the cached per-id info.
		return ((CameraManager.cameraId >= 0 && CameraManager.cameraId < CameraManager.cameraInfos.size()) ?
				new CameraInfo((CameraInfo)(CameraManager.cameraInfos.get(CameraManager.cameraId))) :
				null);
	}
}
