/*
 * Receives each panorama tick's direction code, engine frame result, and the capture.
 */
package com.alletro;

public abstract interface FrameListener
{
    public abstract boolean onFrame(int direction, int result, CameraCapture capture);
}
