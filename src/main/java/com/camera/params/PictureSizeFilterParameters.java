/*
 * On device 83886144 with the front camera open, drops 1280x960 from the filtered picture sizes
 * after the base loader runs; the unfiltered list keeps it.
 */
package com.camera.params;

import android.hardware.Camera;

import com.b.CameraManager;
import com.b.Size;
import com.velraria.DeviceHelper;

import java.util.Iterator;

class PictureSizeFilterParameters extends CameraParameters
{
    protected PictureSizeFilterParameters()
    {
    }

    @Override
    protected void loadPictureSizes(Camera.Parameters params)
    {
        super.loadPictureSizes(params);
        if ((CameraManager.isFrontCamera()) && (DeviceHelper.deviceId == 83886144))
        {
            Iterator iterator = this.pictureSizesFiltered.iterator();
            while (iterator.hasNext())
            {
                Size size = (Size)iterator.next();
                if ((size.width == 1280) && (size.height == 960))
                {
                    // Returning right after the removal means the iterator is never advanced over
                    // the changed list; only the first match goes.
                    this.pictureSizesFiltered.remove(size);
                    return;
                }
            }
        }
    }
}
