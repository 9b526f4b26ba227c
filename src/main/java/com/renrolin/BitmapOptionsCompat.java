package com.renrolin;

import android.graphics.BitmapFactory;

import java.lang.reflect.Field;

/**
 * Sets BitmapFactory.Options.inMutable by reflection, so a platform without the field still runs;
 * there the decoded bitmap simply stays immutable.
 */
public final class BitmapOptionsCompat {
	/**
	 * Null when the field is missing; setMutable then does nothing.
	 */
	private static Field mutableField = getField("inMutable");

	private static Field getField(String name) {
		Field field = null;
		try {
			// getField sees public fields only; a missing one throws NoSuchFieldException, which
			// is caught below.
			field = BitmapFactory.Options.class.getField(name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return field;
	}

	public static void setMutable(BitmapFactory.Options opts, boolean mutable) {
		if (mutableField != null) {
			try {
				mutableField.setBoolean(opts, mutable);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
