/*
 * Drives CaptureActivity's filter chooser overlay. createView sizes items from the screen's short
 * side and inflates a horizontal grid inside an HScrollView plus a vertical ListView, both backed
 * by one EffectAdapter and one click listener. Rotation picks the visible one: 0 and 180 show the
 * strip at bottom or top, 90 and 270 the list at left or right, and each switch plays the old
 * orientation's hide animation, then the new one's show animation. isTop must be set before
 * selectedPosition is recomputed, since EffectUtil.positionOf depends on it. firstVisible and
 * lastVisible track the item range, and the adapter is refreshed when they change.
 */
package panorama.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;

import com.effect.EffectUtil;
import com.ui.HScrollView;
import com.bravador.util.BitmapUtils;
import com.bravador.util.ImageSize;
import com.bravador.util.Logger;
import com.bravador.util.OrientationManager;
import com.bravador.util.PreferenceHelper;

import java.io.IOException;
import java.io.InputStream;

import panorama.activity.CaptureActivity;
import panorama.activity.R;

/**
 * 过滤器选择器的显示层
 */
public class EffectChooseLayout extends OnScreenLayout {

	int itemSpacing;

	/**
	 * 是否已经隐藏
	 */
	protected boolean hidden;
	/**
	 * 是否显示于顶部
	 */
	protected boolean isTop;

	private LayoutInflater inflater;

	private FrameLayout galleryContainer;

	/**
	 * GridView，横屏时使用
	 */
	private GridView gridView;
	/**
	 * ListView，竖屏时使用
	 */
	ListView listView;
	HScrollView landscapeScroll;

	CaptureActivity activity;
	/**
	 * 过滤器预览图的高度与宽度
	 */
	int itemWidth;
	int itemHeight;
	/**
	 * 衬边块的宽度和高度
	 */
	int padding;

	/**
	 * 缩放大小
	 */
	float scale;

	int rotation;

	int selectedPosition;

	EffectAdapter adapter;
	private ItemClickListener itemClickListener;
	int selectedId;

	int lastVisible = 0;
	int firstVisible = 0;
	/**
	 * Default thumbnail size.
	 */
	private int thumbWidth = 109, thumbHeight = 111;
	private Animation[] showAnimations, hideAnimations;

	private Handler handler = new ScrollHandler(this);

	/**
	 * 进场动画
	 */
	private static Animation pushInAnimation;

	/**
	 * When context and parent are non-null, super calls createView before this class's field
	 * initializers run, so thumbWidth, thumbHeight, firstVisible, lastVisible and handler get
	 * their initial values only after createView returns.
	 */
	public EffectChooseLayout(Activity activity, ViewGroup parent, View anchor) {
		super(activity, parent, anchor);
		Logger.verbose("EffectChooseLayout", "Create Effect Layout");
	}

