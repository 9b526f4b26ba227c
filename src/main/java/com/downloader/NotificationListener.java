/*
 * Turns download callbacks into one custom notification per task. onStart builds it and stores it
 * on the task, onProgress moves its bar, and onSuccess or onFailure swap the bar for result text.
 * All of these reuse the id set in onStart.
 */
package com.downloader;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import panorama.activity.PopularizeActivity;
import panorama.activity.R;

class NotificationListener
		implements DownloadListener{
	
	final DownLoadService service;

	NotificationListener(DownLoadService service) {
		this.service = service;
	}
	
	@Override
	public void onStart(DownloadInfo task) {
		    RemoteViews notifyView = new RemoteViews(this.service.getPackageName(), R.layout.notification_download);
		    Notification notification = new Notification();
		    notification.contentView = notifyView;
		    // The id is the URL's hash, so two downloads of the same URL share one notification
		    // slot and the later one replaces the earlier.
		    task.setId(task.getUrl().hashCode());
	      
	    try {
	    	// If the asset cannot be opened, the error is only logged and the notification is
	    	// still posted without the icon.
	    	InputStream icon = this.service.getAssets().open(task.getAssetName());
	    	notification.contentView.setImageViewBitmap(R.id.app_icon, BitmapFactory.decodeStream(icon));
	    	icon.close();
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }
		    notification.tickerText = task.getName();
		    notification.contentView.setTextViewText(R.id.noti_name, task.getName());
		    // White text is applied only on API level 14 and above.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		    		notification.contentView.setTextColor(R.id.noti_name, Color.WHITE);
		    		notification.contentView.setTextColor(R.id.noti_result, Color.WHITE);
		    }
		      
		    // Starts in progress mode. The result views stay hidden until onSuccess or onFailure
		    // swaps the two.
		    notification.contentView.setViewVisibility(R.id.noti_progress_container, View.VISIBLE);
		    notification.contentView.setViewVisibility(R.id.noti_result, View.GONE);
		    // An ongoing notification cannot be swiped away while the download runs.
		    notification.flags = Notification.FLAG_ONGOING_EVENT;
		    notification.when = System.currentTimeMillis();
		    notification.icon = R.anim.noti_down_anim;
		    Intent intent = new Intent(this.service.getApplicationContext(), PopularizeActivity.class);
		   
		   
		    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    // Uses request code 1, while onSuccess uses 0 for the install intent, so the two
		    // pending intents stay distinct.
		    notification.contentIntent = PendingIntent.getActivity(this.service.getApplicationContext(), 1, intent, 0);
		    task.setNotification(notification);
		    this.service.notificationManager.notify(task.getId(), notification);
	}

	@Override
	public void onProgress(DownloadInfo task, int progress) {
		Notification notification = task.getNotification();

		// The notification is null if onStart never stored one for this task, and in that case the
		// update is skipped.
		if (notification != null) {
			notification.contentView.setProgressBar(R.id.noti_progress, 100, progress, false);
			this.service.notificationManager.notify(task.getId(), notification);
		}
	}

	@Override
	public void onSuccess(DownloadInfo task) {
		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// ACTION_VIEW on the file with the package-archive MIME type asks the system to open the
		// downloaded file as an installable package. NEW_TASK is set because the activity is
		// launched from outside any existing task.
		installIntent.setDataAndType(Uri.fromFile(new File(task.getFilePath())), "application/vnd.android.package-archive");
		// The notification is cancelled and then posted again under the same id, now showing the
		// result view and the install intent.
		this.service.notificationManager.cancel(task.getId());
		Notification noti = task.getNotification();
		noti.contentIntent = PendingIntent.getActivity(this.service.getApplicationContext(), 0, installIntent, 0);
		noti.icon = R.drawable.noti_ok;
		noti.contentView.setViewVisibility(R.id.noti_progress_container, View.GONE);
		noti.contentView.setViewVisibility(R.id.noti_result, View.VISIBLE);
		noti.contentView.setTextViewText(R.id.noti_result, this.service.resources.getString(R.string.noti_down_successful));
		// Auto-cancel is combined with ongoing, so a tap clears it while it still cannot be swiped
		// away.
		noti.flags = Notification.FLAG_AUTO_CANCEL|Notification.FLAG_ONGOING_EVENT;
		this.service.notificationManager.notify(task.getId(), noti);
	}

	@Override
	public void onFailure(DownloadInfo task) {
		// This reads the notification stored by onStart. The start callback for a task is posted
		// before any failure for it, so through the handler queue it has already run.
		Notification noti = task.getNotification();
		noti.icon = R.drawable.noti_error;
		noti.contentView.setViewVisibility(R.id.noti_progress_container, View.GONE);
		noti.contentView.setViewVisibility(R.id.noti_result, View.VISIBLE);
		noti.contentView.setTextViewText(R.id.noti_result, this.service.resources.getString(R.string.noti_download_fail));
		// Only auto-cancel is kept, so the notification can now be dismissed. The content intent
		// set in onStart is left unchanged.
		noti.flags = Notification.FLAG_AUTO_CANCEL;
		this.service.notificationManager.notify(task.getId(), noti);
	}
}
