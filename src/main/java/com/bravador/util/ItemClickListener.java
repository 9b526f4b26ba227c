/*
 * Handles taps on the popup menu grid, where each position matches the order of MenuPopup's icon
 * and label arrays.
 */
package com.bravador.util;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import panorama.activity.ActivityStack;
import panorama.activity.SettingActivity;
import panorama.activity.share.UploadManager;

class ItemClickListener implements AdapterView.OnItemClickListener
{

	final MenuPopup popup;

	ItemClickListener(MenuPopup menuPopup)
	{
		popup = menuPopup;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id)
	{
		// Position 0 opens the upload manager and 1 opens settings. Position 2 finishes every
		// activity in the stack and then the popup's own activity. Any other position starts
		// nothing.
		switch (position) {
		case 0:
		{
			Intent uploadManager = new Intent(this.popup.activity, UploadManager.class);
			this.popup.activity.startActivity(uploadManager);
			break;
		}
		case 1:
		{
			Intent intent = new Intent(this.popup.activity, SettingActivity.class);
			this.popup.activity.startActivity(intent);
			break;
		}
		case 2:
		{
			ActivityStack.finishAll(this.popup.activity);
			this.popup.activity.finish();
			break;
		}
		}
		// Runs after every branch, so the popup closes for any tap.
		if (this.popup.popupWindow.isShowing()) {
			this.popup.popupWindow.dismiss();
		}
	}
}
