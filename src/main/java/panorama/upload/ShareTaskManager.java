/*
 * Singleton that owns the share queue and does the work for each task. tasks is the list shown to
 * listeners; pendingTasks is the queue still to be processed, and both are guarded by lock. A
 * worker thread calls workerLoop, which takes pending tasks in order and runs processTask.
 * processTask converts the image to JPEG, picks a resize mode and JPEG quality, builds the text
 * and uploads through the platform under a timeout timer. Each state change is pushed to the
 * listener with the full tasks list.
 */
package panorama.upload;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.renrolin.BitmapOptionsCompat;
import com.bravador.util.ApplicationUtils;
import com.bravador.util.BitmapUtils;
import com.bravador.util.ImageSize;
import com.bravador.util.Logger;
import com.bravador.util.MediaStorage;
import com.bravador.util.PreferenceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import panorama.activity.R;
import panorama.activity.share.ShareTaskService;
import panorama.share.platform.Platform;
import panorama.share.platform.ShareUtils;

/**
 * <h1>分享任务管理</h1>
 * <p/>
 * 对分享任务队列进行管理和和监听状态改变事件.
 * 
 */
public class ShareTaskManager {
	private Context context;
	private Handler handler;
	static volatile ShareTaskManager instance;
	private OnQueueChangedListener listener;
	private ArrayList pendingTasks = new ArrayList();
	ArrayList tasks = new ArrayList();
	private final Lock lock = new ReentrantLock();
	private boolean stopped = false;
	private boolean idle = true;

	private ShareTaskManager(Context context) {
		this.context = context;
		// The Handler binds to the constructing thread's looper; processTask posts toasts through
		// it.
		handler = new Handler();
	}

