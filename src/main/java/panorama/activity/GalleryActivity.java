/*
 * Shows stored panorama images in a swipeable zoom gallery, with buttons to capture, delete, edit,
 * share and show image info. Records are read from the image database and split into images whose
 * files exist and ones whose files are gone; the gone ones are purged from the database when
 * resources are released. Thumbnails are decoded per position on demand, at one eighth of the
 * image area's size. The adapter, gallery listeners, GalleryHandler and PreloadThread are each
 * given this activity and use its package-visible fields and methods. onResume posts a delayed
 * message to the handler and onPause cancels pending messages and sends another one.
 */
package panorama.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import com.landeza.cache.GifContent;
import com.landeza.cache.ImageDatabaseHelper;
import com.bravador.util.ApplicationUtils;
import com.bravador.util.BitmapUtils;
import com.bravador.util.BrightnessController;
import com.bravador.util.FileUtils;
import com.bravador.util.ImageSize;
import com.bravador.util.MediaStorage;
import com.bravador.util.MenuPopup;
import com.bravador.util.PreferenceHelper;
import com.ui.ZoomGallery;
import com.ui.ZoomImageView;
import panorama.dialog.ConfirmDialog;
import panorama.dialog.ImageInfoDialog;
import panorama.activity.share.ShareActivity;
import panorama.share.platform.ShareUtils;

