/*
 * Downloads one URL to a file on the queue thread. It posts start, progress, success or failure
 * back to the manager's handler, so the listener sees these events on the handler's thread rather
 * than here.
 */
package com.downloader;

import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class DownloadTask
		implements Runnable {
	private DownloadInfo task;

	final DownloadManager manager;

	public DownloadTask(DownloadManager manager, DownloadInfo task) {
		this.manager = manager;
		this.task = task;
	}

	private void download(DownloadInfo task) {
		InputStream is = null;
		FileOutputStream fs = null;
		try {
			// Posted before any progress message for this task. Since both go through the same
			// handler queue in order, onStart runs first and creates the notification.
			this.manager.postStart(task);
			// Created on first use and then shared by every later task.
			if (this.manager.httpClient == null) {
				this.manager.httpClient = new DefaultHttpClient();
			}
			HttpGet get = new HttpGet(task.getUrl());
			HttpResponse response = null;
			try {
				// A failed request is only logged. response stays null and control falls through
				// to the abort and failure report below.
				response = this.manager.httpClient.execute(get);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (response != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

					// -1 when the server announces no length (chunked): the file is then read to its end.
					long length = response.getEntity().getContentLength();

					// An announced empty body fails at once, while -1 carries on. With length -1,
					// downloadedSize is never below it, so no progress messages are sent; the
					// check after the loop then passes as long as some bytes arrived.
					if (length == 0L) {
						get.abort();
						this.manager.postFailure(task);
						return;
					}
					is = response.getEntity().getContent();

					File file = new File(task.getFilePath());
					fs = new FileOutputStream(file);

					task.setTotalSize(length);

					int read = 0;

					byte[] buffer = new byte[8192];
					// read returns -1 at end of stream, which ends the loop. Each chunk adds to
					// the running size before it is written.
					while ((read = is.read(buffer)) > 0) {
						task.setDownloadedSize(task.getDownloadedSize() + read);
						fs.write(buffer, 0, read);
						if (task.getDownloadedSize() < length) {
							// Example: with a length of 1,000,000 and 500,000 bytes done, the
							// progress is 50. Because this only runs while below the length, 100
							// is sent only by the final message after the loop.
							int progress = (int) (100.0F * ((float) task.getDownloadedSize() / (float) length));
							Message msg = this.manager.handler.obtainMessage(1);
							msg.obj = task;
							msg.arg1 = progress;
							this.manager.handler.sendMessage(msg);
						}
					}
					// A stream that ends short of the announced length, or gives nothing, is no download.
					if (task.getDownloadedSize() < length || task.getDownloadedSize() == 0L) {
						get.abort();
						this.manager.postFailure(task);
						return;
					}

					// arg1 of 100 is what makes ProgressHandler call onSuccess, so this message is
					// the success report.
					Message msg = this.manager.handler.obtainMessage(1);
					msg.obj = task;
					msg.arg1 = 100;
					this.manager.handler.sendMessage(msg);
					return;
				}
			}
			get.abort();
			this.manager.postFailure(task);
			return;
		} catch (Exception ex) {
			this.manager.postFailure(task);
			ex.printStackTrace();
			return;
		} finally {
			// Runs on every path, including the early returns, so both streams are closed. The
			// file is flushed before it is closed.
			try {
				if (is != null) {
					is.close();
				}
				if (fs != null) {
					fs.flush();
					fs.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void run() {
		download(this.task);
	}
}