	/**
	 * Decodes an effect preview from the app assets at the item's inner size, the item size minus
	 * padding on both sides, e.g. itemWidth 150 with padding 3 asks for 144; an IOException is
	 * printed and null is returned.
	 */
	Bitmap decodeThumbnail(String filePath) {

		Bitmap thumb = null;
		InputStream input;
		try {
			input = activity.getAssets().open(filePath);

			int targetWidth = this.itemWidth - padding * 2, targetHeight = this.itemHeight - padding * 2;

			// If image size is bigger than true size, do not upscale.
			if (targetWidth > thumbWidth) {
				targetWidth = thumbWidth;
				targetHeight = thumbHeight;
			}

			thumb = BitmapUtils.decodeSampledStream(input, targetWidth, targetHeight);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return thumb;

	}

	/**
	 * Maps 0, 90, 180 and 270 to indexes 0 to 3 of the chosen array; any other angle returns null,
	 * and both switch methods call setStartOffset on the result, so callers must pass one of these
	 * four.
	 */
	private Animation getAnimation(int rotation, boolean show) {
		Animation animation = null;

		Animation[] anims = null;
		if (show) {
			anims = this.showAnimations;
		} else {
			anims = this.hideAnimations;
		}

		switch (rotation) {
		case 0:
			animation = anims[0];
			break;
		case 90:
			animation = anims[1];
			break;
		case 180:
			animation = anims[2];
			break;
		case 270:
			animation = anims[3];
			break;
		}
		return animation;
	}

	/**
	 * Fully load given bitmap.
	 */
	Bitmap loadFullBitmap(String filePath) {
		Bitmap bitmap = null;
		InputStream input;

		// An asset that cannot be opened only prints the IOException, so the caller receives null.
		try {
			input = activity.getAssets().open(filePath);

			bitmap = BitmapUtils.decodeStreamSafely(input, null);

		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	private void initSizes(Context context) {
		// defauilt:
		itemWidth = thumbWidth;
		// These starting values are all recomputed below from the screen width and the real
		// thumbnail size.
		itemHeight = thumbHeight;
		padding = itemWidth / 40;
		scale = 18.0f;
		// calculate the effect view size:
		DisplayMetrics metrics = new DisplayMetrics();
		CaptureActivity capture = (CaptureActivity) context;
		capture.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Sizing uses the short side of the display, so the items keep the same size in either
		// orientation.
		int w = Math.min(metrics.widthPixels, metrics.heightPixels);
		// using Demo image resource to setup view
		try {
			// The real pixel size of this asset replaces thumbWidth and thumbHeight; when reading
			// fails the previous values are kept.
			ImageSize size = BitmapUtils.readImageSize(context.getAssets().open("effect/none.png"));
			if (size != null) {
				thumbWidth = size.width;
				thumbHeight = size.height;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		rotation = OrientationManager.getInstance().getRotation();
		// Folds any multiple of 90 from -360 upward to 0 or 90, e.g. -90 gives 90 and 180 gives 0;
		// onRotated later uses this value as the old rotation.
		rotation = (rotation + 360) % 180;
		final int count = w < 480 ? 3 : 4;

		// Dynamically control item width
		final int totalWidth = w * 200;
		// Items share 0.8 of the short side, with three of them below 480 pixels and four
		// otherwise.
		final int div = 250 * count;
		// Integer division, e.g. w 720 gives 144000 / 1000 = 144, and w 320 gives 64000 / 750 =
		// 85.
		this.itemWidth = totalWidth / div;
		// Height keeps the thumbnail's aspect ratio, and scale is 18 at the asset's own width and
		// grows in proportion to the item width.
		this.itemHeight = this.thumbHeight * this.itemWidth / this.thumbWidth;
		this.scale = this.itemWidth * 18.0f / this.thumbWidth;
		this.padding = this.itemWidth / 40;

		// Spacing and padding come from the width before padding is added, e.g. 144 gives spacing
		// 28 and padding 3; padding is raised to at least 1 because widths under 40 would give 0.
		this.itemSpacing = itemWidth / 5;
		// Bear constraint
		this.padding = Math.max(padding, 1);

		// add padding to item width
		this.itemWidth += this.padding * 2;
		// Padding is added on both sides, so 144 by 144 content becomes a 150 by 150 item.
		this.itemHeight += this.padding * 2;
	}

	/**
	 * -1 asks for a random effect, and only in that case is selectedPosition recomputed here; for
	 * any other id the caller keeps the position in step.
	 */
	final void applyEffect(int effectId) {
		if (effectId == -1) {
			effectId = EffectUtil.randomEffectId();
			selectedPosition = EffectUtil.positionOf(effectId, isTop);
		}
		this.activity.setEffect(effectId);
		this.selectedId = effectId;
	}

	final void updateVisibleRange(int x) {
		int viewWidth = landscapeScroll.getWidth();
		// Before the scroll view is laid out its width is 0, so the layout width read in
		// createView is used instead.
		if (viewWidth == 0)
			viewWidth = this.width;
		// Calculate visible range
		int first = x / (itemWidth + this.itemSpacing);

		// Counts the items up to the right edge plus two spare ones, capped at the adapter count,
		// e.g. stride 178, x 400 and width 720 give first 2 and last 1120 / 178 + 2 = 8.
		int last = (viewWidth + x) / (itemWidth + this.itemSpacing) + 2;
		if (last > adapter.getCount()) {
			last = adapter.getCount();
		}
		// Update visible range if changed
		if (lastVisible != last || firstVisible != first) {
			// The adapter is refreshed only when the range actually changes, so a small scroll
			// inside one item causes no rebind.
			lastVisible = last;
			firstVisible = first;
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public ViewGroup createView(Context context) {

		// The parent's size is read now, before any layout pass may have run; updateVisibleRange
		// and switchToVertical use it.
		this.width = parentGroup.getWidth();
		this.height = parentGroup.getHeight();

		// Initialize effect view widths and heights etc.
		initSizes(context);

		// try to cast context to activity
		this.activity = (CaptureActivity) context;

		// activity is assigned only after initSizes, which casts the context itself;
		// decodeThumbnail and loadFullBitmap depend on this field.
		itemClickListener = new ItemClickListener(this);

		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		galleryContainer = (FrameLayout) inflater.inflate(R.layout.effect_gallery, null, false);

		landscapeScroll = (HScrollView) galleryContainer.findViewById(R.id.effect_landscape);
		landscapeScroll.setOnScrollChangeListener(new LayoutListener(this));
		gridView = (GridView) galleryContainer.findViewById(R.id.effect_gallery);

		// default transparent selector
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		gridView.setNumColumns(EffectUtil.columnCount());

		ViewGroup.LayoutParams gvParams = gridView.getLayoutParams();
		if (gvParams != null) {
			int count = EffectUtil.columnCount();
			gvParams.height = itemHeight;
			// Sized as one row of every column at item width plus spacing, so the HScrollView
			// around it scrolls sideways through all effects.
			gvParams.width = count * (this.itemWidth + this.itemSpacing);
			gridView.setLayoutParams(gvParams);
		}

		// prepare and set gallery adapter
		adapter = new EffectAdapter(this);
		gridView.setAdapter(adapter);
		gridView.setVisibility(View.VISIBLE);

		gridView.setOnTouchListener(new MoveTouchListener(this));

		// initialize animations
		showAnimations = new Animation[4];
		// Index i holds the animations for rotation i * 90, matching getAnimation.
		// RELATIVE_TO_SELF 2.0 moves the view by twice its own size, so each show slides in from
		// one side and each hide slides out toward it, over 300 ms, with fillAfter keeping the end
		// position.
		hideAnimations = new Animation[4];
		// 0 - normal
		showAnimations[0] = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 2.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		showAnimations[0].setDuration(300);
		showAnimations[0].setFillAfter(true);
		hideAnimations[0] = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 2.0f);
		hideAnimations[0].setDuration(300);
		hideAnimations[0].setFillAfter(true);
		// 90 - turn left
		showAnimations[1] = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -2.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		showAnimations[1].setDuration(300);
		showAnimations[1].setFillAfter(true);
		hideAnimations[1] = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -2.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		hideAnimations[1].setDuration(300);
		hideAnimations[1].setFillAfter(true);
		// 180 - upset down
		showAnimations[2] = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -2.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		showAnimations[2].setDuration(300);
		showAnimations[2].setFillAfter(true);
		hideAnimations[2] = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -2.0f);
		hideAnimations[2].setDuration(300);
		hideAnimations[2].setFillAfter(true);
		// 270 - turn right
		showAnimations[3] = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 2.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		showAnimations[3].setDuration(300);
		showAnimations[3].setFillAfter(true);
		hideAnimations[3] = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 2.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		hideAnimations[3].setDuration(300);
		hideAnimations[3].setFillAfter(true);

		// apply animation when show:
		// check if already rotated first.
		int rotation = OrientationManager.getInstance().getRotation();
		rotation = Math.abs(rotation);
		// Rotation is taken as an absolute value here, so -90 and 90 both pick the bottom push-in.
		if (rotation == 90 || rotation == 270) {
			pushInAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.push_bottom_in);
		} else {
			pushInAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.push_left_in);
		}
		// The base class's show plays this animation on the container instead of its fade-in.
		setShowAnimation(pushInAnimation);

		// create list view:
		listView = (ListView) galleryContainer.findViewById(R.id.effect_listView);
		ViewGroup.LayoutParams lvParams = listView.getLayoutParams();
		if (lvParams != null) {
			// The list's width is itemHeight and its divider is itemSpacing, matching the grid's
			// height and gaps.
			lvParams.width = itemHeight;
			lvParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			listView.setLayoutParams(lvParams);
		}
		listView.setDividerHeight(this.itemSpacing);
		listView.setAdapter(adapter);
		// The list starts hidden; show calls onRotated, which picks the strip or the list for the
		// current rotation.
		listView.setVisibility(View.GONE);

		gridView.setOnItemClickListener(itemClickListener);
		listView.setOnItemClickListener(itemClickListener);

		return galleryContainer;
	}

	@Override
	public void onShow() {
		// get last used effect from preference
		this.selectedId = PreferenceHelper.getInt("effect_id", 0);

		// The stored effect id defaults to 0, and its position depends on the current isTop.
		this.selectedPosition = EffectUtil.positionOf(selectedId, isTop);

		gridView.setSelection(selectedPosition);
		listView.setSelection(selectedPosition);
	}

	@Override
	public void show() {
		super.show();
		// The flag is cleared only after super.show, which has already run onShow and onRotated.
		this.hidden = false;
	}

	@Override
	public void onRotated(int delta, int newRotation) {
		int oldRotation = rotation;
		// Normalises to 0 through 359, e.g. -90 gives 270; any angle that is not a multiple of 90
		// matches no case and only updates the field.
		rotation = (newRotation + 360) % 360;
		switch (rotation) {
		case 0:
		case 180:
			switchToHorizontal(oldRotation, this.rotation);
			break;
		case 90:
		case 270:
			switchToVertical(oldRotation, this.rotation);
			break;
		}
	}

	@Override
	public void hide() {
		hidden = true;
		gridView.setAdapter(null);
		listView.setAdapter(null);
		gridView.setOnItemClickListener(null);
		listView.setOnItemClickListener(null);
		// Both views and their click listeners are detached before the adapter is released, so
		// neither view keeps the released adapter; super.hide also unregisters the orientation
		// callback.
		adapter.release();
		super.hide();
	}

	protected void switchToHorizontal(int oldRotation, int newRotation) {
		Animation in = getAnimation(newRotation, true);
		Animation out = getAnimation(oldRotation, false);
		// The show animation starts 300 ms in, after the 300 ms hide animation of the old view has
		// finished.
		in.setStartOffset(300);
		out.setStartOffset(0);
		FrameLayout.LayoutParams hilp = (android.widget.FrameLayout.LayoutParams) landscapeScroll.getLayoutParams();
		// Rotation 0 places the strip at the bottom, and 180 places it at the top with isTop true,
		// which changes where positionOf puts the same effect.
		if (newRotation == 0) {
			hilp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
			isTop = false;
		} else {
			hilp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
			isTop = true;
		}
		landscapeScroll.setLayoutParams(hilp);
		selectedPosition = EffectUtil.positionOf(selectedId, isTop);
		// Update visible area
		firstVisible = 0;
		// A starting range of ten items serves until updateVisibleRange recalculates it from a
		// scroll.
		lastVisible = 10;
		listView.startAnimation(out);
		listView.setVisibility(View.GONE);
		landscapeScroll.setVisibility(View.VISIBLE);
		landscapeScroll.startAnimation(in);

		// After 100 ms, ScrollHandler scrolls the strip toward the selected item.
		handler.sendEmptyMessageDelayed(1, 100);
		adapter.notifyDataSetChanged();
	}

	protected void switchToVertical(int oldRotation, int newRotation) {

		Animation in = getAnimation(newRotation, true);
		Animation out = getAnimation(oldRotation, false);
		in.setStartOffset(300);
		out.setStartOffset(0);

		FrameLayout.LayoutParams vilp = (android.widget.FrameLayout.LayoutParams) listView.getLayoutParams();
		// Rotation 90 places the list on the left; 270 places it on the right with isTop true.
		if (newRotation == 90) {
			vilp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			isTop = false;
		} else {
			vilp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			isTop = true;
		}
		listView.setLayoutParams(vilp);
		selectedPosition = EffectUtil.positionOf(selectedId, isTop);

		// The list view counts every item as visible, so the adapter binds them all.
		lastVisible = adapter.getCount();

		landscapeScroll.startAnimation(out);
		landscapeScroll.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		listView.startAnimation(in);
		// Centres the selection, e.g. height 1280 with item 150 and spacing 28 fits 7 rows, so the
		// list selects position minus 3.
		int visibleItemCount = height / (itemHeight + this.itemSpacing);
		listView.setAdapter(adapter);
		listView.setSelection(selectedPosition - visibleItemCount / 2);
		adapter.notifyDataSetChanged();
	}
}
