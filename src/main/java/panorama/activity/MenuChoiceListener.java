/*
 * Acts on the capture menu choice: 0 finishes all activities, 1 restarts into settings, 2 restarts
 * into the upload manager, and any other result only closes the menu.
 */
package panorama.activity;

import panorama.activity.share.UploadManager;
import panorama.layout.DialogListener;
import panorama.layout.OrientationDialog;

class MenuChoiceListener implements DialogListener {
    final CaptureActivity activity;

    MenuChoiceListener(CaptureActivity activity) {
    	this.activity = activity;
	}
	@Override
    public void onDialogResult(int result, OrientationDialog dialog) {
        switch (result) {
        case 0:
            ActivityStack.finishAll(activity);
            break;
        case 1:
            ActivityStack.restartActivity(activity,SettingActivity.class);
            break;
        case 2:
            ActivityStack.restartActivity(activity,UploadManager.class);
            break;
        }
        dialog.dismiss();
        // Cleared after dismissing for every result, so the activity holds no dismissed menu
        // dialog.
        activity.menuDialog = null;
    }
}