	/**
	 * Keeps the application context so the singleton does not hold on to an activity.
	 */
	static public ShareTaskManager getInstance(Context context) {
		if (instance == null) {
			Logger.warn("ShareTaskManager", "Create new ShareTaskManager at "
					+ new Date().toGMTString());
			instance = new ShareTaskManager(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * 执行单个分享任务
	 *
	 * @param task
	 * @param listener
	 */
	private void processTask(ShareTask task, OnQueueChangedListener listener) {
		String sns = task.getSnsName();
		String imgdes = task.getImageDesc();
		String filepath = task.getFilePath();
		// Every platform except kanbox gets a JPEG copy first.
		if(!sns.equals("kanbox")){
			filepath = prepareImage(filepath);
		}
		File sourceFile = new File(filepath);
		// A missing file fails the task at once, without an upload.
		if (!sourceFile.exists()) {
			task.setState(-1);
			listener.onChanged(tasks);
			return;
		}
		int networkType = ShareUtils.getNetworkType(context);
		Platform platform = Platform.getByName(context, sns);
		int supportSize = platform.getSizeLimit(networkType);
		Logger.info("ShareTaskManager", "support file length-->" + supportSize);
		// Sizes are compared in KB, and the platform limit depends on the network type.
		int fileSize = (int) (sourceFile.length() / 1024);
		Logger.info("ShareTaskManager", "source file length-->" + fileSize);
		int scaleMode = 0;
		int quality = 100;
		if (fileSize > supportSize) {
			// Need to resize
			ImageSize size = BitmapUtils.readImageSize(filepath);
			// Network type 1: 80 above 2048 KB, otherwise 90. Type 2: 90 above 4096 KB, otherwise
			// 95. Any other type: 100.
			switch (networkType) {
			case 1:
				if (fileSize > 2048) {
					quality = 80;
				} else {
					quality = 90;
				}
				break;
			case 2:
				if (fileSize > 4096) {
					quality = 90;
				} else {
					quality = 95;
				}
				break;
			default:
				quality = 100;
				break;
			}
			// Scale mode follows the pixel count. Example: 3000x2000 = 6,000,000 pixels, which is
			// not below 5,120,000, so mode 4. A file within the limit keeps mode 0 and quality
			// 100.
			if (size.width * size.height < 1331200) // 1.33M, 1280x1040
			{
				scaleMode = 1;
			} else if (size.width * size.height < 5120000) // between 5M and
															// 1.33M
			{
				scaleMode = 2;
			} else {
				scaleMode = 4;
			}
		}
		if (!sns.equalsIgnoreCase("kanbox")) {
			filepath = ShareUtils.getThumbnailPath(filepath, scaleMode, quality,
					networkType);
		}
		fileSize = (int) (new File(filepath).length() / 1024);
		task.setResizedPath(filepath);
		task.setSize(fileSize);
		// Network type 0 fails the task, and the toast is posted through the handler.
		if (networkType == 0) {
			// Notify user
			handler.post(new ToastRunnable(this,
					R.string.share_network_unavailable, context));
			task.setState(-1);
			listener.onChanged(tasks);
		} else {
			task.setState(0);
			listener.onChanged(tasks);

			// 设置图片描述信息接口
			StringBuffer sb = new StringBuffer("");
			// Descriptions are cut to 100 characters except on facebook. An empty description gets
			// a default text only on tencent.
			if (!imgdes.equals("")) {// 如果分享的描述信息不为空
				// facebook平台分享的描述信息,我们不限制其长度
				if (!sns.equals("facebook")) {// 微博分享限制描述信息字数100
					if (imgdes.length() > 100) {
						imgdes = imgdes.substring(0, 100);
					}
				}
				sb.append(imgdes);
			} else {
				if (sns.equals("tencent")) {
					sb.append(context.getResources().getString(
							R.string.share_default_imgdesc_tencent));
				}
			}
			// 判断用户是否选择在分享内容中添加话题提示
			boolean isCheckTopic = PreferenceHelper.getBoolean("check_topic",
					true);
			if (isCheckTopic) {
				if (sns.equals("twitter")) {
					String topic = " " + context.getString(R.string.app_topic_forgn_sns) + " ";
					sb.append(topic);
				} else {
					String topic = context.getString(R.string.app_topic_china_sns);
					sb.append(topic);
				}
			}
			Logger.info("ShareTaskManager", "Image to be shared-->"
					+ task.getFilePath() + "; text-->" + sb.toString()
					+ "; sns-->" + platform.getName());

			// 网络类型为1且图片大于100K时按图片大小/2秒计算超时, 否则为3分钟
			int timeOut = (networkType == 1 && fileSize > 100) ? fileSize
					/ 2 * 1000
					: 180000;
			// A fresh Timer per task, cancelled once the upload returns; if the upload outlasts
			// it, TimeoutTask fails the task and starts a new worker.
			Timer timer = new Timer();
			timer.schedule(new TimeoutTask(this, task, listener),
					timeOut);

			if (platform.upload(sb.toString(), filepath, scaleMode)) {
				// Success only counts if the state is still 0. If TimeoutTask has already marked
				// it -1, it stays failed.
				if (task.getState() == 0) {
					task.setState(1);
					listener.onChanged(tasks);
				}
			} else {
				task.setState(-1);
				listener.onChanged(tasks);
			}
			timer.cancel();
		}
	}

	/**
	 * Callers hold lock. While idle is set, it also notifies any thread waiting on this object's
	 * monitor.
	 */
	private void signalTask(ShareTask task) {
		pendingTasks.add(task);
		if (idle) {
			synchronized (this) {
				notify();
			}
		}
	}

	/**
	 * Removes tasks whose source file no longer exists before counting. It iterates a copy so that
	 * removing from tasks does not disturb the iteration.
	 */
	public int countTasks() {
		lock.lock();
		try {
			List tempList = new ArrayList(tasks);
			Iterator<ShareTask> iterator = tempList.iterator();
			while (iterator.hasNext()) {
				ShareTask task = iterator.next();
				File file = new File(task.getFilePath());
				if (!file.exists()) {
					tasks.remove(task);
				}
			}
			return tasks.size();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * An out-of-range index is ignored. The task is also dropped from pendingTasks so it will not
	 * be processed.
	 */
	public void removeTask(int index) {
		lock.lock();
		try {
			if ((index > -1) && (index < tasks.size())) {
				ShareTask task = (ShareTask) tasks.remove(index);
				if (pendingTasks.contains(task)) {
					pendingTasks.remove(task);
				}
			}
		} finally {
			lock.unlock();
		}
		if (listener != null) {
			listener.onChanged(tasks);
		}
	}

	public void setListener(OnQueueChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * Queues the task for processing without adding it to tasks, and starts the service if it is
	 * not marked running.
	 */
	public void addTask(ShareTask task) {
		if (!ShareTaskService.running) {
			ShareTaskService.running = true;
			context.startService(new Intent(context, ShareTaskService.class));
		}
		if (listener != null) {
			listener.onChanged(tasks);
		}
		lock.lock();
		try {
			signalTask(task);
		} finally {
			lock.unlock();
		}
	}

	public ShareTask getTask(int index) {
		lock.lock();
		ShareTask task = null;
		try {
			if ((index > -1) && (index < tasks.size())) {
				task = (ShareTask) tasks.get(index);
			}
		} finally {
			lock.unlock();
		}
		return task;
	}

	/**
	 * Tasks still uploading (state 0) get their platform session cleared and are marked failed
	 * before both lists are emptied.
	 */
	public void clearTasks() {
		lock.lock();
		try {
			for (ShareTask task : (ArrayList<ShareTask>) tasks) {
				if (task.getState() == 0) {
					Platform platform = Platform.getByName(context, task.getSnsName());
					platform.clearSession();
					task.setState(-1);
				}
			}
			tasks.clear();
			pendingTasks.clear();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * A task is removed under the lock, but processed outside it. After each task, the loop exits
	 * if ShareTaskService.taskStartTime no longer holds this thread's id. That happens when a
	 * timeout started a replacement worker, so the old thread stops once its upload returns. With
	 * nothing pending and no pause, it asks the service to stop.
	 */
	public void workerLoop(OnQueueChangedListener listener) {
		while (!stopped) {
			ShareTask task = null;
			lock.lock();
			try {
				if (pendingTasks.size() != 0) {
					task = (ShareTask) pendingTasks.remove(0);
					idle = false;
				}
			} finally {
				lock.unlock();
			}
			if (task != null) {
				processTask(task, listener);
				long threadId = Thread.currentThread().getId();
				if (threadId != ShareTaskService.taskStartTime) {
					break;
				}
			} else {
				if ((!stopped) && ShareTaskService.running) {
					context.stopService(new Intent(context,
							ShareTaskService.class));
				}
			}
		}
	}

	/**
	 * The duplicate check uses ShareTask.equals (path, description, platform) and runs before the
	 * lock is taken. It returns false for a duplicate, and true once the task is added and queued.
	 */
	public boolean addTaskIfAbsent(ShareTask task) {
		boolean success = false;
		if (tasks.contains(task)) {
			success = false;
		} else {
			if (!ShareTaskService.running) {
				ShareTaskService.running = true;
				context.startService(new Intent(context, ShareTaskService.class));
			}
			lock.lock();
			try {
				tasks.add(task);
				success = true;
				if (listener != null) {
					listener.onChanged(tasks);
				}
				signalTask(task);
			} finally {
				lock.unlock();
			}
		}
		return success;
	}

	/**
	 * Only sets the flag; workerLoop exits at its next loop check.
	 */
	public void pause() {
		stopped = true;
	}

	public void resume() {
		stopped = false;
	}

	private String prepareImage(String filepath) {
		// Example: memory class 64 gives 64*1024*1024/4 = 16,777,216, and the pixel threshold
		// maxMemory/4 is 4,194,304.
		int maxMemory = ApplicationUtils.getMemoryClass() * 1024 * 1024 / 4;
		if (filepath == null)
			return null;
		int type = MediaStorage.typeOf(filepath);
		// JPG and JPEG files are returned as they are; other types are re-encoded.
		if ((type == MediaStorage.TYPE_JPG)
				|| (type == MediaStorage.TYPE_JPEG)) {
			return filepath;
		}
		int dotIndex = filepath.lastIndexOf('.');
		int separatorIndex = filepath.lastIndexOf(File.separator);
		// Example: ".../pic.png" takes "pic." from after the last separator up to and including
		// the last dot, giving share dir + "pic.jpg".
		String jpegPath = MediaStorage.getShareDir()
				+ filepath.substring(separatorIndex + 1, dotIndex + 1) + "jpg";
		Bitmap newSrc = null;
		ImageSize size = BitmapUtils.readImageSize(filepath);
		if (size.width * size.height < maxMemory / 4) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			BitmapOptionsCompat.setMutable(opts, true);
			newSrc = BitmapUtils.decodeFileOptions(filepath, opts);
		} else {
			BitmapFactory.Options opts = BitmapUtils.calcFileOptionsForPixels(
					filepath, maxMemory / 4);
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			BitmapOptionsCompat.setMutable(opts, true);
			newSrc = BitmapUtils.decodeFileOptions(filepath, opts);
		}
		// 将透明像素与白色背景混合
		if ((newSrc != null) && (newSrc.hasAlpha())) {
			if (newSrc.isMutable()) {
				int opaque = 0xFF << 24;
				int[] rowPixels = new int[newSrc.getWidth()];
				int n = newSrc.getWidth();
				for (int j = 0; j < newSrc.getHeight(); j++) {
					newSrc.getPixels(rowPixels, 0, n, 0, j, n, 1);
					for (int i = 0; i < n; i++) {
						int pixel = rowPixels[i];
						int pixelAlpha = (pixel >> 24 & 0xFF);
						if (pixelAlpha == 255) {
							continue;
						}
						int ialpha = 255 - pixelAlpha;
						int rgb = pixel & 0xFF;
						// Each channel becomes (c*a + (255-a)*255) >> 8. Example: a=128, c=0 gives
						// 32385 >> 8 = 126. Fully opaque pixels are skipped.
						rgb = rgb * pixelAlpha + ialpha * 255 >> 8;
						rgb |= (pixel >> 16 & 0xFF) * pixelAlpha + ialpha * 255 >> 8 << 16;
						rgb |= (pixel >> 8 & 0xFF) * pixelAlpha + ialpha * 255 >> 8 << 8;
						rowPixels[i] = rgb | opaque;
					}
					newSrc.setPixels(rowPixels, 0, n, 0, j, n, 1);
				}
				rowPixels = null;
			} else {
				int w = newSrc.getWidth();
				int h = newSrc.getHeight();
				int opaque = 0xFF << 24;
				int[] rowPixels = new int[newSrc.getWidth()];
				int n = newSrc.getWidth();
				try {
					Bitmap toBmp = Bitmap.createBitmap(w, h,
							Bitmap.Config.ARGB_8888);
					for (int j = 0; j < newSrc.getHeight(); j++) {
						newSrc.getPixels(rowPixels, 0, n, 0, j, n, 1);
						for (int i = 0; i < n; i++) {
							int pixel = rowPixels[i];
							int pixelAlpha = (pixel >> 24 & 0xFF);
							if (pixelAlpha == 255) {
								continue;
							}
							int ialpha = 255 - pixelAlpha;
							int rgb = pixel & 0xFF;
							rgb = rgb * pixelAlpha + ialpha * 255 >> 8;
							rgb |= (pixel >> 16 & 0xFF) * pixelAlpha + ialpha * 255 >> 8 << 16;
							rgb |= (pixel >> 8 & 0xFF) * pixelAlpha + ialpha * 255 >> 8 << 8;
							rowPixels[i] = rgb | opaque;
						}
						toBmp.setPixels(rowPixels, 0, n, 0, j, n, 1);
					}
					rowPixels = null;
					newSrc.recycle();
					newSrc = toBmp;
				} catch (Exception e) {

				}
			}

		}
		try {
			OutputStream os = new FileOutputStream(jpegPath);
			// Written as JPEG at quality 90 to jpegPath, which is returned even if writing throws.
			newSrc.compress(Bitmap.CompressFormat.JPEG, 90, os);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		BitmapUtils.recycleBitmap(newSrc);
		return jpegPath;
	}
}
