/*
 * Closes the popup menu on any touch on its content view and always returns false, leaving the
 * touch unconsumed.
 */
package com.bravador.util;

import android.view.MotionEvent;
import android.view.View;

class TouchDismissListener implements View.OnTouchListener
{

	final MenuPopup popup;


	TouchDismissListener(MenuPopup menuPopup)
	{
		popup = menuPopup;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if (popup.popupWindow.isShowing()) {
			popup.popupWindow.dismiss();
			return false;
		}
		return false;
	}
}
