/*
 * Reports a failed download to the listener the manager holds at the moment the handler runs it.
 */
package com.downloader;

class FailureRunnable
		implements Runnable {

	private final DownloadInfo task;

	final DownloadManager manager;

	FailureRunnable(DownloadManager manager, DownloadInfo task) {
		this.manager = manager;
		this.task = task;
	}

	@Override
	public void run() {
		this.manager.listener.onFailure(this.task);
	}
}
