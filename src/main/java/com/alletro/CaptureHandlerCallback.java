/*
 * Handles CameraCapture's two handler messages: the panorama tick, which feeds the latest frame to
 * the engine and reports to the frame listener, and the save result, passed to the result
 * listener.
 */
package com.alletro;

import android.os.Handler;
import android.os.Message;

class CaptureHandlerCallback
        implements Handler.Callback
{
    final CameraCapture capture;

    CaptureHandlerCallback(CameraCapture capture)
    {
        this.capture = capture;
    }

    // 65537 feeds the current frame to the panorama engine every 50 ms, 65536 reports the save result
    @Override
    public boolean handleMessage(Message message)
    {
        switch (message.what)
        {
            case 65537:
                if ((this.capture.panoramaState == 1) && (this.capture.panoramaEngine != null))
                {
                    // Posted before processing, so the loop runs until ticks are removed or the
                    // state leaves 1.
                    this.capture.handler.sendEmptyMessageDelayed(65537, 50L);
                    // A pending rotation is applied once: e.g. rotation 4 (from 270 degrees) gives
                    // setSkipFrame(3), then 0 marks it used.
                    if (this.capture.rotation > 0)
                    {
                        this.capture.panoramaEngine.setSkipFrame(this.capture.rotation - 1);
                        this.capture.rotation = 0;
                    }
                    // While encoding is true, onPreviewFrame leaves frameBuffer alone, so the
                    // engine reads a stable frame.
                    this.capture.encoding = true;
                    int result = this.capture.panoramaEngine.processFrame(this.capture.frameBuffer);
                    this.capture.encoding = false;
                    int engineDirection = this.capture.panoramaEngine.getDirection();
                    int direction = this.capture.toPanoramaDirection(engineDirection);

                    if (this.capture.frameListener != null)
                        this.capture.frameListener.onFrame(direction, result, this.capture);
                }
                break;
            case 65536:
                // arg1 is 0 for a saved panorama and 1 otherwise; the result is dropped while
                // paused.
                if (!this.capture.paused)
                {
                    if (this.capture.resultListener != null)
                        this.capture.resultListener.onResult(message.arg1, 0, this.capture);
                }
                break;
            default:
                break;
        }

        return true;
    }
}
