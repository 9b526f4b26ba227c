/*
 * Sets the brightness of one activity's window by copying its layout attributes, changing
 * screenBrightness and applying them back. Values from 0 to 1 override the system level for that
 * window only, and a negative value returns to the user's setting.
 */
package com.bravador.util;

import android.app.Activity;
import android.view.WindowManager;

public final class BrightnessController {
	
	private Activity activity;
	public BrightnessController(Activity activity) {
		this.activity = activity;
	}
	
	public static void setBrightness(android.app.Activity activity, float brightness) {
		BrightnessController cb = new BrightnessController(activity);
		cb.applyBrightness(brightness);
	}
	
	public void applyBrightness(float brightness) {
		WindowManager.LayoutParams lay = this.activity.getWindow().getAttributes();  
		lay.screenBrightness = brightness;
		this.activity.getWindow().setAttributes(lay);
	}
}
