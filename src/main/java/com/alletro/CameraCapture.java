/*
 * Runs one camera device for preview and panorama capture. startPreview opens the camera, sets
 * format, preview size, focus and flash, attaches the surface kept by surfaceCreated, and
 * registers this object for frames and errors; frames are then copied or converted into
 * frameBuffer. startPanorama opens a PanoramaEngine and starts a 50 ms tick in
 * CaptureHandlerCallback that feeds frameBuffer to it, with encoding keeping onPreviewFrame off
 * the buffer meanwhile. stopPanorama hands the engine to PanoramaSaveThread, which reports through
 * the handler; panoramaState goes 0, 1, 2 and back to 0. Autofocus runs through FocusTask on its
 * own thread and returns via onFocus.
 */
package com.alletro;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.b.CameraException;
import com.b.CameraInfo;
import com.b.CameraManager;
import com.b.ErrorListener;
import com.b.ImageFormatUtil;
import com.b.PreviewListener;
import com.b.Size;
import com.camera.params.CameraParameters;
import com.velraria.DeviceHelper;
import com.rensabex.CSConvEngine;
import com.rensabex.PanoramaEngine;
import com.bravador.util.ApplicationUtils;
import com.bravador.util.Logger;
import com.bravador.util.MediaStorage;
import com.bravador.util.OrientationManager;
import com.bravador.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.Iterator;

