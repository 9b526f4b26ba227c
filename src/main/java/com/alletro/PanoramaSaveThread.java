/*
 * Finishes a panorama on a worker thread: the engine writes a JPEG to a new path, the file gets an
 * 80x80 thumbnail and a database entry, and the media store is told. The outcome goes back through
 * CameraCapture's handler as message 65536 carrying 0 or 1, and panoramaState returns to 0 so a
 * new capture can start.
 */
package com.alletro;

import android.graphics.Bitmap;

import com.landeza.cache.MediaStoreUtils;
import com.bravador.util.ApplicationUtils;
import com.bravador.util.BitmapUtils;
import com.bravador.util.FileUtils;
import com.bravador.util.Logger;
import com.bravador.util.MediaStorage;

import java.io.File;

class PanoramaSaveThread extends Thread
{
    final CameraCapture capture;

    PanoramaSaveThread(CameraCapture capture)
    {
        this.capture = capture;
    }

    @Override
    public void run()
    {
        int status = 1;
        boolean success = false;
        try
        {
            String path = null;
            if (this.capture.panoramaEngine != null)
            {
                // getEffect must run before processFile; it hands the engine the effect id, which
                // CaptureActivity.setEffect keeps in effectId.
                this.capture.panoramaEngine.getEffect(this.capture.effectId);
                path = MediaStorage.newFilePath(MediaStorage.TYPE_JPG);
                // processFile returning 0 counts as success; the engine is closed and dropped
                // either way.
                success = this.capture.panoramaEngine.processFile(path, 90) == 0;
                this.capture.panoramaEngine.close();
                this.capture.panoramaEngine = null;
            }
            if (success)
            {
                this.capture.savedPath = path;
                long time = System.currentTimeMillis();
                // The name is the part after the last separator, e.g. /dir/a.jpg gives a.jpg.
                String name = this.capture.savedPath.substring(this.capture.savedPath.lastIndexOf(File.separator) + 1);
                Bitmap bitmap = BitmapUtils.decodeFile(this.capture.savedPath, 80, 80, Bitmap.Config.ARGB_8888);
                // A failed database insert makes the whole save a failure and skips the
                // media-store step.
                success = ApplicationUtils.acquireDatabase().insertImage(name, time, bitmap);
                ApplicationUtils.releaseDatabase();
                BitmapUtils.recycleBitmap(bitmap);
            }

            if (success)
            {
                MediaStorage.saveCaptureNumber();
                MediaStoreUtils.addImageToMediaStore(ApplicationUtils.getContext(), this.capture.savedPath);
            }
            // The engine's image directory is cleared whether or not the save worked, unless an
            // exception came first.
            FileUtils.deleteAsync(MediaStorage.getImageDir());
        }
        catch (Exception e)
        {
            Logger.verbose("CameraCapture", "Panorama Saveing" + e.getMessage());
        }
        status = success ? 0 : 1;
        this.capture.sendMessage(65536, status, 0, null);
        this.capture.panoramaState = 0;
    }
}
