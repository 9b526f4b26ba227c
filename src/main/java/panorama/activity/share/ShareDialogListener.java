/*
 * Handles the share confirmation dialog. The positive button queues share tasks from the
 * activity's selected platforms, its image path and the current description text; any other button
 * does nothing.
 */
package panorama.activity.share;

import android.content.DialogInterface;

import panorama.dialog.OnConfirmListener;
import panorama.share.platform.ShareUtils;

class ShareDialogListener implements OnConfirmListener {

	final ShareActivity activity;

	ShareDialogListener(ShareActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onConfirm(int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			ShareUtils.enqueueShareTasks(activity.selectedSns, activity.imagePath,
					activity.descEdit.getText().toString(), activity.getApplicationContext());
			break;
		default:
			break;
		}
	}

}