public class CameraCapture
        implements SurfaceHolder.Callback, com.b.AutoFocusListener, PreviewListener, ErrorListener
{
    /**
     * Built with Handler(Callback), so ticks and save results run on the looper of the thread that
     * constructs this object; worker threads report through it.
     */
    Handler handler = new Handler(new CaptureHandlerCallback(this));
    private SurfaceHolder surfaceHolder;
    private boolean previewing;
    /**
     * Set by the panorama tick around processFrame; while true, onPreviewFrame does not write
     * frameBuffer.
     */
    boolean encoding;
    private CameraParameters parameters;
    private Size previewSize = new Size(640, 480);
    private int previewFormat;
    /**
     * Latest preview frame in the layout the engine was opened with, read by each panorama tick;
     * it only grows, and release drops it.
     */
    byte[] frameBuffer;
    /**
     * The one buffer cycled with the camera in buffered-callback mode.
     */
    private byte[] callbackBuffer;
    /**
     * Passed as the fourth argument of PanoramaEngine.open when a panorama starts; setFps replaces
     * the constructor's value.
     */
    private int fps;
    /**
     * 0 idle, 1 capturing with ticks running, 2 saving; PanoramaSaveThread puts it back to 0.
     */
    int panoramaState;
    PanoramaEngine panoramaEngine;
    FrameListener frameListener;
    ResultListener resultListener;
    private AutoFocusListener focusListener;
    CameraManager device;
    int effectId = 0;
    int rotation;
    String savedPath;
    private boolean frontCamera = false;
    private boolean startFailed;
    private boolean torchSupported;
    private boolean autoFocusSupported;
    /**
     * True from startAutoFocus until onFocus or cancelFocus, so overlapping focus requests are
     * refused.
     */
    private boolean focusing;
    /**
     * The flag given to startAutoFocus, reported back to the focus listener as isUserSet.
     */
    private boolean focusLocked;
    /**
     * While true, startPreview and startAutoFocus do not start, frames are not copied, and save
     * results are not delivered.
     */
    boolean paused;

    public CameraCapture()
    {
        // The fps field starts from the orientation rotation value and is later passed to the
        // engine as its skip-frame value.
        this.fps = OrientationManager.getInstance().getRotation();
    }

    /**
     * Lets worker threads such as PanoramaSaveThread hand results to the handler's thread; does
     * nothing without a handler.
     */
    final void sendMessage(int what, int arg1, int arg2, Object obj)
    {
        if (this.handler != null)
        {
            this.handler.sendMessage(this.handler.obtainMessage(what, arg1, arg2, obj));
        }
    }

    /**
     * Maps engine direction codes 1 to 4 onto 243, 241, 242 and 244 for the frame listener; any
     * other value, e.g. 0, gives 240.
     */
    final int toPanoramaDirection(int engineDirection)
    {
        int i;
        switch (engineDirection)
        {
            case 1:
                i = 243;
                break;
            case 2:
                i = 241;
                break;
            case 3:
                i = 242;
                break;
            case 4:
                i = 244;
                break;
            default:
                i = 240;
                break;
        }
        return i;
    }

    /**
     * Overrides the driver-reported format for two device ids, the first only below Gingerbread;
     * onPreviewFrame picks its conversion from the result.
     */
    private static int fixPreviewFormat(int format)
    {
        switch (DeviceHelper.deviceId)
        {
            case 16777225:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
                    format = 18;
                break;
            case 50333824:
                format = 842094176;
                break;
            default:
                break;
        }
        return format;
    }

    /**
     * Opens the front or back camera per frontCamera only when no device is held, so repeated
     * calls reuse the open device; returns whether one is held.
     */
    private boolean openCamera()
            throws CameraException
    {
        Logger.verbose("CameraCapture", "openCamera");
        if (this.device == null)
        {
            if (this.frontCamera)
                this.device = CameraManager.openFrontCamera();
            else
                this.device = CameraManager.openBackCamera();
        }
        // Re-read from CameraManager so the flag follows the camera actually opened.
        this.frontCamera = CameraManager.isFrontCamera();
        return this.device != null;
    }

    /**
     * Releases the device and the parameter wrapper and clears previewing; with nothing open it
     * only clears the flag.
     */
    private void closeDevice()
    {
        Logger.verbose("CameraCapture", "closeDevice");
        if (this.device != null)
        {
            this.device.lockCamera();
            this.device.release();
            this.device = null;
        }
        if (this.parameters != null)
        {
            this.parameters.reset();
            this.parameters = null;
        }
        this.previewing = false;
    }

    /**
     * On failure the device is closed; inside startPreview the next direct device call then
     * throws, and its catch resets everything and returns false.
     */
    private void setPreviewDisplay(SurfaceHolder holder)
    {
        if ((this.device != null) && (!this.device.setPreviewDisplay(holder)))
        {
            closeDevice();
            Logger.error("CameraCapture", "setPreviewDisplay failed");
        }
    }

    /**
     * Null detaches frames; on API 8 and later a listener gets buffered callbacks with one
     * reusable buffer, on earlier releases a plain listener.
     */
    private void setPreviewCallback(PreviewListener listener)
    {
        if (this.device != null)
        {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            {
                if (listener != null)
                {
                    // E.g. at 12 bits per pixel, 640x480 needs 12 * 307200 / 8 = 460800 bytes.
                    int bufferSize = ImageFormatUtil.getBitsPerPixel(this.previewFormat) * (this.previewSize.width * this.previewSize.height) / 8;
                    // Reallocates only when the buffer is missing or too small, so restarts at the
                    // same size reuse it.
                    if ((this.callbackBuffer == null) || (this.callbackBuffer.length < bufferSize))
                        this.callbackBuffer = new byte[bufferSize];
                    this.device.setPreviewCallbackWithBuffer(listener);
                    // Only this one buffer is queued; onPreviewFrame queues it again after each
                    // frame.
                    this.device.addCallbackBuffer(this.callbackBuffer);
                }
                else
                {
                    this.device.setPreviewCallbackWithBuffer(null);
                }
            }
            else
            {
                this.device.setPreviewListener(listener);
            }
        }
    }

    /**
     * Builds the parameter wrapper, asks for NV21, records focus and torch support and reads back
     * the format the camera kept.
     */
    private void setupParameters()
    {
        if (this.device != null)
        {
            try
            {
                this.parameters = this.device.getHelper();
                if (this.parameters != null)
                {
                    this.parameters.setPreviewFormat(ImageFormat.NV21);
                    this.autoFocusSupported = this.parameters.isFocusModeSupported("auto");
                    this.torchSupported = this.parameters.isFlashModeSupported("torch");
                    // Read back because a rejected NV21 request leaves the camera's own format in
                    // place.
                    this.previewFormat = this.parameters.getPreviewFormat();
                }
            }
            catch (Exception e)
            {
                Logger.error("CameraCapture", e.getMessage());
            }
            // Runs even after an exception, so the device-specific format overrides still apply.
            this.previewFormat = fixPreviewFormat(this.previewFormat);
        }
    }

    /**
     * Needs parameters from setupParameters; startPreview calls the two in that order.
     */
    private void chooseBestPreviewSize()
    {
        int bestWidthDiff = Integer.MAX_VALUE;
        double bestRatioDiff = Double.MAX_VALUE;
        int bestHeightDiff = Integer.MAX_VALUE;
        // Targets are the screen size with width and height swapped, except 640x480 on two device
        // groups.
        int targetWidth = ApplicationUtils.getScreenHeight();
        int targetHeight = ApplicationUtils.getScreenWidth();
        if (DeviceHelper.getDeviceType() == 117440512)
        {
            targetWidth = 640;
            targetHeight = 480;
        }
        else if (DeviceHelper.deviceId == 50333824)
        {
            targetWidth = 640;
            targetHeight = 480;
        }
        ArrayList sizes = this.parameters.getPreviewSizes();

        // a size is taken when it is at least as close as the best so far in two of width, height and aspect ratio
        Iterator it = sizes.iterator();
        while (it.hasNext())
        {
            Size size = (Size)it.next();
            int score = 0;
            int widthDiff = Math.abs(size.width - targetWidth);
            int heightDiff = Math.abs(size.height - targetHeight);
            double ratio = 1.0 * size.width * targetHeight / (size.height * targetWidth);
            if (widthDiff <= bestWidthDiff)
                score = 1;
            if (heightDiff <= bestHeightDiff)
                score++;
            if (Math.abs(ratio - 1.0D) < bestRatioDiff)
                score++;
            // Taking a size overwrites all three best values, even one that got worse. E.g. target
            // 800x480 over 1280x720, 800x480, 640x480: 1280x720 scores 3 (ratio 1.067), 800x480
            // scores 3 with every difference 0, 640x480 scores 1, so 800x480 is kept.
            if (score > 1)
            {
                bestWidthDiff = widthDiff;
                bestRatioDiff = Math.abs(ratio - 1.0D);
                bestHeightDiff = heightDiff;
                this.previewSize.set(size);
            }
        }
        this.parameters.setPreviewSize(this.previewSize.width, this.previewSize.height);
        // Reads back the size the camera accepted, which may differ from the request.
        this.previewSize = this.parameters.getPreviewSize();
        Logger.verbose("CameraCapture", "preview size = " + this.previewSize.toString());
        this.parameters.setPreviewFormat(ImageFormat.NV21);
        // Focus and flash change only if the camera listed the mode; flash comes from the
        // flash_mode preference, default off, and also needs torch support.
        this.parameters.setFocusMode("auto");
        setFlashMode(PreferenceHelper.getString("flash_mode", "off"));
    }

    public void setFps(int fps)
    {
        this.fps = fps;
    }

    /**
     * Both listed camera errors report -1 to the result listener; other codes are ignored.
     */
    @Override
    public void onError(int error, CameraManager camera)
    {
        switch (error)
        {
            case Camera.CAMERA_ERROR_UNKNOWN:
                Logger.error("CameraCapture", "CAMERA_ERROR_UNKNOWN");
                if (this.resultListener != null)
                    this.resultListener.onResult(-1, 0, this);
                break;
            case Camera.CAMERA_ERROR_SERVER_DIED:
                Logger.error("CameraCapture", "CAMERA_ERROR_SERVER_DIED");
                if (this.resultListener != null)
                    this.resultListener.onResult(-1, 0, this);
                break;
            default:
                break;
        }
    }

    public void setPictureCallback(ResultListener resultListener)
    {
        this.resultListener = resultListener;
    }

    public void setFocusListener(AutoFocusListener focusListener)
    {
        this.focusListener = focusListener;
    }

    public void setFrameListener(FrameListener frameListener)
    {
        this.frameListener = frameListener;
    }

    /**
     * Ignored without torch support or parameters; CameraParameters also ignores modes the camera
     * did not list.
     */
    public void setFlashMode(String mode)
    {
        if ((this.torchSupported) && (this.parameters != null))
            this.parameters.setFlashMode(mode);
    }

    public void setPaused(boolean paused)
    {
        this.paused = paused;
    }

    /**
     * Clears focusing so startAutoFocus can run again, then reports success and the request's lock
     * flag to the focus listener.
     */
    @Override
    public void onFocus(boolean success, CameraManager camera)
    {
        Logger.info("CameraCapture", "onAutoFocus");
        this.focusing = false;
        boolean locked = this.focusLocked;
        if (DeviceHelper.getDeviceType() == 33554432)
            cancelFocus();
        if (this.focusListener != null)
            this.focusListener.onFocus(success, locked, this);
    }

    @Override
    public void onPreviewFrame(byte[] data, CameraManager camera)
    {
        // A paused frame is skipped, but the buffer is still re-queued below.
        if (!this.paused)
        {
            // Grows to the incoming frame size; a smaller later frame reuses the larger buffer.
            if ((this.frameBuffer == null) || (this.frameBuffer.length < data.length))
                this.frameBuffer = new byte[data.length];
            // Frames arriving while the engine is processing are dropped rather than overwriting
            // its input.
            if ((this.frameBuffer != null) && (!this.encoding))
            {
                // Three source formats are converted by CSConvEngine to target code 4115, the same
                // code startPanorama passes to PanoramaEngine.open; other formats are copied byte
                // for byte.
                if (this.previewFormat != 18)
                    if (this.previewFormat != 842094176)
                        if (this.previewFormat != ImageFormat.YV12)
                        {
                            System.arraycopy(data, 0, this.frameBuffer, 0, data.length);
                        }
                        else
                        {
                            CSConvEngine.convertBB(data, this.frameBuffer, 4097, 4115, this.previewSize.width, this.previewSize.height);
                        }
                    else
                    {
                        CSConvEngine.convertBB(data, this.frameBuffer, 4098, 4115, this.previewSize.width, this.previewSize.height);
                    }
                else
                    CSConvEngine.convertBB(data, this.frameBuffer, 4114, 4115, this.previewSize.width, this.previewSize.height);
            }
        }
        // hand the buffer back to the camera for the next frame
        if (this.callbackBuffer != null)
            camera.addCallbackBuffer(this.callbackBuffer);
    }

    public boolean isPreviewing()
    {
        return this.previewing;
    }

    /**
     * Re-reads support from the current parameters when present, otherwise returns the last known
     * value.
     */
    public boolean isTorchSupported(Context context)
    {
        if (this.parameters != null)
            this.torchSupported = this.parameters.isFlashModeSupported("torch");
        return this.torchSupported;
    }

    /**
     * Combines screen rotation with the sensor mounting angle; e.g. a back sensor at 90 with
     * ROTATION_0 gives (360 + 90 - 0) % 360 = 90.
     */
    public void setDisplayOrientation(int orientation)
    {
        int degrees = 0;
        if (this.device != null)
        {
            switch (orientation)
            {
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    break;
            }
            CameraInfo info = this.device.getCameraInfo();
            if (info != null)
            {
                int result;
                // Front cameras are mirrored, so the sum is negated: sensor 270 at ROTATION_90
                // gives (360 - (90 + 270) % 360) % 360 = 0.
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                    result = (360 - (degrees + info.orientation) % 360) % 360;
                else
                    result = (360 + (info.orientation - degrees)) % 360;
                this.device.setDisplayOrientation(result);
            }
        }
    }

    public boolean isFrontCamera()
    {
        return this.frontCamera;
    }

    public boolean isFlashModeSupported(String mode)
    {
        boolean supported = false;
        if (this.parameters != null)
            supported = this.parameters.isFlashModeSupported(mode);
        return supported;
    }

    /**
     * Returns false when paused, when auto focus is unsupported, or while a request runs;
     * otherwise starts a FocusTask thread and returns true.
     */
    public boolean startAutoFocus(boolean locked)
    {
        boolean started = false;
        if ((!this.paused) && (this.autoFocusSupported) && (!this.focusing))
        {
            this.focusLocked = locked;
            // Set before the thread starts so a second call made meanwhile is refused.
            this.focusing = true;
            new Thread(new FocusTask(this)).start();
            started = true;
        }
        return started;
    }

    public String getSavedPath()
    {
        return this.savedPath;
    }

    /**
     * Stores the device rotation (0..270) as its quarter-turn index plus one, so 0 means nothing
     * pending; the frame loop hands the index to the engine once.
     */
    public void setRotation(int degrees)
    {
        // E.g. 270 gives 4 and 0 gives 1, which the tick turns into setSkipFrame(3) or
        // setSkipFrame(0).
        this.rotation = degrees / 90 + 1;
    }

    public void setEffect(int effectId)
    {
        this.effectId = effectId;
    }

    public void setTorch(boolean on)
    {
        if ((this.torchSupported) && (this.parameters != null))
        {
            this.parameters.setFlashMode(on ? "torch" : "off");
        }
    }

    /**
     * Reads the live size from the parameters when held; after release this is the restored
     * 640x480.
     */
    public Size getPreviewSize()
    {
        return this.parameters != null ? this.parameters.getPreviewSize() : this.previewSize;
    }

    public void reset()
    {
        release();
    }

    /**
     * Frees buffers and restores the 640x480 default, then stops preview and panorama before
     * closing the device, since stopPreview needs the device open.
     */
    public void release()
    {
        this.frameBuffer = null;
        this.callbackBuffer = null;
        this.previewSize.width = 640;
        this.previewSize.height = 480;
        stopPreview();
        closeDevice();
    }

    /**
     * Returns true at once when already previewing. The camera is opened even when paused, but
     * setup is skipped and false returned. CameraException from opening propagates; a failure
     * during setup releases everything and returns false.
     */
    public boolean startPreview()
            throws CameraException
    {
        boolean started = false;
        Logger.verbose("CameraCapture", "startPreview");
        if (this.previewing)
        {
            started = this.previewing;
        }
        else if (openCamera() && !this.paused)
        {
            // A new preview starts with no panorama.
            this.panoramaState = 0;
            try
            {
                this.device.lockCamera();
                setupParameters();
                chooseBestPreviewSize();
                setPreviewDisplay(this.surfaceHolder);
                setPreviewCallback(this);
                this.device.setErrorListener(this);
                // Checked again just before starting, so a pause set during setup leaves the
                // preview stopped.
                if (!this.paused)
                {
                    this.device.startPreview();
                    this.previewing = true;
                    this.startFailed = false;
                }
            }
            catch (Throwable t)
            {
                this.startFailed = true;
                // reset calls release, which closes the device, so the next start opens it again.
                reset();
                Logger.error("CameraCapture", "startPreview failed");
            }
            started = this.previewing;
        }
        return started;
    }

    /**
     * Ends any running panorama first, then, only while previewing, turns the torch off, cancels
     * focus and detaches frames and errors before stopping; failures are only logged.
     */
    public void stopPreview()
    {
        Logger.verbose("CameraCapture", "stopPreview");
        // stopPanorama starts the save for a capture in progress, so stopping preview still saves
        // it.
        stopPanorama();
        if ((this.device != null) && (this.previewing))
        {
            try
            {
                setTorch(false);
                cancelFocus();
                setPreviewCallback(null);
                this.device.setErrorListener(null);
                if (this.previewing)
                {
                    this.device.stopPreview();
                    this.previewing = false;
                }
            }
            catch (Throwable t)
            {
                Logger.error("CameraCapture", "stopPreview failed");
            }
        }
    }

    /**
     * Does nothing unless previewing; from state 0 it opens a new engine at the preview size and
     * moves to 1 only when open returns 0. Returns the resulting state.
     */
    public int startPanorama()
    {
        int state;
        if (!this.previewing)
        {
            state = this.panoramaState;
        }
        else
        {
            if (this.panoramaState == 0)
            {
                int width = this.previewSize.width;
                int height = this.previewSize.height;
                // Clears any rotation set before the capture so the tick applies no old skip-frame
                // value.
                this.rotation = 0;
                String imageDir = MediaStorage.getImageDir();
                this.panoramaEngine = new PanoramaEngine();

                if (this.panoramaEngine.open(4115, width, height, this.fps, imageDir) == 0)
                {
                    // Front-camera frames go to the engine with flip mode 1.
                    this.panoramaEngine.setFlipMode(this.frontCamera ? 1 : 0);
                    // First tick in 50 ms; each tick posts the next.
                    this.handler.sendEmptyMessageDelayed(65537, 50L);
                    this.panoramaState = 1;
                }
            }
            state = this.panoramaState;
        }
        return state;
    }

    /**
     * Acts only in state 1: stops the ticks, moves to 2 and starts the save thread; any other
     * state is returned unchanged.
     */
    public int stopPanorama()
    {
        int state;
        if (this.panoramaState != 1)
        {
            state = this.panoramaState;
        }
        else
        {
            // Removing pending ticks keeps processFrame from running again while the engine is
            // saved and closed.
            if (this.handler != null)
                this.handler.removeMessages(65537);
            this.panoramaState = 2;
            new PanoramaSaveThread(this).start();
            state = this.panoramaState;
        }
        return state;
    }

    /**
     * Cancels only a request this object started; clearing focusing also lets startAutoFocus run
     * again.
     */
    public void cancelFocus()
    {
        if (this.focusing)
        {
            this.focusing = false;
            if (this.device != null)
                this.device.cancelAutoFocus();
        }
    }

    public int getPanoramaState()
    {
        return this.panoramaState;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        if (holder.getSurface() == null)
        {
            Logger.debug("CameraCapture", "holder.getSurface() == null");
        }
        else
        {
            Logger.info("CameraCapture", "surfaceChanged:" + width + "x" + height);
            // Re-attaches the display only while the surface is being created, not paused, and a
            // device is open.
            if ((!this.paused) && (this.device != null) && (holder.isCreating()))
                setPreviewDisplay(holder);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        Logger.info("CameraCapture", "surfaceCreated");
        // Kept for startPreview, which attaches this holder to the camera.
        this.surfaceHolder = holder;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Logger.info("CameraCapture", "surfaceDestroyed");
        // Preview stops before the holder is dropped, since its surface is going away.
        stopPreview();
        this.surfaceHolder = null;
    }
}
