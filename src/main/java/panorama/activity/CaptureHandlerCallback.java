/*
 * Handles the capture screen's UI messages in order. Camera preparation waits for the root layout
 * to be measured before laying out the preview. Once the camera is previewing, the preview message
 * shows the middle layout, the tip angle, the flash state and the first-launch check. Other
 * messages stop recording when needed, clear the focus marker, clear the exit-pending flag or
 * leave the tutorial.
 */
package panorama.activity;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.bravador.util.OrientationManager;

class CaptureHandlerCallback implements Handler.Callback {
    final CaptureActivity activity;

    CaptureHandlerCallback(CaptureActivity activity) {
    	this.activity = activity;
	}
	@Override
    public boolean handleMessage(Message message) {
        switch(message.what){
        case CaptureActivity.MESSAGE_CAMERA_PREPARE_OPEN:
            // Wait until the root layout has been measured
            if(activity.rootLayout.getWidth()<10){
                // Re-posts itself every 100 ms, so this loops until the layout reports a width of
                // 10 or more.
                activity.uiHandler.sendEmptyMessageDelayed(CaptureActivity.MESSAGE_CAMERA_PREPARE_OPEN,100);
            } else {
                activity.layoutPreview();
                // The tutorial is rotated opposite to the device rotation; for example, 90 gives
                // 270.
                activity.tutorialOverlay.setRotation(
                        360 - OrientationManager.getInstance().getRotation());
            }
            break;
        case CaptureActivity.MESSAGE_CAMERA_DO_OPEN:
            activity.openCamera();
            break;
        case CaptureActivity.MESSAGE_LAYOUT_PREVIEW:
            // Does nothing if the camera is not yet previewing.
            if(activity.camera.isPreviewing()){
                activity.middleLayout.setVisibility(View.VISIBLE);
                activity.tipText.setAngle(OrientationManager.getInstance().getRotation());
                activity.layoutPreview();
                activity.checkFirstLaunch();
                activity.updateFlashButton();
                // The flash button is hidden after updateFlashButton has run, whenever the device
                // has no torch.
                if(!activity.hasTorch){
                    activity.flashButton.setVisibility(View.GONE);
                }
            }
            break;
        case CaptureActivity.MESSAGE_REFRESH_CAPTURE_STATE:
            activity.stopRecordingIfNeeded();
            break;

        case 1106:
            activity.focusView.setBackgroundResource(0);
            break;
        case 1107:
            activity.exitPending = false;
            break;
        case CaptureActivity.MESSAGE_START_TIPS:
            activity.setPanoramaMode(View.GONE);
            break;
        }
        // Returning true for every message, known or not, means the Handler's own handleMessage is
        // never called.
        return true;
    }
}
