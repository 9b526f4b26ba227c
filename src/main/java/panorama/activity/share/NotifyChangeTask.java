/*
 * Posted to the manager's handler by ThumbnailLoader, so the upload list adapter refreshes on the
 * handler's thread.
 */
package panorama.activity.share;

class NotifyChangeTask implements Runnable {

	final ThumbnailLoader loader;

	NotifyChangeTask(ThumbnailLoader loader) {
		this.loader = loader;
	}

	@Override
	public void run() {
		loader.manager.uploadAdapter.notifyDataSetChanged();
	}
}
