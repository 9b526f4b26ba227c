package com.downloader;

import android.content.Intent;

class QueueThread
		extends Thread {

	final DownloadManager manager;

	QueueThread(DownloadManager manager) {
		this.manager = manager;
	}

	public void run() {
		try {
			// remove() throws once the queue is empty, which ends the thread and stops the service
			while (true)
				this.manager.taskQueue.remove().run();
		} catch (Exception ex) {
			// Cleared so the next setListener builds and starts a new thread. Stopping the service
			// lets a later enqueue create it again.
			this.manager.running = false;
			this.manager.downloadThread = null;
			this.manager.context.stopService(new Intent(this.manager.context, DownLoadService.class));
		}
	}
}
