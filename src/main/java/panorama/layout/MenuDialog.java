/*
 * Shows a three-item menu (exit, settings, upload manager) and reports the chosen item's id, or
 * -1, through OrientationDialog's listener. setup builds the rotated item views; onStart decodes
 * the background and icon bitmaps and dismiss recycles them, so they exist only while the dialog
 * is showing. show then sizes the items from the window attributes, and touches swap each item
 * between its normal and pressed background.
 */
package panorama.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.calnodor.RotatedTextView;
import panorama.activity.R;

public class MenuDialog extends OrientationDialog implements View.OnClickListener, View.OnTouchListener {

	/**
	 * layoutItems computes the icon area as iconHeight * 71 / 50 in integer math, so a 48 px icon
	 * gets 68; scaleDenominator is also the base size of the height / 480 formula.
	 */
	private static int scaleNumerator = 71;
	private static int scaleDenominator = 50;
	/**
	 * Measured once from the first icon only and shared by every instance, so every item is sized
	 * with it.
	 */
	private static int iconWidth = 0;
	private static int iconHeight = 0;

	private static final int[] iconResIds = { R.drawable.menu_icon_exit, R.drawable.menu_icon_setting,
			R.drawable.menu_item_uploadmanager };
	private static final int[] labelResIds = { R.string.exit, R.string.common_setting,R.string.menu_upload_manager_title};
	/**
	 * Result id sent through notifyResult when item i is clicked; the order matches iconResIds and
	 * labelResIds.
	 */
	private static final int[] itemIds = { 0, 1, 2 };

	private Bitmap[] iconBitmaps;
	private Bitmap normalBitmap;
	private Bitmap pressedBitmap;
	private RotatedTextView[] itemViews;

	private ViewGroup itemContainer;

	private int paddingMultiplier = 0;
	
	private int orientation;

	public MenuDialog(Context context, int theme) {
		super(context, theme);

		if (iconWidth == 0) {
			Drawable drawable = context.getResources().getDrawable(iconResIds[0]);
			iconWidth = drawable.getIntrinsicWidth();
			iconHeight = drawable.getIntrinsicHeight();
		}
	}

	/**
	 * Runs inside the OrientationDialog constructor, before this class's field initializers and
	 * before iconWidth is measured; orientation, itemViews, iconBitmaps and itemContainer keep
	 * what is assigned here because they have no initializers.
	 */
	@Override
	protected void setup() {
		
		setContentView(R.layout.dialog_menu);

		orientation = 270;
		
		getWindow().setWindowAnimations(R.style.menu_anim);

		ViewGroup rootView = (ViewGroup) findViewById(R.id.dialog_menu);
		itemContainer = (ViewGroup) findViewById(R.id.layout_menu);
		itemViews = new RotatedTextView[iconResIds.length];

		iconBitmaps = new Bitmap[iconResIds.length];

		for (int i = 0; i < iconResIds.length; i++) {
			itemViews[i] = new RotatedTextView(getContext());

			itemViews[i].setTag(Integer.valueOf(1000 + i));
			itemContainer.addView(itemViews[i]);

			itemViews[i].setText(labelResIds[i]);
			itemViews[i].setTextSize(15f);
			itemViews[i].setTextColor(Color.BLACK);
			itemViews[i].setGravity(Gravity.BOTTOM);
			itemViews[i].setRotationDegrees(270);

			itemViews[i].setOnTouchListener(this);
			itemViews[i].setOnClickListener(this);
		}

		rootView.setOnTouchListener(this);
	}

	private void recycleBitmap(Bitmap bitmap) {
		if ((bitmap != null) && (!bitmap.isRecycled())) {
			bitmap.recycle();
		}
	}

	private Bitmap decodeIcon(int resId) {
		return BitmapFactory.decodeResource(getContext().getResources(), resId);
	}

	/**
	 * Decodes the bitmaps each time the dialog is shown, as dismiss recycles them.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// normalBitmap doubles as the flag: it is null on first show and after dismiss, so
		// decoding runs once per showing.
		if (normalBitmap == null) {
			normalBitmap = decodeIcon(R.drawable.menu_normal);
			pressedBitmap = decodeIcon(R.drawable.menu_pressed);
			for (int i = 0; i < iconResIds.length; i++) {
				iconBitmaps[i] = decodeIcon(iconResIds[i]);
				itemViews[i].setOverlayBitmap(iconBitmaps[i]);
				itemViews[i].setBitmap(normalBitmap);
			}
		}
	}

	/**
	 * Bitmaps are recycled after the window is dismissed; onStart decodes them again.
	 */
	@Override
	public void dismiss() {
		super.dismiss();

		recycleBitmap(normalBitmap);
		recycleBitmap(pressedBitmap);
		normalBitmap = null;
		pressedBitmap = null;

		for (int i = 0; i < iconResIds.length; i++) {
			recycleBitmap(iconBitmaps[i]);
			iconBitmaps[i] = null;
		}
	}

