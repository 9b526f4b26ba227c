/*
 * Callbacks that the download manager's handler delivers as each queued download starts, reports 0
 * to 100 progress, succeeds or fails.
 */
package com.downloader;

public abstract interface DownloadListener {
  public abstract void onStart(DownloadInfo task);

  public abstract void onProgress(DownloadInfo task, int progress);

  public abstract void onSuccess(DownloadInfo task);

  public abstract void onFailure(DownloadInfo task);
}
