/*
 * Shows one row per task in the manager's task manager and binds each row through an
 * UploadItemHolder kept in the view's tag. A row's look follows its task state: 1 done, 0 running,
 * 2 waiting, -1 failed. Thumbnails come from the manager's bitmap cache, and the app icon is shown
 * until a loader fills the cache. The adapter is also the click listener for every row's retry and
 * delete buttons, which find their task through the position stored in the button's tag.
 */
package panorama.activity.share;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import panorama.activity.R;
import panorama.upload.ShareTask;
import panorama.share.platform.Platform;
import panorama.share.platform.ShareNames;
import panorama.share.platform.ShareUtils;

class UploadListAdapter extends BaseAdapter implements View.OnClickListener {

	final UploadManager manager;

	UploadListAdapter(UploadManager manager) {
		super();
		this.manager = manager;
	}

	@Override
	public int getCount() {
		return manager.taskManager.countTasks();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UploadItemHolder holder;
		// A new row inflates the layout once and keeps the found views in a holder; a recycled row
		// gets its holder back from the tag.
		if (convertView == null) {
			holder = new UploadItemHolder();
			convertView = LayoutInflater.from(manager).inflate(R.layout.item_upload_manager, null);
			holder.thumb = (ImageView) convertView.findViewById(R.id.task_thumb);
			holder.nameText = (TextView) convertView.findViewById(R.id.task_image_name);
			holder.sizeText = (TextView) convertView.findViewById(R.id.task_image_size);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.task_progress);
			holder.siteText = (TextView) convertView.findViewById(R.id.task_site_name);
			holder.indicator = (ImageView) convertView.findViewById(R.id.task_indicater);
			holder.retryButton = (Button) convertView.findViewById(R.id.butn_retry);
			holder.deleteButton = (Button) convertView.findViewById(R.id.butn_delete);
			convertView.setTag(holder);
		} else {
			holder = (UploadItemHolder) convertView.getTag();
		}

		// bind button
		holder.retryButton.setTag(position);
		holder.retryButton.setOnClickListener(this);
		// Both button tags are reset on each bind, since a recycled row would otherwise report the
		// position of the row it showed earlier.
		holder.deleteButton.setTag(position);
		holder.deleteButton.setOnClickListener(this);

		// setup views
		ShareTask item = manager.taskManager.getTask(position);

		// A state outside these four cases leaves the row's views as the recycled view last had
		// them.
		switch (item.getState()) {
		case 1: // done
			holder.progressBar.setVisibility(View.GONE);
			holder.indicator.setVisibility(View.VISIBLE);
			holder.indicator.setImageResource(R.drawable.share_succ);
			holder.retryButton.setVisibility(View.GONE);
			// getSize is shown in kilobytes: values below 1024 print as KB, larger ones are
			// divided by 1024 with two decimals, e.g. 1536 shows 1.50MB.
			int size = item.getSize();
			if (size < 1024) {
				holder.sizeText.setText(size + "KB");
			} else {
				float sizeMb = size / 1024.0f;
				holder.sizeText.setText(String.format("%.2f", sizeMb) + "MB");
			}
			holder.sizeText.setVisibility(View.VISIBLE);
			break;
		case 0: // running
			holder.indicator.setVisibility(View.GONE);
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.retryButton.setVisibility(View.GONE);
			// size is the local declared in the case 1 branch; all cases share one switch scope,
			// so it is assigned again here.
			size = item.getSize();
			if (size < 1024) {
				holder.sizeText.setText(size + "KB");
			} else {
				float sizeMb = size / 1024.0f;
				holder.sizeText.setText(String.format("%.2f", sizeMb) + "MB");
			}
			holder.sizeText.setVisibility(View.VISIBLE);
			break;
		case 2: // waiting
			holder.progressBar.setVisibility(View.GONE);
			holder.indicator.setVisibility(View.VISIBLE);
			holder.indicator.setImageResource(R.drawable.upload_manager_wait);
			holder.retryButton.setVisibility(View.GONE);
			// A waiting task hides both progress and size and shows only the wait icon.
			holder.sizeText.setVisibility(View.GONE);
			break;
		case -1: // failed
			holder.progressBar.setVisibility(View.GONE);
			holder.indicator.setVisibility(View.VISIBLE);
			holder.indicator.setImageResource(R.drawable.share_fail);
			holder.retryButton.setVisibility(View.VISIBLE);
			size = item.getSize();
			if (size < 1024) {
				holder.sizeText.setText(size + "KB");
			} else {
				float sizeMb = size / 1024.0f;
				holder.sizeText.setText(String.format("%.2f", sizeMb) + "MB");
			}
			holder.sizeText.setVisibility(View.VISIBLE);
			break;
		}

		// Until a ThumbnailLoader caches this path the row shows the app icon; the cache is keyed
		// by file path, so tasks with the same path share one thumbnail.
		if (manager.bitmapCache.containsKey(item.getFilePath())) {
			holder.thumb.setImageBitmap(manager.bitmapCache.get(item.getFilePath()));
		} else {
			holder.thumb.setImageResource(R.drawable.icon);
		}
		String filePath = item.getFilePath();

		// With no separator in the path, lastIndexOf gives -1 and the whole path is shown.
		int index = filePath.lastIndexOf(File.separatorChar);
		holder.nameText.setText(filePath.substring(index + 1));
		// getPlatformIndex has to return a valid index into viewNames for the task's platform
		// name, or this line throws.
		holder.siteText.setText(ShareNames.viewNames[ShareUtils.getPlatformIndex(item.getSnsName())]);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		// The tag holds the position set in getView; when getTask returns null for it, the click
		// is ignored.
		int position = (Integer) v.getTag();
		final ShareTask item = manager.taskManager.getTask(position);

		if (item == null) {
			return;
		}

		int id = v.getId();
		switch (id) {
		case R.id.butn_retry:
			// Only a failed task is retried. It is marked waiting on the UI thread, so the refresh
			// below shows the wait icon at once, and the re-add runs on UploadRetryThread.
			if (item.getState() == -1) {
				item.setState(2);
				(new UploadRetryThread(this, item)).start();
			}
			manager.uploadAdapter.notifyDataSetChanged();
			break;
		case R.id.butn_delete:
			// A running task has its platform session cleared and is marked failed before it is
			// removed.
			if (item.getState() == 0) {
				Platform platform = Platform.getByName(manager.getApplicationContext(), item.getSnsName());
				platform.clearSession();
				item.setState(-1);
			}
			manager.taskManager.removeTask(position);
			break;
		}

	}
}
