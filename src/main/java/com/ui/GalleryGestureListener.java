/*
 * Gesture callbacks for ZoomGallery. A single-finger double tap on a zoomable image picks a zoom
 * direction and starts the gallery's zoom timer. A confirmed single tap reports the selected view
 * and position to the gallery's item click listener.
 */
package com.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import com.renrolin.MotionEventHelper;

class GalleryGestureListener extends GestureDetector.SimpleOnGestureListener {
	final ZoomGallery owner;
	
	GalleryGestureListener(ZoomGallery owner) {
		this.owner = owner;
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		owner.pointerCount = MotionEventHelper.getPointerCount(e);
		
		if (owner.pointerCount < 2) {
			ZoomImageView preview = owner.getCurrentImage();
			
			if ((preview != null) && preview.isZoomEnabled()) {
				// A zoom that is already running (nonzero direction) is left alone, so repeated
				// taps do not queue extra timer messages.
				if (owner.zoomDirection == 0) {
					float nCurrentScale = preview.getCurrentScale();
					
					// Zoom in unless already at the maximum scale, then zoom out
					if (Math.abs(preview.getMaxScale() - nCurrentScale ) > 0.01f) {
						owner.zoomDirection = 1;
					}
					
					else {
						owner.zoomDirection = -1;
					}
					
					// Clears the auto-move flag so the glide loop stops while the zoom loop runs.
					owner.autoMoving = 0;
					owner.handler.sendEmptyMessage(ZoomGallery.MSG_ZOOM_TIMER);
				}
			}
		}
		
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		AdapterView.OnItemClickListener listener = owner.getOnItemClickListener();
		
		if (listener != null) {
			View view = owner.getSelectedView();
			int nId = owner.getSelectedItemPosition();
			listener.onItemClick(owner, view, nId, Long.MIN_VALUE);
		}
		
		return true;
	}
}
