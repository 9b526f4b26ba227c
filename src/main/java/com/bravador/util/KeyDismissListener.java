/*
 * Closes the popup menu when Menu or Back is pressed on its grid, and always returns false, so the
 * key is never consumed and still reaches other handlers.
 */
package com.bravador.util;

import android.view.KeyEvent;
import android.view.View;

class KeyDismissListener implements View.OnKeyListener
{

	final MenuPopup popup;


	KeyDismissListener(MenuPopup menuPopup)
	{
		popup = menuPopup;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK ) {
			if (popup.popupWindow.isShowing()) {
				popup.popupWindow.dismiss();
			}
			return false;
		}
		return false;
	}
}
