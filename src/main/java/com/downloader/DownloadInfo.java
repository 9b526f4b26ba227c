/*
 * Carries one download's fixed description (source URL, target file path, name and asset name, all
 * final) together with an id, byte counts and a notification that start unset and are filled in
 * through setters after construction.
 */
package com.downloader;

import android.app.Notification;

/**
 * One APK download: where from, where to, the app's name and its logo asset, and the progress and
 * notification the listener keeps for it.
 */
public class DownloadInfo {
	private final String url;
	private final String filePath;
	private final String name;
	private final String assetName;
	/**
	 * Zero until setId is called; the constructor never assigns it.
	 */
	private int id;
	/**
	 * Both counts start at zero, so a progress ratio from them needs totalSize set to a non-zero
	 * value first.
	 */
	private long downloadedSize;
	private long totalSize;
	/**
	 * Null until setNotification is called.
	 */
	private Notification notification;

	public DownloadInfo(String url, String filePath, String name, String assetName) {
		this.url = url;
		this.filePath = filePath;
		this.name = name;
		this.assetName = assetName;
	}

	public String getUrl() {
		return url;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getName() {
		return name;
	}

	public String getAssetName() {
		return assetName;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getDownloadedSize() {
		return downloadedSize;
	}

	public void setDownloadedSize(long downloadedSize) {
		this.downloadedSize = downloadedSize;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public Notification getNotification() {
		return notification;
	}

	public void setNotification(Notification notification) {
		this.notification = notification;
	}
}
