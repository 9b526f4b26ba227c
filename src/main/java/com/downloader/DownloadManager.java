/*
 * Holds one process-wide manager: a FIFO queue of download tasks, a single queue thread that
 * drains it, a handler that delivers listener callbacks, and a shared HTTP client. enqueue adds a
 * task and starts the download service. The service's onCreate calls setListener, which starts the
 * queue thread if it is not already running.
 */
package com.downloader;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.bravador.util.ToastHelper;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.client.HttpClient;

import panorama.activity.R;

public class DownloadManager {

	static private DownloadManager instance;

	LinkedBlockingQueue<DownloadTask> taskQueue = new LinkedBlockingQueue<DownloadTask>();

	DownloadListener listener;

	Handler handler;

	HttpClient httpClient;

	boolean running = false;

	Context context;

	/**
	 * Time of the last progress callback that was let through. ProgressHandler reads and writes it
	 * to throttle updates.
	 */
	long lastUpdateTime;

	QueueThread downloadThread;

	private DownloadManager(Context context) {
		this.context = context;
		initHandler();
	}

	/**
	 * Synchronized so that racing first calls create only one instance. Later calls ignore their
	 * context and keep the first one.
	 */
	public synchronized static DownloadManager getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadManager(context);
		}

		return instance;
	}

	private void initHandler() {
		// A Handler built with no looper argument binds to the looper of the thread that
		// constructs it. All listener callbacks therefore run on the thread that first called
		// getInstance.
		this.handler = new ProgressHandler(this);
	}

	final void postFailure(DownloadInfo task) {
		this.handler.post(new FailureRunnable(this, task));
	}

	final void postStart(DownloadInfo task) {
		this.handler.post(new StartRunnable(this, task));
	}

	/**
	 * Replaces the listener on each call. A new queue thread is created only when the old one has
	 * finished and cleared its field, and it is started only when running is false.
	 */
	public void setListener(DownloadListener listener) {
		this.listener = listener;
		if (downloadThread == null) {
			downloadThread = new QueueThread(this);
		}

		if (!this.running) {
			downloadThread.start();
			this.running = true;
		}
	}

	public void enqueue(DownloadInfo task) {
		// The task is queued before the service is started, so a thread started from the service's
		// onCreate finds it waiting.
		this.taskQueue.add(new DownloadTask(this, task));
		ToastHelper.getInstance().show(context, R.string.share_noti_added, Toast.LENGTH_SHORT);
		this.context.startService(new Intent(this.context, DownLoadService.class));
	}
}
