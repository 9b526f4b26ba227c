/*
 * Follows device rotation steps on the capture screen. The camera always gets the new rotation. On
 * a real change, the tip, views and thumbnail turn with it while previewing without the tutorial
 * showing, the tutorial is counter-rotated, and a capture-state refresh is queued.
 */
package panorama.activity;

import android.view.View;

import com.bravador.util.OrientationCallback;

class OrientationListener implements OrientationCallback {
    final CaptureActivity activity;

    OrientationListener(CaptureActivity activity) {
    	this.activity = activity;
	}
	@Override
    public void onRotation(int value) {
    }
    @Override
    public void onRotationStep(int prev, int curr){
        activity.camera.setRotation(curr);
        if(prev != curr) {
            if(activity.camera.isPreviewing() && activity.tutorialOverlay.getVisibility() != View.VISIBLE) {
                activity.tipText.setAngle(curr);
                activity.rotateViews(prev, curr);
                activity.setThumbOrientation(curr);
            }
            activity.tutorialOverlay.setRotation(360-curr);
            // An angle change posts MESSAGE_REFRESH_CAPTURE_STATE once, as the shake handler does.
            if(!activity.uiHandler.hasMessages(CaptureActivity.MESSAGE_REFRESH_CAPTURE_STATE))
                activity.uiHandler.sendEmptyMessage(CaptureActivity.MESSAGE_REFRESH_CAPTURE_STATE);
        }
    }
}
