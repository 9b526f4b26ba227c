/*
 * Handler that passes every message to its gallery's handleMessage, and ignores messages while the
 * owner is null.
 */
package com.ui;

import android.os.Handler;
import android.os.Message;

final class GalleryHandler extends Handler {
	ZoomGallery owner;

	GalleryHandler(ZoomGallery owner) {
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		if (owner != null) {
			owner.handleMessage(msg);
		}
	}
}
