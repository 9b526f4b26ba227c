/*
 * Touch listener that records the pointer count for the gallery. On a zoomable image it turns
 * two-finger moves into step-by-step scaling around the fingers' midpoint. Any finger down, or any
 * event on an image that cannot zoom, stops the gallery's auto-move.
 */
package com.ui;

import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import com.renrolin.MotionEventHelper;

class GalleryTouchListener implements View.OnTouchListener {
	final ZoomGallery owner;
	float lastSpan;
	
	GalleryTouchListener(ZoomGallery owner) {
		this.owner = owner;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		owner.pointerCount = MotionEventHelper.getPointerCount(event);
		ZoomImageView preview = owner.getCurrentImage();
		
		if (preview != null) {
		    if (preview.isZoomEnabled()) {
		    	if (event.getAction() == MotionEvent.ACTION_DOWN
		    			|| (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
		    		owner.autoMoving = 0;
		    		// Clearing the span at each finger down makes the first two-finger move only set
		    		// a baseline and not scale.
		    		lastSpan = 0.0f;
		    	}
		    	
		    	else if (event.getAction() == MotionEvent.ACTION_MOVE) { 
		    		// Two-finger pinch: scale around the midpoint by the change in finger distance
		    		if (owner.pointerCount == 2) {
		    			float x0 = MotionEventHelper.getX(event, 0);
		    			float y0 = MotionEventHelper.getY(event, 0);
		    			float x1 = MotionEventHelper.getX(event, 1);
		    			float y1 = MotionEventHelper.getY(event, 1);
		    			float dx = x0 - x1;
		    			float dy = y0 - y1;
		    			float span = FloatMath.sqrt(dx * dx + dy * dy);
	
		    			if (lastSpan == 0) {
		    				lastSpan = span;
		    			}
		    		    
		    			else {
		    			    // The ratio is taken against the previous move, not the start: spans
		    			    // of 100 and then 120 give 1.2, then 132 gives 1.1, and the factors
		    			    // multiply to the total change.
		    			    float scale = span / lastSpan;
		    			    lastSpan = span;
		    			    // x1 + dx / 2 equals (x0 + x1) / 2, the midpoint between the two
		    			    // fingers.
		    			    preview.scaleAround(x1 + dx / 2, y1 + dy / 2, scale, scale);
		    			}
		    	    }
		    	}
			}
			
			else {
				owner.autoMoving = 0;
			}
		}
		
		// Returning false lets the gallery's own onTouchEvent still receive every event.
		return false;
	}
}
