package com.downloader;

/**
 * Delivers onStart on the handler's thread, ahead of any progress for the same task.
 */
class StartRunnable
		implements Runnable {

	private final DownloadInfo task;
	final DownloadManager manager;

	StartRunnable(DownloadManager manager, DownloadInfo task) {
		this.manager = manager;
		this.task = task;
	}

	@Override
	public void run() {
		this.manager.listener.onStart(this.task);
	}
}
