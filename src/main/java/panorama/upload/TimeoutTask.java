/*
 * Timer callback for one upload. If the task is still uploading (state 0) when it fires, it marks
 * the task failed and notifies the listener. It then starts a new TaskThread so the queue moves
 * on. The new thread's id replaces taskStartTime, which makes the blocked worker exit after its
 * upload returns.
 */
package panorama.upload;

import com.bravador.util.Logger;

import java.util.TimerTask;

import panorama.activity.share.ShareTaskService;

class TimeoutTask extends TimerTask {
	private ShareTask task;
	private OnQueueChangedListener listener;
	final ShareTaskManager manager;

	public TimeoutTask(ShareTaskManager manager, ShareTask task,
			OnQueueChangedListener listener) {
		this.manager = manager;
		this.task = task;
		this.listener = listener;
	}

	/*
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		if (task.getState() == 0) {
			// Time Out
			Logger.warn("ShareTaskManager",
					"=====> Time Out! Execute next task <=====");
			task.setState(-1);
			listener.onChanged(manager.tasks);
			ShareTaskService.shareThread = new TaskThread(
					ShareTaskManager.instance, listener);
			ShareTaskService.shareThread.start();
		}
	}
}
