package panorama.activity;

import com.bravador.util.ShakeDetector;
import com.bravador.util.ShakeListener;

/**
 * Shake event 100 posts MESSAGE_REFRESH_CAPTURE_STATE only while the camera is in state 1, and
 * never queues it twice.
 */
class CaptureEventListener implements ShakeListener {
    final CaptureActivity activity;

    CaptureEventListener(CaptureActivity activity) {
    	this.activity = activity;
	}
	@Override
    public void onShake(int evt, ShakeDetector detector) {
        switch(evt){
        case 100:
            if(activity.camera != null 
            && activity.camera.getPanoramaState() == 1
            && !activity.uiHandler.hasMessages(CaptureActivity.MESSAGE_REFRESH_CAPTURE_STATE)){
                activity.uiHandler.sendEmptyMessage(CaptureActivity.MESSAGE_REFRESH_CAPTURE_STATE);
            }
            break;
        }
    }
}
