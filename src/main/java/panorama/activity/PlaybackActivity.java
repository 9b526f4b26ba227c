/*
 * Shows one photo file full-screen and lets the user drag and pinch-zoom it, while a
 * PlaybackHandler runs deferred layout work. The image view is moved and sized only through
 * FrameLayout margins in placeImage, which also recomputes scaleBaseX and scaleBaseY; zoomAbout
 * clamps each zoom step against these so the image stays between minScale and maxScale. Once the
 * layout is measured the handler calls fitToView and updateMaxScale. On finger lift isSettling is
 * set, and the handler calls snapToBounds every 30 ms until that method clears the flag. Touches
 * on the root, the image and the share button all feed onTouchEvent.
 */
package panorama.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bravador.util.BitmapUtils;
import com.bravador.util.BrightnessController;
import com.bravador.util.FileUtils;
import com.bravador.util.MenuPopup;
import com.bravador.util.PreferenceHelper;
import com.renrolin.MotionEventHelper;

import panorama.activity.share.ShareActivity;
import panorama.share.platform.ShareUtils;

public class PlaybackActivity extends BaseActivity implements View.OnClickListener,
	View.OnLongClickListener, View.OnTouchListener {
	/**
	 * Image view that shows the photo. Most operations are performed on
	 * this view.
	 */
	private ImageView imageView;

	/**
	 * Root layout that contains the image view.
	 */
	FrameLayout rootLayout;
	/**
	 * Created at the end of onCreate and used for both the bounds message and the snap message.
	 */
	private Handler handler;

	/**
	 * The photo to be shown.
	 */
	Bitmap bitmap;
	private String imagePath;

	private MenuPopup menuHelper;

	/**
	 * How the image is fitted once the layout is measured: 0 fits inside,
	 * 1 fills the layout.
	 */
	int fitMode = 0;
	/**
	 * True from finger lift until snapToBounds finds no step left; ACTION_DOWN clears it so a new
	 * touch stops the animation.
	 */
	boolean isSettling = false;

	/**
	 * The maximum magnify factor of the photo.
	 */
	float maxScale = 4f;
	/**
	 * Lower limit for the scale base. A value of 1 keeps the image at least as large as the layout
	 * on its dominant axis.
	 */
	private float minScale = 1f;

	/**
	 * Ratio of image size to layout size on the axis where the image fills relatively more, e.g.
	 * 2160×1080 in a 1080×1920 layout gives 2.0. placeImage always sets both values equal.
	 */
	float scaleBaseX = 1;
	private float scaleBaseY = 1;

	/**
	 * Last raw screen position used as the drag reference.
	 */
	private float lastTouchX;
	private float lastTouchY;
	/**
	 * Finger spacing from the previous two-pointer move; 0 means no pinch baseline yet.
	 */
	private float lastSpacing;
	private GestureDetector gestureDetector;

	/**
	 * Called every 30 ms while isSettling is true. Each call moves the photo 0.382 of the way
	 * toward a position with no blank margin on an axis where it is larger than the layout, or
	 * centred on an axis where it fits. Settling ends once the scaled step is below one pixel in
	 * both directions.
	 */
	final void snapToBounds() {
		int vw = rootLayout.getWidth();
		int vh = rootLayout.getHeight();
		int l = imageView.getLeft();
		int r = imageView.getRight();
		int t = imageView.getTop();
		int b = imageView.getBottom();

		Rect bounds = new Rect(l, t, r, b); // the position and size of photo
		float dx = 0; // dx, dy represent img's direction of movement
		float dy = 0;

		if (bounds.width() > vw && bounds.height() > vh) // photo bigger than the layout
		{
			// When the image leaves a gap at the left and overhangs the right, the larger of the
			// two negative values is the smaller shift, e.g. left 50, right 1300, vw 1080 gives dx
			// = max(-50, -220) = -50.
			if (bounds.left > 0 && bounds.right > vw) // blank space on the left side
				dx = Math.max(-bounds.left, vw - bounds.right);
			else if (bounds.right < vw && bounds.left < 0) // blank space on the right side
				dx = Math.min(-bounds.left, vw - bounds.right);
			if (bounds.top > 0 && bounds.bottom > vh) // top side bound
				dy = Math.max(-bounds.top, vh - bounds.bottom);
			else if (bounds.bottom < vh && bounds.top < 0) // bottom side
				dy = Math.min(-bounds.top, vh - bounds.bottom);
		} else if (bounds.width() > vw) // photo is too wide
		{
			if (bounds.left > 0 && bounds.right > vw)
				dx = Math.max(-bounds.left, vw - bounds.right);
			else if (bounds.right < vw && bounds.left < 0)
				dx = Math.min(-bounds.left, vw - bounds.right);
			// Integer division centres to within a pixel.
			dy = vh / 2 - (bounds.bottom + bounds.top) / 2; // center vertically
		} else if (bounds.height() > vh) // image too high
		{
			dx = vw / 2 - (bounds.right + bounds.left) / 2;
			if (bounds.top > 0 && bounds.bottom > vh)
				dy = Math.max(-bounds.top, vh - bounds.bottom);
			else if (bounds.bottom < vh && bounds.top < 0)
				dy = Math.min(-bounds.top, vh - bounds.bottom);
		} else // image small enough to fit into the layout, only center it
		{
			dx = vw / 2 - (bounds.right + bounds.left) / 2;
			dy = vh / 2 - (bounds.bottom + bounds.top) / 2;
		}

		// move a fraction of the remaining distance per step
		float k = 0.382f;
		// The step shrinks as the gap closes, e.g. 100 px gives steps of 38 then 23; it stops once
		// under about 2.6 px remain, because 0.382 of that truncates to 0.
		dx *= k;
		dy *= k;
		// The move truncates the step, so settling ends once it is below one pixel.
		if ((int) dx == 0 && (int) dy == 0)
			isSettling = false;
		else
			moveBy((int) dx, (int) dy);
	}

	/**
	 * Scales about a screen pivot by moving the image centre away from the pivot by the same
	 * factor, e.g. centre 540, pivot 300, factor 2 puts the new centre at 780. The factors are
	 * clamped so that scaleBase times factor stays within [minScale, maxScale]; with scaleBaseX 3
	 * and maxScale 4, sx is capped at 1.333.
	 */
	final void zoomAbout(float pivot_x, float pivot_y, float sx, float sy) {
		if (sx < minScale / scaleBaseX)
			sx = minScale / scaleBaseX;
		if (sx > maxScale / scaleBaseX)
			sx = maxScale / scaleBaseX;
		if (sy < minScale / scaleBaseY)
			sy = minScale / scaleBaseY;
		if (sy > maxScale / scaleBaseY)
			sy = maxScale / scaleBaseY;
		int neww = (int) (imageView.getWidth() * sx);
		int newh = (int) (imageView.getHeight() * sy);

		int olx = (imageView.getLeft() + imageView.getRight()) / 2;
		int oly = (imageView.getTop() + imageView.getBottom()) / 2;

		int nlx = (int) ((olx - pivot_x) * sx + pivot_x);
		int nly = (int) ((oly - pivot_y) * sy + pivot_y);

		placeImage(nlx, nly, neww, newh);
	}

	/**
	 * Shifts the image centre by whole pixels and keeps its size.
	 */
	private void moveBy(int dx, int dy) {
		int neww = imageView.getWidth();
		int newh = imageView.getHeight();

		int nlx = (imageView.getLeft() + imageView.getRight()) / 2 + dx;
		int nly = (imageView.getTop() + imageView.getBottom()) / 2 + dy;

		placeImage(nlx, nly, neww, newh);
	}

	/**
	 * Puts the image centre at (nlx, nly) with the given size by setting top-left margins. The
	 * right and bottom margins take whatever is left of the layout and go negative when the image
	 * is larger than the layout.
	 */
	private void placeImage(int nlx, int nly, int neww, int newh) {
		int vw = rootLayout.getWidth();
		int vh = rootLayout.getHeight();

		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) imageView.getLayoutParams();
		if (lp != null) {
			lp.gravity = Gravity.TOP | Gravity.LEFT;
			lp.leftMargin = nlx - neww / 2;
			lp.rightMargin = vw - lp.leftMargin - neww;
			lp.topMargin = nly - newh / 2;
			lp.bottomMargin = vh - lp.topMargin - newh;
			lp.width = neww;
			lp.height = newh;
			imageView.setLayoutParams(lp);
		}
		// Compares the two aspect ratios by cross-multiplying, so the scale base follows the axis
		// where the image fills more of the layout.
		if (neww * vh > newh * vw) {
			scaleBaseX = neww * 1.0f / vw;
			scaleBaseY = scaleBaseX;
		} else {
			scaleBaseY = newh * 1.0f / vh;
			scaleBaseX = scaleBaseY;
		}
	}

	/**
	 * Fits the image inside the layout in mode 0 and fills it in mode 1, then centres it. For a
	 * 4000×3000 image in a 1080×1920 layout, 3,240,000 < 7,680,000 holds, so mode 0 gives 1080×810
	 * and mode 1 gives 2560×1920.
	 */
	final void fitToView(int mode) {
		int vw = rootLayout.getWidth();
		int vh = rootLayout.getHeight();
		int iw = imageView.getWidth();
		int ih = imageView.getHeight();

		if (vw * vh == 0) {
			// View size not determined
			return;
		}

		// Before its first layout the view has no size, so the bitmap's own size is used instead.
		if (iw * ih == 0) {
			iw = bitmap.getWidth();
			ih = bitmap.getHeight();
		}

		if (mode == 0) {
			// Fit to page
			if (vw * ih < vh * iw) {
				ih = ih * vw / iw;
				iw = vw;
			} else {
				iw = iw * vh / ih;
				ih = vh;
			}
		} else if (mode == 1) {
			// Fill page
			if (vw * ih < vh * iw) {
				iw = iw * vh / ih;
				ih = vh;
			} else {
				ih = ih * vw / iw;
				iw = vw;
			}
		}

		placeImage(vw / 2, vh / 2, iw, ih);
	}

	/**
	 * Lets the image grow to 1.382 times the size at which its shorter relative side fills the
	 * layout, with a floor of 2. For 4000×3000 in 1080×1920, 7,680,000 × 1.382 / 3,240,000 ≈ 3.28;
	 * for 3000×4000 the result is about 1.84, so 2 is used.
	 */
	final void updateMaxScale(int vw, int vh, int iw, int ih) {
		if (iw * ih == 0) // image size not known
			return;
		if (vw <= 0 || vh <= 0) // layout size not known
			return;
		float size_diff_max = (float) 1.382;
		if (iw * vh < ih * vw) {
			maxScale = ih * vw * size_diff_max / (iw * vh);
		} else {
			maxScale = iw * vh * size_diff_max / (ih * vw);
		}
		maxScale = maxScale > 2 ? maxScale : 2;
	}

	private void setupGestureDetector() {
		// Built here and fed every event first in onTouchEvent.
		gestureDetector = new GestureDetector(new DoubleTapZoomListener(this));
	}

	@Override
	public void onClick(View v) {
		// The root and image views also send clicks here but match no case.
		switch (v.getId()) {
			case R.id.back_butn: {
				finish();
			}
			break;

			case R.id.button_share: {
				boolean oneShotShareSwit = PreferenceHelper.getBoolean("oneshot_share_swit", false);
				// When the one-shot preference is on, shares in place through a dialog. Otherwise
				// it opens ShareActivity, passes the path only if the file exists, and closes this
				// screen.
				if (oneShotShareSwit) {
					ShareUtils.showShareDialog(imagePath, this);
				} else {
					final Intent intent = new Intent(PlaybackActivity.this, ShareActivity.class);
					if (FileUtils.fileExists(imagePath)) {
						intent.putExtra("image_path", imagePath);
					}

					startActivity(intent);
					finish();
				}
			}
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Waits a second so the new layout can be measured; the handler keeps retrying every 100
		// ms until the layout has a size.
		handler.sendEmptyMessageDelayed(PlaybackHandler.WHAT_CALCULATE_IMAGE_VIEW_BOUNDS, 1000);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_playback);
		BrightnessController.setBrightness(PlaybackActivity.this, 0.9f);

		rootLayout = (FrameLayout) findViewById(R.id.layout_root);
		imageView = (ImageView) findViewById(R.id.view_image);

		View backButn = findViewById(R.id.back_butn);
		View shareButn = findViewById(R.id.button_share);

		rootLayout.setOnClickListener(this);
		imageView.setOnClickListener(this);
		backButn.setOnClickListener(this);
		shareButn.setOnClickListener(this);

		rootLayout.setOnTouchListener(this);
		imageView.setOnTouchListener(this);
		shareButn.setOnTouchListener(this);

		imageView.setOnLongClickListener(this);
		// The app icon stays visible when no file is given or the file fails to decode.
		imageView.setImageResource(R.drawable.icon);

		imagePath = getIntent().getStringExtra("image_path");

		if (FileUtils.fileExists(imagePath)) {
			bitmap = BitmapFactory.decodeFile(imagePath);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				// Sets the bitmap's natural size before the layout is measured; the later
				// fitToView replaces this placement.
				placeImage(0, 0, bitmap.getWidth(), bitmap.getHeight());
			}
		}

		setupGestureDetector();

		handler = new PlaybackHandler(this);
		// Schedules the first fit; the handler polls until the root layout has a non-zero size.
		handler.sendEmptyMessageDelayed(PlaybackHandler.WHAT_CALCULATE_IMAGE_VIEW_BOUNDS, 100);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menuHelper = new MenuPopup(this);
		menuHelper.populateMenu(menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		BitmapUtils.recycleBitmap(bitmap);

		super.onDestroy();
	}

	@Override
	public boolean onLongClick(final View view) {
		view.getId();
		return false;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Relies on menuHelper having been created in onCreateOptionsMenu.
		return menuHelper.toggle(featureId, menu, findViewById(R.id.layout_root));
	}

	@Override
	public void onPause() {
		if (menuHelper != null) {
			menuHelper.dismiss();
		}

		super.onPause();
	}

	/**
	 * Swaps the share button's background between touched and normal states. Every path ends in
	 * onTouchEvent, which always returns false, so each view's own click handling still runs.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				switch (v.getId()) {
					case R.id.button_share: {
						v.setBackgroundResource(R.drawable.share_touch);
						return onTouchEvent(event);
					}

					default:
						break;
				}
			}
			break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_UP: {
				switch (v.getId()) {
					case R.id.button_share: {
						v.setBackgroundResource(R.drawable.share_normal);
						return onTouchEvent(event);
					}

					default:
						break;
				}
			}
			break;

			default:
				break;
		}
		return onTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);

		// Raw screen coordinates are used so the drag reference does not move with the image view.
		float x = event.getRawX();
		float y = event.getRawY();
		try {
			int pc = MotionEventHelper.getPointerCount(event);

			switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					if (pc == 2) {

						float x1 = MotionEventHelper.getX(event, 0);
						float y1 = MotionEventHelper.getY(event, 0);
						float x2 = MotionEventHelper.getX(event, 1);
						float y2 = MotionEventHelper.getY(event, 1);

						float dx = x1 - x2;
						float dy = y1 - y2;
						float distance = (float) Math.sqrt(dx * dx + dy * dy);

						// The first two-finger move only records a baseline; later moves zoom by
						// the ratio of the new spacing to the previous one, e.g. 200 to 250 gives
						// 1.25. The midpoint of the two fingers is the pivot.
						if (lastSpacing == 0) {
							lastSpacing = distance;
						} else {
							float s = distance / lastSpacing;
							lastSpacing = distance;
							zoomAbout(x2 + dx / 2, y2 + dy / 2, s, s);
						}
						// Keeps the drag reference current so that lifting one finger does not
						// make the image jump.
						lastTouchX = x;
						lastTouchY = y;
					} else {
						lastSpacing = 0;

						// Moves only by whole pixels and updates the reference only after a move,
						// so small movements add up instead of being lost.
						int dx = (int) (x - lastTouchX);
						int dy = (int) (y - lastTouchY);
						if (Math.abs(dx) >= 1 || Math.abs(dy) >= 1) {
							moveBy(dx, dy);
							lastTouchX = x;
							lastTouchY = y;
						}
					}
					break;

				case MotionEvent.ACTION_DOWN:
					lastSpacing = 0;
					// A new touch stops any snapping still in progress.
					isSettling = false;

					lastTouchX = x;
					lastTouchY = y;
					break;

				case MotionEvent.ACTION_UP: {
					lastSpacing = 0;
					// Starts the snap loop that PlaybackHandler repeats every 30 ms.
					isSettling = true;

					handler.sendEmptyMessage(PlaybackHandler.WHAT_SNAP_TO_BOUNDS);
				}
				break;
			}
		} catch (Exception ex) {
			// Any exception from pointer access is printed and the event is otherwise ignored.
			ex.printStackTrace();
		}

		return false;
	}
}
