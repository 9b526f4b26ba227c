/*
 * Receives -1 on camera errors, or the panorama save status 0 or 1.
 */
package com.alletro;

public abstract interface ResultListener
{
    public abstract boolean onResult(int result, int extra, CameraCapture capture);
}
