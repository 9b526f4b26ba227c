package com.b;

import android.hardware.Camera;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Camera API classes and methods that may be missing on older Android versions, accessed through reflection.
 */
final class CameraReflection
{
	/**
	 * Class CameraInfo.
	 */
	private static Class cameraInfoClass = null;
	/**
	 * getCameraInfo(int, CameraInfo).
	 */
	private static Method getCameraInfoMethod = null;
	/**
	 * getNumberOfCameras().
	 */
	private static Method getNumberOfCamerasMethod = null;
	/**
	 * open(int).
	 */
	private static Method openMethod = null;
	/**
	 * setDisplayOrientation(int).
	 */
	private static Method setDisplayOrientationMethod = null;
	/**
	 * stopSmoothZoom().
	 */
	private static Method stopSmoothZoomMethod = null;
	/**
	 * startSmoothZoom(int).
	 */
	private static Method startSmoothZoomMethod = null;
	/**
	 * addCallbackBuffer(byte[]).
	 */
	private static Method addCallbackBufferMethod = null;
	/**
	 * setPreviewCallbackWithBuffer(Camera.PreviewCallback).
	 */
	private static Method setPreviewCallbackWithBufferMethod = null;
	/**
	 * enableShutterSound(boolean).
	 */
	private static Method shutterSoundMethod = null;
	/**
	 * cancelAutoFocus().
	 */
	private static Method cancelAutoFocusMethod = null;
	/**
	 * lock().
	 */
	private static Method lockMethod;
	/**
	 * unlock().
	 */
	private static Method unlockMethod;
	/**
	 * reconnect().
	 */
	private static Method reconnectMethod;


	/**
	 * Looks up the methods available at the running API level; cases fall through to older levels.
	 */
	static
	{
		// Levels above 17 are clamped to 17 so newer devices take the full lookup path; each case
		// deliberately falls through so older-level methods are also resolved.
		switch (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1 ? Build.VERSION.SDK_INT : Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			// enableShutterSound exists only from level 17.
			case Build.VERSION_CODES.JELLY_BEAN_MR1:
				CameraReflection.shutterSoundMethod = CameraReflection.findCameraMethod("enableShutterSound", new Class[] {Boolean.TYPE});
			// Multi-camera support (CameraInfo, numbered open) starts at level 9.
			case Build.VERSION_CODES.GINGERBREAD:
			case Build.VERSION_CODES.GINGERBREAD_MR1:
			case Build.VERSION_CODES.HONEYCOMB:
			case Build.VERSION_CODES.HONEYCOMB_MR1:
			case Build.VERSION_CODES.HONEYCOMB_MR2:
			case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
			case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
			case Build.VERSION_CODES.JELLY_BEAN:

				// If the CameraInfo class is missing, getCameraInfo stays unusable but later
				// lookups still run.
				try
				{
					CameraReflection.cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");
					CameraReflection.getCameraInfoMethod = CameraReflection.findCameraMethod("getCameraInfo", new Class[] {Integer.TYPE, CameraReflection.cameraInfoClass});
				}
				catch (ClassNotFoundException e)
				{
					e.printStackTrace();
				}
				CameraReflection.getNumberOfCamerasMethod = CameraReflection.findCameraMethod("getNumberOfCameras", null);
				CameraReflection.openMethod = CameraReflection.findCameraMethod("open", new Class[] {Integer.TYPE});
			// Display orientation, smooth zoom and callback buffers start at level 8.
			case Build.VERSION_CODES.FROYO:
				CameraReflection.setDisplayOrientationMethod = CameraReflection.findCameraMethod("setDisplayOrientation", new Class[] {Integer.TYPE});
				CameraReflection.stopSmoothZoomMethod = CameraReflection.findCameraMethod("stopSmoothZoom", null);
				CameraReflection.startSmoothZoomMethod = CameraReflection.findCameraMethod("startSmoothZoom", new Class[] {Integer.TYPE});
				CameraReflection.addCallbackBufferMethod = CameraReflection.findCameraMethod("addCallbackBuffer", new Class[] {byte[].class});
				CameraReflection.setPreviewCallbackWithBufferMethod = CameraReflection.findCameraMethod("setPreviewCallbackWithBuffer", new Class[] {Camera.PreviewCallback.class});
			// Focus cancel and lock/unlock/reconnect start at level 5; lower levels resolve
			// nothing and every wrapper becomes a no-op.
			case Build.VERSION_CODES.ECLAIR:
			case Build.VERSION_CODES.ECLAIR_0_1:
			case Build.VERSION_CODES.ECLAIR_MR1:
				CameraReflection.cancelAutoFocusMethod = CameraReflection.findCameraMethod("cancelAutoFocus", null);
				CameraReflection.lockMethod = CameraReflection.findCameraMethod("lock", null);
				CameraReflection.unlockMethod = CameraReflection.findCameraMethod("unlock", null);
				CameraReflection.reconnectMethod = CameraReflection.findCameraMethod("reconnect", null);
			default:
				break;
		}
	}


