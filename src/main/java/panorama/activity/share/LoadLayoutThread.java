/*
 * Runs Platform.follow on a thread of its own, so the thread that starts it does not wait for the
 * call to finish.
 */
package panorama.activity.share;

import panorama.share.platform.Platform;

class LoadLayoutThread extends Thread {

	final ShareActivity activity;
	private final Platform platform;

	LoadLayoutThread(ShareActivity activity, Platform platform) {
		this.activity = activity;
		this.platform = platform;
	}

	@Override
	public void run() {
		platform.follow();
	}
}
