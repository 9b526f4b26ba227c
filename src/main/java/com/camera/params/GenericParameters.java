/*
 * Inherits all CameraParameters behaviour; create returns it for deviceId top byte 16777216.
 */
package com.camera.params;

class GenericParameters extends CameraParameters
{
    protected GenericParameters()
    {
    }
}
