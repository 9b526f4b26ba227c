/*
 * Every message shows its layout through the OnScreenLayoutManager singleton, whatever its what
 * value; OnScreenLayout.postShowDelayed sends one after a delay.
 */
package panorama.layout;

import android.os.Handler;
import android.os.Message;

import panorama.activity.OnScreenLayoutManager;

class DelayedShowHandler extends Handler {
	final OnScreenLayout layout;

	DelayedShowHandler(OnScreenLayout layout) {
		super();
		this.layout = layout;
	}

	@Override
	public void handleMessage(Message message) {
		OnScreenLayoutManager.getInstance().show(layout);
	};
};
