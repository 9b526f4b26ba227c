/*
 * Receives an autofocus result, the startAutoFocus lock flag, and the capture.
 */
package com.alletro;

public abstract interface AutoFocusListener
{
    public abstract boolean onFocus(boolean isSuccess, boolean isUserSet, CameraCapture capture);
}
