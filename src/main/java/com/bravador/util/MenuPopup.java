/*
 * Builds a bottom-anchored popup with a grid of three items (upload manager, settings and exit)
 * and shows or hides it from toggle. The popup window and activity fields are package-private
 * because the touch, key and item-click listeners in this package read them to dismiss the popup
 * or start activities.
 */
package com.bravador.util;

import android.app.Activity;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import panorama.activity.R;

public class MenuPopup {

	PopupWindow popupWindow;
	Activity activity;
	private View contentView;
	private GridView gridView;
	/**
	 * Parallel to labelIds: index i of both arrays forms grid item i, and ItemClickListener acts
	 * on that same position, so the arrays must keep the same length and order.
	 */
	private int[] iconIds = {
			R.drawable.menu_item_uploadmanager,
			R.drawable.menu_icon_setting,
			R.drawable.menu_icon_exit
			};
	private int[] labelIds = {
			R.string.menu_upload_manager_title,
			R.string.common_setting,
			R.string.exit
			};

	public MenuPopup(Activity activity) {
		this.activity = activity;
		initViews();
	}
	
	private SimpleAdapter buildAdapter(int[] labelIds, int[] iconIds) {
		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < labelIds.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", iconIds[i]);
			map.put("itemText", this.activity.getResources().getString(labelIds[i]));
			lstImageItem.add(map);
		}
		// The keys itemImage and itemText bind, in order, to the image and text views of each item
		// layout.
		return new SimpleAdapter(this.activity, lstImageItem, R.layout.item_menu, new String[] { "itemImage", "itemText" }, new int[] { R.id.item_image, R.id.item_text });
	}

	private void initViews() {
		contentView = View.inflate(this.activity, R.layout.menu, null);
		contentView.setOnTouchListener(new TouchDismissListener(this));
		popupWindow = new PopupWindow(this.contentView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// Focus lets the grid receive the Menu and Back keys handled by KeyDismissListener.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchable(true);
		popupWindow.setAnimationStyle(R.style.menu_anim_portrait);
		gridView = (GridView) contentView.findViewById(R.id.menu_gridview);
		gridView.setAdapter(buildAdapter(labelIds, iconIds));
		gridView.setOnKeyListener(new KeyDismissListener(this));
		gridView.setOnItemClickListener(new ItemClickListener(this));
	}

	public void dismiss() {
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	public void populateMenu(Menu menu) {
		menu.add("menu");
	}

	public boolean toggle(int featureId, Menu menu, View view) {
		if (!this.popupWindow.isShowing()) {
			// Anchored to the bottom of the window that holds view; the result is false whether
			// the popup was shown or hidden.
			this.popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
		} else {
			popupWindow.dismiss();
		}
		return false;
	}

}
