/*
 * Prepares the camera and logs the result of prepareCamera. It then starts the camera preview when
 * the activity's paused flag is set, logging a CameraException instead of letting it escape the
 * runnable.
 */
package panorama.activity;

import android.util.Log;

import com.b.CameraException;

class PreviewStartRunnable implements Runnable {
    final CaptureActivity activity;

    PreviewStartRunnable(CaptureActivity activity) {
    	this.activity = activity;
	}
	@Override
	public void run()
    {
        Log.i("CaptureActivity","startPreivew : " + activity.prepareCamera());
        if(activity.paused){
            try {
                activity.camera.startPreview();
            } catch (CameraException e) {
                Log.e("CaptureActivity", e.getMessage());
            }
        }
    }
}
