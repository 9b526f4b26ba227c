/*
 * Inherits all CameraParameters behaviour; create returns it for deviceId top byte 117440512.
 */
package com.camera.params;

class FallbackParameters extends CameraParameters
{
    protected FallbackParameters()
    {
    }
}