	/**
	 * Retrieves number of cameras.
	 *
	 * @return Number of cameras.
	 */
	protected static int getNumberOfCameras()
	{
		if (CameraReflection.getNumberOfCamerasMethod != null)
			try
			{
				final Object value = CameraReflection.getNumberOfCamerasMethod.invoke(null, (Object[])null);

				if (value instanceof Integer)
					return ((Integer)value).intValue();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		// One camera is assumed when the count cannot be obtained, so buildCameraInfos still
		// yields one entry.
		return 1;
	}


	/**
	 * Opens an instance of the identified camera.
	 *
	 * @return The camera object.
	 */
	protected static Camera openCamera(int id)
	{
		if (CameraReflection.openMethod != null)
			try
			{
				Object value = CameraReflection.openMethod.invoke(null, Integer.valueOf(id));

				if (value instanceof Camera)
					return (Camera)value;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		// Null tells open() to fall back to the default camera.
		return null;
	}


	/**
	 * Attempts to invoke a method.
	 *
	 * @param method The method to be invoked.
	 * @param object The object onto which to invoke the method (null for static methods).
	 * @param params The parameters of the method invocation (null if no params).
	 * @return The result of the invoked method (null if failed).
	 */
	private static Object invokeMethod(Method method, Object object, Object[] params)
	{
		if (method != null)
			try
			{
				return method.invoke(object, params);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		// Null means missing method or failed call; callers cannot tell that apart from a void
		// return.
		return null;
	}


	/**
	 * Attempts to search for a camera method by name and list of parameter types.
	 *
	 * @param name The name of the method.
	 * @param params The parameter types of the method (null if no params).
	 * @return The camera method.
	 */
	private static Method findCameraMethod(String name, Class[] params)
	{
		try
		{
			// A null parameter array is accepted by getMethod as a no-argument signature.
			return Camera.class.getMethod(name, params);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Retrieves information about the identified camera.
	 *
	 * @param id The identity of the camera.
	 * @param info The info object to be filled.
	 */
	protected static void getCameraInfo(int id, CameraInfo info)
	{
		// getCameraInfoMethod is not checked; if only its lookup failed, the invoke throws and is
		// caught, leaving info unchanged.
		if (CameraReflection.cameraInfoClass != null)
			try
			{
				Object cameraInfo = CameraReflection.cameraInfoClass.newInstance();

				// The platform method fills the reflected instance, whose fields are then copied
				// into the local CameraInfo.
				CameraReflection.getCameraInfoMethod.invoke(null, id, cameraInfo);

				Field facingField = CameraReflection.cameraInfoClass.getField("facing");
				Field orientationField = CameraReflection.cameraInfoClass.getField("orientation");

				info.facing = facingField.getInt(cameraInfo);
				info.orientation = orientationField.getInt(cameraInfo);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	}


	/**
	 * Attempts to invoke the cancelAutoFocus method.
	 *
	 * @param camera The camera object onto which to invoke the method.
	 */
	protected static void cancelAutoFocus(Camera camera)
	{
		CameraReflection.invokeMethod(CameraReflection.cancelAutoFocusMethod, camera, null);
	}


	/**
	 * Attempts to invoke the setDisplayOrientation method.
	 *
	 * @param camera The camera object onto which to invoke the method.
	 * @param degrees The degrees of rotation.
	 */
	protected static void setDisplayOrientation(Camera camera, int degrees)
	{
		CameraReflection.invokeMethod(CameraReflection.setDisplayOrientationMethod, camera, new Object[] {Integer.valueOf(degrees)});
	}


	/**
	 * Attempts to invoke the setPreviewCallbackWithBuffer method.
	 *
	 * @param camera The camera object onto which to invoke the method.
	 * @param callback The callback function.
	 */
	protected static void setPreviewCallbackWithBuffer(Camera camera, Camera.PreviewCallback callback)
	{
		CameraReflection.invokeMethod(CameraReflection.setPreviewCallbackWithBufferMethod, camera, new Object[] {callback});
	}


	/**
	 * Attempts to invoke the addCallbackBuffer method.
	 *
	 * @param camera The camera object onto which to invoke the method.
	 * @param bytes The callback buffer.
	 */
	protected static void addCallbackBuffer(Camera camera, byte[] bytes)
	{
		CameraReflection.invokeMethod(CameraReflection.addCallbackBufferMethod, camera, new Object[] {bytes});
	}


	/**
	 * Attempts to invoke the lock method.
	 *
	 * @param camera The camera object onto which to invoke the method.
	 */
	protected static void lock(Camera camera)
	{
		CameraReflection.invokeMethod(CameraReflection.lockMethod, camera, null);
	}
}
