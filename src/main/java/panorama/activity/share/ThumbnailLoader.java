/*
 * On its own thread, fills the manager's bitmap cache for task positions first through last
 * inclusive, skipping paths already cached, and after each new thumbnail posts a NotifyChangeTask
 * so the list redraws.
 */
package panorama.activity.share;

import panorama.upload.ShareTask;

class ThumbnailLoader extends Thread {

	final UploadManager manager;
	private int firstIndex;
	private int lastIndex;

	public ThumbnailLoader(UploadManager manager, int first, int last) {
		super();
		this.manager = manager;
		this.firstIndex = first;
		this.lastIndex = last;
	}

	@Override
	public void run() {
		for (int i = firstIndex; i <= lastIndex; ++i) {
			ShareTask task = manager.taskManager.getTask(i);
			if (!manager.bitmapCache.containsKey(task.getFilePath())) {
				manager.bitmapCache.put(task.getFilePath(), manager.createThumbnail(task.getFilePath()));
				manager.handler.post(new NotifyChangeTask(this));
			}
		}
	}
}
