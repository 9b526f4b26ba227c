/*
 * Shows the state of the share queue as one status-bar notification, driven by messages posted to
 * this Handler. Each message carries the total task count in what, the success count in arg1 and
 * the failure count in arg2, and the waiting count is derived from them. A total of 0 removes all
 * notifications. A total larger than the previous one is treated as new tasks added. A batch with
 * no waiting tasks left is shown as finished. The previous total is kept between messages and only
 * updated when the total is non-zero.
 */
package panorama.upload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.bravador.util.ToastHelper;

import panorama.activity.R;
import panorama.activity.share.UploadManager;

/**
 * <h1>分享任务状态显示</h1>
 * <p/>
 * 产生一个通知在状态栏显示分享任务执行的状态,当连续做多次分享任务的时候,<br>
 * 分享通知显示在手机状态栏,用户可以查看分享任务执行的状态,也可以点击分 <br>
 * 享通知可以进入分享任务列表.
 *
 */
public class ShareNotifier extends Handler {
	private int totalCount;
	private int previousTotalCount;
	/**
	 * Fixed id, so every update replaces the same notification rather than adding a new one.
	 */
	private final int notificationId = 1943;
	private int successCount, failCount, waitingCount;
	private Notification notification;
	private NotificationManager notificationManager;
	private RemoteViews remoteViews;
	/**
	 * Reused across updates and emptied after each one, so each result line starts empty.
	 */
	private StringBuffer resultBuffer;
	private Resources resources;
	private Context context;

	public ShareNotifier(Context context, int layoutId) {
		this.context = context;
		init(layoutId);
	}

	private void init(int layoutId) {
		remoteViews = new RemoteViews(context.getPackageName(), layoutId);
		resources = context.getResources();
		notification = new Notification();
		notification.contentView = remoteViews;
		Intent intent = new Intent(context, UploadManager.class);
		// Tapping the notification opens the UploadManager activity.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intent, 0);
		notification.contentIntent = pendingIntent;
		// On API levels above HONEYCOMB_MR2 the progress text colour is set to white.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			remoteViews.setTextColor(R.id.noti_share_process, Color.WHITE);
		}
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);// 通知
		resultBuffer = new StringBuffer();
	}

	/**
	 * 刷新分享通知的状态
	 */
	private void updateNotification(Message msg) {
		totalCount = msg.what;
		successCount = msg.arg1;
		failCount = msg.arg2;
		// Example: what=5, arg1=2, arg2=1 gives 2 tasks still waiting.
		waitingCount = msg.what - msg.arg1 - msg.arg2;
		// 任务全部执行完毕
		if (totalCount == 0) {
			notificationManager.cancelAll();
		} else {
			// The total grew since the last update, so the notification is rebuilt as in progress
			// with the waiting count, and a toast reports the addition.
			if (previousTotalCount < totalCount) {
				notificationManager.cancel(notificationId);
				// 分享任务被添加.
				notification.tickerText = "";
				notification.icon = R.anim.notification_anim;
				notification.flags = 0;
				String text = String.format(resources
						.getString(R.string.share_noti_process_1), waitingCount);
				remoteViews.setTextViewText(R.id.noti_share_process, text);
				ToastHelper.getInstance().show(context,
						R.string.share_noti_added, Toast.LENGTH_LONG);
			} else if (previousTotalCount >= totalCount && waitingCount <= 0) {
				remoteViews.setTextViewText(R.id.noti_share_process,
						resources.getString(R.string.share_noti_process_2));
				if (failCount == msg.what) {
					notification.icon = R.drawable.noti_error;
				} else {
					notification.icon = R.drawable.noti_ok;
				}
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
			}
			notification.tickerText = "";
			String result = String.format(resources
					.getString(R.string.share_noti_result_1), successCount
					+ failCount);
			resultBuffer.append(result);
			resultBuffer.append(", ");
			result = String.format(resources
					.getString(R.string.share_noti_result_2), failCount);
			resultBuffer.append(result);
			remoteViews.setTextViewText(R.id.noti_share_result, resultBuffer
					.toString());
			// 清空StringBuffer
			resultBuffer.delete(0, resultBuffer.length());
			notification.when = System.currentTimeMillis();
			remoteViews.apply(context, null);
			notificationManager.notify(notificationId, notification);
			// Only reached for a non-zero total. A total of 0 leaves the previous count unchanged.
			previousTotalCount = totalCount;
		}
	}

	/**
	 * @see android.os.Handler#handleMessage(android.os.Message)
	 */
	@Override
	public void handleMessage(Message msg) {
		// 消息触发刷新通知
		updateNotification(msg);
	}

}
