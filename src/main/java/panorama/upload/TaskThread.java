/*
 * Worker thread that runs the manager's queue loop with the given listener, which it also installs
 * on the manager.
 */
package panorama.upload;

import panorama.activity.share.ShareTaskService;

/**
 * 执行分享任务线程
 * 
 */
public class TaskThread extends Thread {

	private ShareTaskManager manager;
	private OnQueueChangedListener listener;

	public TaskThread(ShareTaskManager manager, OnQueueChangedListener listener) {
		this.manager = manager;
		this.listener = listener;
		manager.setListener(listener);
	}

	/*
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		// Records this thread's id so workerLoop can tell whether it is still the current worker.
		// resume clears the stop flag before the loop starts.
		ShareTaskService.taskStartTime = this.getId();
		manager.resume();
		manager.workerLoop(listener);
	}
}
