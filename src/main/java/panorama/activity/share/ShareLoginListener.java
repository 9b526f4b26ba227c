/*
 * Handles the logout confirmation for one sharing platform. The positive button logs the platform
 * out, removes the preference stored under its name and has the activity redraw that row as logged
 * out.
 */
package panorama.activity.share;

import android.content.DialogInterface;

import com.bravador.util.PreferenceHelper;

import panorama.dialog.OnConfirmListener;
import panorama.share.platform.Platform;

/**
 * 登陆对话框的事件监听器
 */
class ShareLoginListener implements OnConfirmListener {
	final ShareActivity activity;
	private final Platform platform;
	private final String snsName;
	private final int position;

	ShareLoginListener(ShareActivity activity, Platform platform, String snsName, int position) {
		this.activity = activity;
		this.platform = platform;
		this.snsName = snsName;
		this.position = position;
	}

	@Override
	public void onConfirm(int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			platform.logout();
			// SnsListAdapter shows the logout button while this flag is true and the platform is
			// logged in, so it has to be removed here.
			PreferenceHelper.remove(snsName);
			activity.updateSnsItem(position, false);
			break;
		default:
			break;
		}
	}
}