public class GalleryActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

	private MenuPopup menuHelper;

	Gallery gallery;
	/**
	 * Holds the ZoomImageView instances that releaseResources clears; untyped, so each entry is
	 * cast on read.
	 */
	ArrayList imageViews;
	ArrayList<GifContent> images;
	/**
	 * Records whose file is absent or unreadable; emptied only after releaseResources deletes them
	 * from the database.
	 */
	private ArrayList<GifContent> missingImages;
	Handler handler;
	GalleryAdapter adapter;
	ViewGroup imagesLayout;
	ViewGroup noneLayout;
	private ViewGroup galleryLayout;
	Bitmap placeholderBitmap;
	Bitmap previewBitmap;

	ImageDatabaseHelper imageStore;
	/**
	 * Last value passed to setToolsVisibility, so other code can read whether the tool bars are
	 * showing.
	 */
	int toolsVisibility;
	/**
	 * Index into images of the image shown; -1 until onResume or the gallery sets it, which lets
	 * onResume take the start position from the intent only once.
	 */
	int currentPosition;
	boolean paused;
	/**
	 * Bumped on every pause, giving a count that changes each time the activity goes to the
	 * background.
	 */
	int pauseCount = 0;
	/**
	 * Set when the delete confirmation opens, so confirmDelete cannot stack a second dialog.
	 */
	boolean deleteShowing;

	/**
	 * Rebuilds images from the database, moving records without a file on disk to missingImages,
	 * then shows the image layout and loads currentPosition, or shows the empty layout if nothing
	 * remains; needs imageViews, images and missingImages from onCreate.
	 */
	final void loadImages() {
		ArrayList loadedList;

		imageStore = ApplicationUtils.acquireDatabase();
		imageViews.clear();
		images.clear();
		loadedList = new ArrayList();
		imageStore.loadAll(loadedList, true);
		String dir = MediaStorage.getPanoramaDir();
		for (GifContent image: (ArrayList<GifContent>)loadedList) {
			if (!FileUtils.fileExists(dir+image.name)) {
				missingImages.add(image);
			} else {
				images.add(image);
			}
		}
		loadedList.clear();
		if (images.size() != 0) {
			imagesLayout.setVisibility(View.VISIBLE);
			noneLayout.setVisibility(View.GONE);
			loadImageAt(currentPosition);
			gallery.setSelection(currentPosition);
		} else {
			imagesLayout.setVisibility(View.GONE);
			noneLayout.setVisibility(View.VISIBLE);
		}
	}

	final void updateCountText(int position, int count) {
		// Shows a one-based counter: position 0 with count 5 gives "1 / 5".
		String counter = String.format("%d / %d", position+1, count);
		((TextView)findViewById(R.id.image_count)).setText(counter);
	}

	private void setGalleryListeners(Gallery gallery) {
		gallery.setOnItemSelectedListener(new GallerySelectionListener(this));
		gallery.setOnItemClickListener(new GalleryClickListener(this));
	}

	/**
	 * Reads only the file's dimensions; if they cannot be read the record is moved from images to
	 * missingImages, which shifts the index of every later image down by one.
	 */
	private void loadBitmapInfo(GifContent image) {
		if (image != null) {
			ImageSize size = BitmapUtils.readImageSize(MediaStorage.getPanoramaDir() + image.name);
			if (size != null) {
				image.width = size.width;
				image.height = size.height;
			} else {
				missingImages.add(image);
				images.remove(image);
			}
		}
	}

	// Returns the first index within radius of position whose thumbnail is not loaded yet, or -1.
	final int findUnloadedIndex(int position, int radius) {
		// Clamps the window to the list: position 2, radius 3 on 4 images scans indices 0 to 3
		// instead of -1 to 5.
		int i = position - radius;
		int end = position + radius + 1;
		if (i < 0) {
			i = 0;
		}
		if (end > images.size()) {
			end = images.size();
		}
		for (; i < end; i++) {
			GifContent image = images.get(i);
			if ((image != null) && (image.thumb == null)) {
				return i;
			}
		}
		return -1;
	}

	final Bitmap decodeBitmap(String path) {
		ImageSize size = BitmapUtils.readImageSize(path);
		if (size == null) {
			return null;
		}
		// Images over 1048576 pixels are decoded with that pixel count passed as a limit; for
		// example 2000 x 1000 = 2000000 takes this branch, while 1000 x 1000 does not.
		if (size.width * size.height > 1048576) {
			return BitmapUtils.decodeFileLimited(path, 1048576L, Bitmap.Config.ARGB_8888);
		}
		return BitmapUtils.decodeFileWithConfig(path, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Shows or hides the tool bar, info button and title bar together, and records the value in
	 * toolsVisibility.
	 */
	final void setToolsVisibility(int visibility) {
		View layoutTool = findViewById(R.id.layout_tool);
		View infoButton = findViewById(R.id.button_info);
		View layoutTitle = findViewById(R.id.layout_title);
		layoutTool.setVisibility(visibility);
		infoButton.setVisibility(visibility);
		layoutTitle.setVisibility(visibility);
		toolsVisibility = visibility;
	}

	private Bitmap decodeThumbnail(String path) {
		// (n + 7) >> 3 is n / 8 rounded up, so a 1080 x 1920 layout asks for 135 x 240 and 1081
		// wide asks for 136; ARGB_4444 takes half the memory per pixel of ARGB_8888. The layout
		// must already be measured, or both sizes come out 0.
		return BitmapUtils.decodeFileInside(path,
				(imagesLayout.getWidth()  + 7) >> 3,
				(imagesLayout.getHeight() + 7) >> 3,
				Bitmap.Config.ARGB_4444);
	}

	final void loadImageAt(int position) {
		// Out-of-range positions, including the initial -1, are silently ignored.
		if ((position < 0) || (position >= images.size())) {
			return;
		}
		GifContent image = images.get(position);
		if ((image != null) && (image.thumb == null)) {
			image.thumb = decodeThumbnail(MediaStorage.getPanoramaDir() + image.name);
			// A zero product means the dimensions were never read, so the file header is consulted
			// only once per record.
			if (image.width * image.height == 0) {
				loadBitmapInfo(image);
			}
		}
	}

	final void startPreload(int position, int count) {
		// Hands the position and count to a new background thread on each call.
		new PreloadThread(this,position,count).start();
	}

	final void releaseResources() {
		// Bitmaps are detached from the views before the thumbnails are recycled, so no view keeps
		// drawing a recycled bitmap.
		for (int i = 0; i < imageViews.size(); i++) {
			ZoomImageView imageView = (ZoomImageView)imageViews.get(i);
			if (imageView != null) {
				imageView.setBitmap(null);
			}
		}
		imageViews.clear();
		for (GifContent image: images) {
			image.recycleThumb();
		}
		images.clear();
		if (!missingImages.isEmpty()) {
			// Missing records are deleted only when free storage is reported above zero; otherwise
			// they stay queued for a later release.
			if (ActivityStack.getFreeStorageBytes() > 0L) {
				imageStore.deleteAll(missingImages);
				missingImages.clear();
			}
		}
		// After this, imageStore is null until loadImages acquires the database again.
		ApplicationUtils.releaseDatabase();
		imageStore = null;
	}

	private void confirmDelete() {
		// Skips when a dialog is already open or no item is selected or the gallery is empty.
		if ((deleteShowing)
				|| (gallery.getSelectedItemPosition() < 0)
				|| (gallery.getCount() == 0))
			return;
		ConfirmDialog confirm = new ConfirmDialog(this, R.style.DialogStyle);
		confirm.setMessage(getResources().getString(R.string.delete_picture));
		confirm.setPositiveText(R.string.common_ok);
		confirm.setNegativeText(R.string.cancel);
		confirm.setOnConfirmListener(new GalleryDeleteListener(this));
		deleteShowing = true;
		confirm.show();
	}

	private void openEditor() {
		int pos = gallery.getSelectedItemPosition();
		if (pos > -1) {
			GifContent image = images.get(pos);
			if (image != null) {
				// The editor takes a list of paths; here it always holds the single selected file.
				ArrayList<String> paths = new ArrayList<String>();
				paths.add(MediaStorage.getPanoramaDir()+image.name);
				Intent intent = new Intent(this, MakeActivity.class);
				intent.putStringArrayListExtra("image_paths", paths);
				startActivity(intent);
			}
		}
	}

	private void shareImage() {
		int pos = gallery.getSelectedItemPosition();
		if (pos > -1) {
			GifContent image = images.get(pos);
			if (image != null) {
				String path =  MediaStorage.getPanoramaDir()+image.name;
				// The preference chooses between the share dialog in place and the separate share
				// activity, which gets the path in "image_path".
				if(PreferenceHelper.getBoolean("oneshot_share_swit", false)){
					ShareUtils.showShareDialog(path, this);
				}else{
					Intent intent = new Intent(this, ShareActivity.class);
					intent.putExtra("image_path", path);
					startActivity(intent);
				}
			}
		}
	}

	private void showImageInfo() {
		// Uses currentPosition rather than the gallery's selected position.
		new ImageInfoDialog(this, R.style.DialogStyle).showInfo(images.get(currentPosition));
	}

	private void showNoFilesTip() {
		TextView tip1 = (TextView)findViewById(R.id.none_tip_1);
		TextView tip2 = (TextView)findViewById(R.id.none_tip_2);
		// The resource text must contain "%s": the part before it goes to the first tip view and
		// the part after it, skipping its 2 characters, to the second.
		String models = getResources().getString(R.string.no_files_tip);
		int end = models.indexOf("%s");
		tip1.setText(models.substring(0, end));
		tip2.setText(models.substring(end + 2));
	}

	final void incrementPauseCount() {
		pauseCount += 1;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_butn:
			// Each branch that opens another activity also finishes this one, so it does not stay
			// on the back stack.
			finish();
			break;
		case R.id.switch_butn:
			ActivityStack.restartActivity(this, BrowserActivity.class);
			finish();
			break;
		case R.id.layout_capture:
		case R.id.button_camera:
			ActivityStack.restartActivity(this, CaptureActivity.class);
			finish();
			break;
		case R.id.layout_delete:
			confirmDelete();
			break;
		case R.id.layout_edit:
			openEditor();
			break;
		case R.id.layout_share:
			shareImage();
			break;
		case R.id.button_info:
			showImageInfo();
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Repeated configuration changes collapse into one pending 1904 message.
		if (!handler.hasMessages(1904)) {
			handler.sendEmptyMessage(1904);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);

		BrightnessController.setBrightness(this, 0.9F);
		noneLayout = (ViewGroup)findViewById(R.id.layout_none);
		imagesLayout = (ViewGroup)findViewById(R.id.layout_images);
		galleryLayout = (ViewGroup)findViewById(R.id.layout_gallery);
		View captureButton = findViewById(R.id.layout_capture);
		View deleteButton = findViewById(R.id.layout_delete);
		View editButton = findViewById(R.id.layout_edit);
		View shareButton = findViewById(R.id.layout_share);
		View cameraButton = findViewById(R.id.button_camera);
		View infoButton = findViewById(R.id.button_info);
		View backButton = findViewById(R.id.back_butn);
		View switchButton = findViewById(R.id.switch_butn);
		// Touch listeners only swap pressed/normal artwork; onTouch returns false, so the click
		// listeners below still fire.
		captureButton.setOnTouchListener(this);
		deleteButton.setOnTouchListener(this);
		editButton.setOnTouchListener(this);
		shareButton.setOnTouchListener(this);
		cameraButton.setOnTouchListener(this);
		infoButton.setOnTouchListener(this);
		backButton.setOnTouchListener(this);
		switchButton.setOnTouchListener(this);
		captureButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		cameraButton.setOnClickListener(this);
		infoButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		switchButton.setOnClickListener(this);
		placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon);

		this.images = new ArrayList();
		missingImages = new ArrayList();
		imageViews = new ArrayList();

		handler = new GalleryHandler(this);

		gallery = new ZoomGallery(this);
		galleryLayout.addView(gallery, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		adapter = new GalleryAdapter(this);
		gallery.setAdapter(adapter);
		gallery.setSpacing(1);
		setGalleryListeners(gallery);
		showNoFilesTip();
		toolsVisibility = View.VISIBLE;
		// -1 marks no position chosen yet, which onResume relies on to read "image_position" from
		// the intent.
		currentPosition = -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menuHelper = new MenuPopup(this);
		menuHelper.populateMenu(menu);
		// menuHelper is created here, and onMenuOpened assumes this ran first.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		BitmapUtils.recycleBitmap(placeholderBitmap);
		super.onDestroy();
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return menuHelper.toggle(featureId, menu, findViewById(R.id.layout_root));
	}

	@Override
	public void onPause() {
		paused = true;
		// The preview bitmap is freed on every pause.
		BitmapUtils.recycleBitmap(previewBitmap);
		previewBitmap = null;
		incrementPauseCount();
		// Pending 1904, 1903, 1900 and 1902 messages are dropped so none runs while paused, and
		// 1901 is queued in their place.
		handler.removeMessages(1904);
		handler.removeMessages(1903);
		handler.removeMessages(1900);
		handler.removeMessages(1902);
		handler.sendEmptyMessage(1901);
		if (menuHelper != null) {
			menuHelper.dismiss();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		adapter.notifyDataSetChanged();
		// The image layout is shown before loading; loadImages switches to the empty layout if no
		// images are found.
		imagesLayout.setVisibility(View.VISIBLE);
		noneLayout.setVisibility(View.GONE);
		setToolsVisibility(View.VISIBLE);
		if ((currentPosition == -1) && (getIntent() != null)) {
			int position = getIntent().getIntExtra("image_position", -1);
			if (position > -1) {
				currentPosition = position;
			}
		}
		// Delayed by 100 ms; a pause within that time removes the message before it runs.
		handler.sendEmptyMessageDelayed(1900, 100L);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			switch(v.getId()){
			case R.id.back_butn:
			case R.id.switch_butn:
				v.setBackgroundResource(R.drawable.back_touch);
				break;
			case R.id.layout_capture:
				findViewById(R.id.button_capture).setBackgroundResource(R.drawable.frame_image_back_touch);
				break;
			case R.id.button_camera:
				v.setBackgroundResource(R.drawable.none_capture_touch);
				break;
			case R.id.layout_delete:
				findViewById(R.id.button_delete).setBackgroundResource(R.drawable.frame_image_delete_touch);
				break;
			case R.id.layout_edit:
			case R.id.layout_share:
				findViewById(R.id.button_share).setBackgroundResource(R.drawable.frame_image_share_touch);
				break;
			case R.id.button_info:
				((ImageView)(v)).setImageResource(R.drawable.light_small);
				break;
			}
			break;
		// These all restore the normal look.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			switch(v.getId()){
			case R.id.back_butn:
			case R.id.switch_butn:
				v.setBackgroundResource(R.drawable.back_normal);
				break;
			case R.id.layout_capture:
				findViewById(R.id.button_capture).setBackgroundResource(R.drawable.frame_image_back_normal);
				break;
			case R.id.button_camera:
				v.setBackgroundResource(R.drawable.none_capture);
				break;
			case R.id.layout_delete:
				findViewById(R.id.button_delete).setBackgroundResource(R.drawable.frame_image_delete_normal);
				break;
			case R.id.layout_edit:
			case R.id.layout_share:
				findViewById(R.id.button_share).setBackgroundResource(R.drawable.frame_image_share_normal);
				break;
			case R.id.button_info:
				((ImageView)(v)).setImageBitmap(null);
				break;
			}
			break;
		}
		return false;
	}

}
