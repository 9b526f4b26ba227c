package com.ui;

import android.content.Context;
import android.view.View;

/**
 * Empty layer placed under the other views of the capture screen's middle layout.
 */
public class PreviewOverlayView extends View {

	/**
	 * Only the Context constructor exists, so the view can be made in code but not inflated from
	 * XML.
	 */
	public PreviewOverlayView(Context context) {
		super(context);
	}
}
