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
        case 1100:
            // Wait until the root layout has been measured
            if(activity.rootLayout.getWidth()<10){
                activity.uiHandler.sendEmptyMessageDelayed(1100,100);
            } else {
                activity.layoutPreview();
                // The controller gets the opposite angle of the device rotation, e.g. 90 becomes
                // 270.
                activity.tutorialOverlay.setRotation(
                        360 - OrientationManager.getInstance().getRotation());
            }
            break;
        case 1101:
            activity.openCamera();
            break;
        case 1102:
            // The preview UI is only set up once the camera reports ready; otherwise the message
            // is dropped.
            if(activity.camera.isPreviewing()){
                activity.middleLayout.setVisibility(View.VISIBLE);
                activity.tipText.setAngle(OrientationManager.getInstance().getRotation());
                activity.layoutPreview();
                activity.checkFirstLaunch();
                activity.updateFlashButton();
                if(!activity.hasTorch){
                    activity.flashButton.setVisibility(View.GONE);
                }
            }
            break;
        case 1105:
            activity.stopRecordingIfNeeded();
            break;

        case 1106:
            activity.focusView.setBackgroundResource(0);
            break;
        case 1107:
            activity.exitPending = false;
            break;
        case 1108:
            activity.setPanoramaMode(8);
            break;
        }
        // Always true, so unknown messages are treated as handled too.
        return true;
    }
}
