/*
 * Wraps the open camera's Camera.Parameters: the constructor parses supported preview and picture
 * sizes, flash, focus, camera, scene and meter modes and zoom ratios into lists, and each setter
 * changes one value and pushes the whole set to the camera at once. When the camera rejects a set,
 * the wrapper takes the camera's current parameters so its copy matches the device. create chooses
 * a subclass by the top byte of DeviceHelper.deviceId; subclasses override at most the list
 * loaders. After reset, setters do nothing and lists are empty.
 */
package com.camera.params;

import android.hardware.Camera;

import com.b.CameraManager;
import com.b.Size;
import com.velraria.DeviceHelper;
import com.bravador.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class CameraParameters {
    /**
     * Working copy edited by each setter and re-applied; null when no camera was found or after
     * reset.
     */
    private Camera.Parameters cameraParams;
    /**
     * Deduplicated and sorted largest first; these unfiltered lists are what getPreviewSizes
     * copies.
     */
    protected ArrayList previewSizes;
    protected ArrayList pictureSizes;
    /**
     * Aspect-filtered subsets of the size lists, holding at least one entry after a load.
     */
    protected ArrayList previewSizesFiltered;
    protected ArrayList pictureSizesFiltered;
    protected ArrayList flashModes;
    protected ArrayList focusModes;
    protected ArrayList zoomRatios;
    protected ArrayList cameraModes;
    protected ArrayList sceneModes;
    protected ArrayList meterModes;

    /**
     * With no open camera, cameraParams stays null and the lists stay empty, so setters do nothing
     * and size getters return 640x480. The loaders are overridable and called here, so a subclass
     * override runs before that subclass's own field initializers.
     */
    protected CameraParameters()
    {
        this.previewSizes = new ArrayList();
        this.pictureSizes = new ArrayList();
        this.previewSizesFiltered = new ArrayList();
        this.pictureSizesFiltered = new ArrayList();
        this.flashModes = new ArrayList();
        this.focusModes = new ArrayList();
        this.zoomRatios = new ArrayList();
        this.cameraModes = new ArrayList();
        this.sceneModes = new ArrayList();
        this.meterModes = new ArrayList();

        Camera camera = CameraManager.getCamera();
        if (camera != null)
        {
            // Assigned before the loaders because their fallback getPreviewSize and getPictureSize
            // read it.
            this.cameraParams = camera.getParameters();
            Logger.verbose("CameraParameters", this.cameraParams.flatten());
            loadPreviewSizes(this.cameraParams);
            loadPictureSizes(this.cameraParams);
            loadModes(this.cameraParams, "focus-mode-values", this.focusModes);
            loadModes(this.cameraParams, "flash-mode-values", this.flashModes);
            loadModes(this.cameraParams, "camera-mode-values", this.cameraModes);
            loadModes(this.cameraParams, "scene-mode-values", this.sceneModes);
            loadModes(this.cameraParams, "meter-mode-values", this.meterModes);
            loadIntModes(this.cameraParams, "zoom-ratios", this.zoomRatios);
        }
    }

    /**
     * Keys on the top byte only: e.g. 33558528 & 0xFF000000 is 33554432, giving NoTorchParameters,
     * and 83886144 masks to 83886080, giving PictureSizeFilterParameters; unlisted bytes get the
     * base class.
     */
    public static CameraParameters create()
    {
        switch (0xFF000000 & DeviceHelper.deviceId)
        {
            default:
                return new CameraParameters();
            case 16777216:
                return new GenericParameters();
            case 33554432:
                return new NoTorchParameters();
            case 83886080:
                return new PictureSizeFilterParameters();
            // This case has no return of its own and falls through to FallbackParameters.
            case 117440512:
        }
        return new FallbackParameters();
    }

    /**
     * Keeps 4:3, 16:9 and sizes with both sides multiples of 100, appending to filtered without
     * clearing it. E.g. 640x480 passes (640*3 == 480*4) and 1280x720 passes (1280*9 == 720*16);
     * 176x144 fails and is added only by the 16-pixel pass when nothing passed the first.
     */
    private void filterSizes(ArrayList sizes, ArrayList filtered)
    {
        for (int i = 0; i < sizes.size(); i++)
        {
            Size size = (Size)sizes.get(i);
            if ((size.width * 3 == size.height * 4) || (size.width * 9 == size.height * 16) || ((size.width % 100 == 0) && (size.height % 100 == 0)))
                filtered.add(size);
        }
        // no size with a common aspect ratio: fall back to sizes aligned to 16 pixels
        if (filtered.size() == 0)
        {
            for (int i = 0; i < sizes.size(); i++)
            {
                Size size = (Size)sizes.get(i);
                if ((size.width % 16 == 0) && (size.height % 16 == 0))
                    filtered.add(size);
            }
        }
    }

    /**
     * Applies at once; if the camera rejects it, cameraParams becomes the camera's current set, so
     * getPreviewFormat shows what was accepted.
     */
    public void setPreviewFormat(int format)
    {
        if (this.cameraParams != null)
        {
            this.cameraParams.setPreviewFormat(format);
            this.cameraParams = applyParameters(this.cameraParams);
        }
    }

    /**
     * Same apply-or-reload path as setPreviewFormat, so getPreviewSize afterwards reports the size
     * the camera kept.
     */
    public void setPreviewSize(int width, int height)
    {
        if (this.cameraParams != null)
        {
            this.cameraParams.setPreviewSize(width, height);
            this.cameraParams = applyParameters(this.cameraParams);
        }
    }

    /**
     * Parses, deduplicates and sorts the advertised sizes; with none, the current preview size is
     * added, so the list is non-empty unless an exception came first.
     */
    protected void loadPreviewSizes(Camera.Parameters params)
    {
        try
        {
            this.previewSizes.clear();
            String str = params.get("preview-size-values");
            Logger.verbose("CameraParameters", "preview Sizes = " + str);
            parseSizes(str, this.previewSizes);
            sortSizes(this.previewSizes);
            if (this.previewSizes.size() == 0)
                this.previewSizes.add(getPreviewSize());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Runs even when parsing threw, so the filtered list is filled from whatever was parsed.
        filterSizes(this.previewSizes, this.previewSizesFiltered);
        if (this.previewSizesFiltered.size() == 0)
            this.previewSizesFiltered.add(getPreviewSize());
    }

    /**
     * Splits the comma list, e.g. "auto,macro" adds auto and macro; a missing key or the value
     * unsupported adds nothing, and entries are appended to what the list already holds.
     */
    protected void loadModes(Camera.Parameters params, String key, List modes)
    {
        String str;
        if (params != null)
        {
            str = params.get(key);
            Logger.verbose("CameraParameters", key + " Modes = " + str);
            if ((str != null) && (!str.equals("unsupported")))
            {
                int i = 0;
                String[] values = str.split(",");
                int count = values.length;
                while (true)
                {
                    if (i >= count)
                        return;
                    modes.add(values[i]);
                    i++;
                }
            }
        }
    }

    /**
     * Shared by setFlashMode and setFocusMode; does nothing without parameters.
     */
    public void setParameter(String key, String value)
    {
        if (this.cameraParams != null)
        {
            this.cameraParams.set(key, value);
            this.cameraParams = applyParameters(this.cameraParams);
        }
    }

    /**
     * E.g. "640x480,320x240": the first end is 7, giving "640x480" and start 8; indexOf then finds
     * no comma, end becomes 15, the length, so "320x240" is taken and the loop stops.
     */
    protected void parseSizes(String str, ArrayList sizes)
    {
        if ((str != null) && (str.length() > 0))
        {
            int start = 0;
            int end;
            do
            {
                end = str.indexOf(",", start);
                if (end == -1)
                    end = str.length();
                Size size = new Size(str.substring(start, end));
                // Pieces with a non-positive side, and sizes already in the list, are skipped.
                if ((size != null) && (size.width > 0) && (size.height > 0) && (!sizes.contains(size)))
                    sizes.add(size);
                start = end + 1;
            }
            while (end != str.length());
        }
    }

    // insertion sort, largest width first, then largest height
    protected void sortSizes(ArrayList sizes)
    {
        // E.g. [640x480, 1280x720, 1280x960] becomes [1280x960, 1280x720, 640x480]; equal sizes
        // keep their order.
        int i = 1;
        while (true)
        {
            if (i >= sizes.size())
                return;
            Size current = (Size)sizes.get(i);
            int j = i - 1;
            while (true)
            {
                if (j >= 0)
                {
                    Size previous = (Size)sizes.get(j);
                    if ((current.width > previous.width) || ((current.width == previous.width) && (current.height > previous.height)))
                    {
                        sizes.set(j + 1, previous);
                        sizes.set(j, current);
                        j--;
                        continue;
                    }
                }
                i++;
                break;
            }
        }
    }

    public boolean isFlashModeSupported(String mode)
    {
        return this.flashModes.contains(mode);
    }

    /**
     * Returns defaultValue both without parameters and when the key is absent.
     */
    public String getParameter(String key, String defaultValue)
    {
        String str = defaultValue;
        if (this.cameraParams != null)
            str = this.cameraParams.get(key);
        return str == null ? defaultValue : str;
    }

    /**
     * CameraCapture.closeDevice calls this and then drops the instance.
     */
    public void reset()
    {
        this.cameraParams = null;
        this.previewSizes.clear();
        this.pictureSizes.clear();
        this.previewSizesFiltered.clear();
        this.pictureSizesFiltered.clear();
        this.focusModes.clear();
        this.flashModes.clear();
        this.zoomRatios.clear();
        this.cameraModes.clear();
        this.sceneModes.clear();
        this.meterModes.clear();
    }

    protected void loadPictureSizes(Camera.Parameters params)
    {
        try
        {
            this.pictureSizes.clear();
            String str = params.get("picture-size-values");
            Logger.verbose("CameraParameters", "picture Sizes = " + str);
            parseSizes(str, this.pictureSizes);
            sortSizes(this.pictureSizes);
            if (this.pictureSizes.size() == 0)
                this.pictureSizes.add(getPictureSize());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        filterSizes(this.pictureSizes, this.pictureSizesFiltered);
        if (this.pictureSizesFiltered.size() == 0)
            this.pictureSizesFiltered.add(getPictureSize());
    }

    /**
     * E.g. "100,114,abc" adds 100 and 114; a missing key or unsupported adds nothing.
     */
    protected void loadIntModes(Camera.Parameters params, String key, List values)
    {
        String str;
        if (params != null)
        {
            str = params.get(key);
            Logger.verbose("CameraParameters", key + " Modes = " + str);
            if ((str != null) && (!str.equals("unsupported")))
            {
                String[] items = str.split(",");
                int count = items.length;
                int j = 0;
                while (true)
                {
                    if (j >= count)
                        return;
                    String s = items[j];
                    try
                    {
                        values.add(Integer.valueOf(Integer.parseInt(s)));
                    }
                    catch (NumberFormatException e)
                    {
                        // entries that are not numbers are skipped
                    }
                    j++;
                }
            }
        }
    }

    /**
     * Modes the camera did not list are ignored, so nothing is sent for them.
     */
    public void setFlashMode(String mode)
    {
        if (this.flashModes.contains(mode))
            setParameter("flash-mode", mode);
    }

    /**
     * 0 when no parameters are held.
     */
    public int getPreviewFormat()
    {
        int i = 0;
        if (this.cameraParams != null)
            i = this.cameraParams.getPreviewFormat();
        return i;
    }

    /**
     * Pushes params to the camera; if setParameters throws, the camera's current parameters come
     * back instead, so the caller's copy loses the rejected change. With no camera, params comes
     * back as given.
     */
    protected Camera.Parameters applyParameters(Camera.Parameters params)
    {
        Camera camera = CameraManager.getCamera();
        if (camera != null)
        {
            try
            {
                camera.setParameters(params);
            }
            catch (Exception e)
            {
                Logger.error("CameraParameters", "setParameters " + e.getMessage());
                params = camera.getParameters();
            }
        }
        return params;
    }

    public boolean isFocusModeSupported(String mode)
    {
        return this.focusModes.contains(mode);
    }

    /**
     * Prefers the raw preview-size string, then the API getter; without parameters or on any
     * exception it returns 640x480.
     */
    public Size getPreviewSize()
    {
        if (this.cameraParams != null)
        {
            try
            {
                String str = this.cameraParams.get("preview-size");
                if (str != null)
                    return new Size(str);
                Camera.Size cameraSize = this.cameraParams.getPreviewSize();
                return new Size(cameraSize.width, cameraSize.height);
            }
            catch (Exception e)
            {
                // fall through to the default size
            }
        }
        return new Size(640, 480);
    }

    public void setFocusMode(String mode)
    {
        if (this.focusModes.contains(mode))
            setParameter("focus-mode", mode);
    }

    /**
     * Same order as getPreviewSize but reads the picture-size key through getParameter.
     */
    public Size getPictureSize()
    {
        if (this.cameraParams != null)
        {
            try
            {
                String str = getParameter("picture-size", null);
                if (str != null)
                    return new Size(str);
                Camera.Size cameraSize = this.cameraParams.getPictureSize();
                return new Size(cameraSize.width, cameraSize.height);
            }
            catch (Exception e)
            {
                // fall through to the default size
            }
        }
        return new Size(640, 480);
    }

    /**
     * Removing or reordering entries in the returned list leaves the stored, unfiltered list
     * unchanged.
     */
    public ArrayList getPreviewSizes()
    {
        return new ArrayList(this.previewSizes);
    }
}
