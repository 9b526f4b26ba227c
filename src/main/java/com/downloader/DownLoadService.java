/*
 * Runs a service whose creation gets the notification manager and resources, then links the shared
 * download manager to a notification listener bound to this service. Binding is not supported,
 * since onBind returns null, so the service only runs through start and stop calls.
 */
package com.downloader;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;

public class DownLoadService extends Service {

	/**
	 * Package-private so that the notification listener can read it directly when it updates
	 * notifications.
	 */
	NotificationManager notificationManager;

	Resources resources;

	private DownloadManager downloadManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before initDownloader, because the listener's callbacks read
		// notificationManager and resources.
		initServices();
		initDownloader();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void initServices() {
		this.notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		this.resources = getResources();
	}

	private void initDownloader() {
		this.downloadManager = DownloadManager.getInstance(getApplicationContext());
		this.downloadManager.setListener(new NotificationListener(this));
	}
}
