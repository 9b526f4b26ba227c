/*
 * Reads the upload list's current first and last visible positions and starts a ThumbnailLoader
 * for that inclusive range of rows.
 */
package panorama.activity.share;

class VisibleRangeTask implements Runnable {
	final UploadManager manager;

	VisibleRangeTask(UploadManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		int firstIndex = UploadManager.uploadList.getFirstVisiblePosition();
		int lastIndex = UploadManager.uploadList.getLastVisiblePosition();
		new ThumbnailLoader(manager, firstIndex, lastIndex).start();
	}
}
