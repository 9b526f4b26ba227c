/*
 * Removes torch from the flash modes of device 33558528 only, so CameraCapture sees torch as
 * unsupported and its torch calls are ignored.
 */
package com.camera.params;

import android.hardware.Camera;

import com.velraria.DeviceHelper;

import java.util.List;

class NoTorchParameters extends CameraParameters
{
    protected NoTorchParameters()
    {
    }

    @Override
    protected void loadModes(Camera.Parameters params, String key, List modes)
    {
        super.loadModes(params, key, modes);
        if ((DeviceHelper.deviceId == 33558528) && ("flash-mode-values".equals(key)))
            modes.remove("torch");
    }
}
