/*
 * Started by UploadListAdapter when a failed task is retried, once that task has been set to
 * waiting; it re-adds the same task object to the manager's task manager.
 */
package panorama.activity.share;

import panorama.upload.ShareTask;

/**
 * Runs taskManager.addTask (the retry) off the UI thread.
 */
class UploadRetryThread extends Thread {
	final UploadListAdapter adapter;
	private final ShareTask task;

	UploadRetryThread(UploadListAdapter adapter, ShareTask task) {
		super();
		this.adapter = adapter;
		this.task = task;
	}

	@Override
	public void run() {
		adapter.manager.taskManager.addTask(task);
	}
}