	public void onClick(View view) {
		// A click on item i sends itemIds[i], and the -1 below is sent as well, so the listener
		// gets two results per item click.
		for (int i = 0; i < iconResIds.length; i++) {
			if (itemViews[i] == view) {
				notifyResult(itemIds[i]);
			}
		}

		notifyResult(-1);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key closes the dialog and reports -1, and the key still goes to the base
		// handler afterwards.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			dismiss();
			notifyResult(-1);
		}

		return super.onKeyDown(keyCode, event);
	}

	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			// A press on the root view, outside every item, reports -1; a press on an item only
			// swaps in the pressed background.
			boolean found = false;
			for (int i = 0; i < iconResIds.length; i++) {
				if (itemViews[i] == view) {
					found = true;
					itemViews[i].setBitmap(pressedBitmap);
					break;
				}
			}

			if (!found) {
				notifyResult(-1);
			}

			break;
		}

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE: {
			for (int i = 0; i < iconResIds.length; i++) {
				if (itemViews[i] == view) {
					itemViews[i].setBitmap(normalBitmap);
					break;
				}
			}
		}
		}

		// Returning false leaves the event unconsumed, so the click listener still fires on items.
		return false;
	}

	private void layoutItems() {
		// Sizes come from the window attributes, so they should already be pixel values, for
		// example from setWindowSize; the measured text size only feeds the padding.
		WindowManager.LayoutParams params = getWindow().getAttributes();

		int height = params.height;
		int width = params.width;

		float textWidth = 0.0f;
		float textHeight = 0.0f;

		for (int i = 0; i < iconResIds.length; i++) {
			textHeight = Math.max(textHeight, itemViews[i].measureTextHeight());
			textWidth = Math.max(textWidth, itemViews[i].getTextWidth());
		}

		paddingMultiplier = 1;

		int itemWidth;
		int itemHeight;
		int paddingLeft;
		int paddingTop;
		int paddingRight;
		int paddingBottom;

		// setup fixes orientation at 270, so this branch runs: with a 600 px height and a 48 px
		// icon, itemHeight is 200, the icon area 68, and top and bottom padding (200 - 68) / 2 =
		// 66.
		if ((orientation != 0) && (orientation != 180)) {
			int textAreaWidth = (int) (MenuDialog.scaleDenominator * Math.pow(height / 480.0, 0.25));
			int iconAreaHeight = MenuDialog.scaleNumerator * MenuDialog.iconHeight / MenuDialog.scaleDenominator;
			itemHeight = height / 3;

			if (orientation == 270) {
				paddingRight = (int) (paddingMultiplier * textHeight);
				paddingLeft = 0;
			} else {
				paddingLeft = (int) (paddingMultiplier * textHeight);
				paddingRight = 0;
			}

			// The icon's height sets the item width because items are drawn turned by 270 degrees;
			// the text height is added as right padding.
			width = iconHeight + (paddingLeft + paddingRight);

			paddingTop = paddingBottom = (itemHeight - iconAreaHeight) / 2;

			itemWidth = width;
		} else {
			// For 0 or 180 degrees the text area grows with the fourth root of height / 480: 480
			// px gives 50, 7680 px gives 100.
			int textAreaHeight = (int) (MenuDialog.scaleDenominator * Math.pow(height / 480.0, 0.25));
			itemWidth = width / 3;

			if (orientation == 0) {
				paddingBottom = (int) (paddingMultiplier * textHeight);
				paddingTop = 0;
			} else {
				paddingTop = (int) (paddingMultiplier * textHeight);
				paddingBottom = 0;
			}
			itemHeight = textAreaHeight + (paddingTop + paddingBottom);

			paddingRight = paddingLeft = (itemWidth - iconWidth) / 2;

			height = itemHeight;
		}

		for (int i = 0; i < iconResIds.length; i++) {
			itemViews[i].setWidth(itemWidth);
			itemViews[i].setHeight(itemHeight);

			itemViews[i].setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			ViewGroup.LayoutParams layoutParams = itemViews[i].getLayoutParams();
			layoutParams.width = itemWidth;
			layoutParams.height = itemHeight;
			itemViews[i].setLayoutParams(layoutParams);
		}

		ViewGroup.LayoutParams layoutParams = itemContainer.getLayoutParams();
		if (layoutParams != null) {
			layoutParams.width = width;
			layoutParams.height = height;
			itemContainer.setLayoutParams(layoutParams);
		}
	}

	@Override
	public void show() {
		// Layout runs after super.show, once the window is showing with its attributes applied.
		super.show();

		layoutItems();
	}
}
