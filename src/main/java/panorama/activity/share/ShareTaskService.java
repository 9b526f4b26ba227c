package panorama.activity.share;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import panorama.activity.R;
import panorama.upload.OnQueueChangedListener;
import panorama.upload.ShareNotifier;
import panorama.upload.ShareTask;
import panorama.upload.ShareTaskManager;
import panorama.upload.TaskThread;

/**
 * Runs the share queue on a TaskThread and shows its progress in a notification; the manager stops
 * it when the queue is empty.
 */
public class ShareTaskService extends Service {
	/** Set by ShareTaskManager before it starts the service, cleared in onDestroy. */
	public static volatile boolean running = false;
	/** Id of the current worker thread; a replaced worker leaves its loop. */
	public static volatile long taskStartTime;
	/**
	 * The worker started in onCreate; a new service instance replaces it.
	 */
	public static TaskThread shareThread;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ShareNotifier notifier = new ShareNotifier(this, R.layout.notification_share);
		// One worker per service instance, draining the manager singleton's queue and reporting
		// through the listener.
		shareThread = new TaskThread(ShareTaskManager.getInstance(this), new QueueListener(notifier));
		shareThread.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Not restarted by the system after the process dies.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		running = false;
		ShareTaskManager.getInstance(this).pause();
		super.onDestroy();
	}

	/**
	 * The manager's only listener while the service runs: posts the counts to the notification
	 * and refreshes the upload list when it is open.
	 */
	static class QueueListener implements OnQueueChangedListener {
		private final ShareNotifier notifier;

		QueueListener(ShareNotifier notifier) {
			this.notifier = notifier;
		}

		@Override
		public void onChanged(ArrayList tasks) {
			// Counts a copy, not the live list the queue keeps changing.
			Object[] list = tasks.toArray();
			int done = 0;
			int failed = 0;
			for (Object o : list) {
				int state = ((ShareTask) o).getState();
				// State 1 counts as done and -1 as failed; every other state is still pending.
				if (state == 1) {
					done++;
				} else if (state == -1) {
					failed++;
				}
			}
			// Total, done and failed, in that order: five tasks with two done and one failed send
			// 5, 2, 1.
			notifier.obtainMessage(list.length, done, failed).sendToTarget();
			// Read once into a local, because UploadManager.onDestroy may set the field to null
			// meanwhile.
			final ListView uploadList = UploadManager.uploadList;
			if (uploadList != null) {
				// Posted, because an adapter may only be refreshed on the UI thread.
				uploadList.post(new Runnable() {
					@Override
					public void run() {
						((BaseAdapter) uploadList.getAdapter()).notifyDataSetChanged();
					}
				});
			}
		}
	}
}
