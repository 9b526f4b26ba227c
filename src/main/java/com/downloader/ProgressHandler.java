/*
 * Takes what==1 progress messages from download tasks. A value of 100 produces a final progress
 * update followed by onSuccess. Any other value is passed on at most once per 500 ms, and that
 * limit is shared across all tasks.
 */
package com.downloader;

import android.os.Handler;
import android.os.Message;

class ProgressHandler extends Handler {

	final DownloadManager manager;

	ProgressHandler(DownloadManager manager) {
		this.manager = manager;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		switch (msg.what) {
			case 1 :
				int progress = msg.arg1;
				DownloadInfo task = (DownloadInfo) msg.obj;

				if (progress == 100) {
					this.manager.listener.onProgress(task, 100);
					this.manager.listener.onSuccess(task);
					break;
				}

				// Example: after an update at 1000 ms, a message at 1400 ms is dropped and one at
				// 1501 ms passes. Dropped values are never replayed.
				if (System.currentTimeMillis() - this.manager.lastUpdateTime > 500L) {
					this.manager.listener.onProgress(task, progress);
					this.manager.lastUpdateTime = System.currentTimeMillis();
				}
		}
	}
}
