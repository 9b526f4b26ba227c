package panorama.activity.share;

import panorama.share.platform.Platform;

/**
 * Calls follow() on the given platform off the UI thread.
 */
class LoadLayoutThread extends Thread {

	final ShareActivity activity;
	private final Platform layout;

	LoadLayoutThread(ShareActivity activity, Platform layout) {
		this.activity = activity;
		this.layout = layout;
	}

	@Override
	public void run() {
		layout.follow();
	}
}
