package com.alletro;

import com.bravador.util.Logger;

/**
 * Runs autoFocus on a worker thread; the result comes back through onFocus.
 */
class FocusTask
        implements Runnable
{
    final CameraCapture capture;

    FocusTask(CameraCapture capture)
    {
        this.capture = capture;
    }

    @Override
    public void run()
    {
        Logger.info("CameraCapture", "start focusing");
        if (this.capture.device != null)
            this.capture.device.autoFocus(this.capture);
    }
}
