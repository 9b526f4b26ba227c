package panorama.activity.share;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.bravador.util.BitmapUtils;

import panorama.activity.BaseActivity;
import panorama.activity.R;
import panorama.upload.ShareTaskManager;

/**
 * Lists the share tasks with their state; a failed one can be retried and any one deleted.
 */
public class UploadManager extends BaseActivity implements View.OnClickListener,
		AbsListView.OnScrollListener {

	/** The open list; ShareTaskService's queue listener refreshes it. */
	static ListView uploadList;

	ShareTaskManager taskManager;
	/** Thumbnails by file path, filled by ThumbnailLoader threads. */
	Map<String, Bitmap> bitmapCache;
	Handler handler;
	UploadListAdapter uploadAdapter;

	private int scrollState = SCROLL_STATE_IDLE;
	/**
	 * These start at -1, so the first onScroll always sees a change and loads the first rows.
	 */
	private int firstVisible = -1;
	private int visibleCount = -1;
	private int totalCount = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_manager);
		handler = new Handler();
		taskManager = ShareTaskManager.getInstance(this);
		// Synchronized, since ThumbnailLoader threads write it while the UI thread reads it.
		bitmapCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
		uploadAdapter = new UploadListAdapter(this);
		// Static, so ShareTaskService's queue listener can refresh it; onDestroy clears it.
		uploadList = (ListView) findViewById(R.id.upload_list);
		uploadList.setEmptyView(findViewById(R.id.upload_empty));
		uploadList.setAdapter(uploadAdapter);
		uploadList.setOnScrollListener(this);
		findViewById(R.id.back_butn).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		uploadAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		// Clears the field only while it still holds this screen's list, so a newer UploadManager
		// keeps its own.
		if (uploadList == findViewById(R.id.upload_list)) {
			uploadList = null;
		}
		// The thumbnails live only as long as this screen.
		bitmapCache.clear();
		super.onDestroy();
	}

	/**
	 * A square thumbnail of the image, or null when it cannot be decoded.
	 */
	Bitmap createThumbnail(String path) {
		// 56 dp in pixels, truncated: at density 2 it is 112 px, at 1.5 it is 84 px.
		int size = (int) (56 * getResources().getDisplayMetrics().density);
		// RGB_565 takes 2 bytes per pixel, half of ARGB_8888.
		return BitmapUtils.decodeFile(path, size, size, Bitmap.Config.RGB_565);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_butn) {
			finish();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Also called after each layout: loads thumbnails for rows that came into view or were added.
		if (scrollState == SCROLL_STATE_IDLE && (firstVisibleItem != firstVisible
				|| visibleItemCount != visibleCount || totalItemCount != totalCount)) {
			// During a fling nothing is loaded; rows are loaded once the list settles.
			handler.post(new VisibleRangeTask(this));
		}
		// Recorded even while scrolling, so the next comparison is against the latest range.
		firstVisible = firstVisibleItem;
		visibleCount = visibleItemCount;
		totalCount = totalItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		if (scrollState == SCROLL_STATE_IDLE) {
			// Settling always loads, since range changes during the scroll were recorded but not
			// loaded.
			handler.post(new VisibleRangeTask(this));
		}
	}
}
