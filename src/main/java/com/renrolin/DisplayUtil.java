package com.renrolin;

import android.view.Display;

public final class DisplayUtil {

	/**
	 * The display rotation in degrees: 0, 90, 180 or 270.
	 */
	public static int getDisplayRotation(Display display) {
		// Index times 90: ROTATION_270, index 3, gives 270.
		return getCameraRotation(display) * 90;
	}

	/**
	 * The display rotation as a Surface.ROTATION_* index (0..3).
	 */
	public static int getCameraRotation(Display display) {
		return display.getRotation();
	}
}
