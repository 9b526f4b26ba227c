/*
 * Gallery whose selected ZoomImageView can be pinched, double-tap zoomed, panned and flung.
 * GalleryTouchListener handles pinches and GalleryGestureListener handles taps, and both write the
 * shared fields pointerCount, zoomDirection and autoMoving. Two handler loops act on those fields:
 * the zoom timer calls applyZoom every 10 ms while zoomDirection is nonzero, and the auto-move
 * timer, started on finger lift, calls autoMove every 30 ms while autoMoving is nonzero. Each loop
 * ends itself by clearing its field once a step would move less than a pixel, and starting one
 * loop clears the other's field.
 */
package com.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

public class ZoomGallery extends Gallery {
	static final int MSG_AUTO_MOVE = 100;
	static final int MSG_ZOOM_TIMER = 101;

	/**
	 * zoomDirection is +1, -1 or 0 when idle; pointerCount is the finger count of the latest
	 * event; a nonzero autoMoving keeps the glide loop alive.
	 */
	int zoomDirection, pointerCount, autoMoving;
	/**
	 * A tenth of the fling velocity, consumed and shrunk by autoMove.
	 */
	private float velocityX, velocityY;
	Handler handler;
	private GestureDetector gestureDetector;

	public ZoomGallery(Context context) {
		super(context);
		initGestures();
	}
	
	private void initGestures() {
		// Only the one-argument constructor is declared, so every instance gets the detector, the
		// touch listener and the handler.
		gestureDetector = new GestureDetector(new GalleryGestureListener(this));
		setOnTouchListener( new GalleryTouchListener(this) );
		handler = new GalleryHandler(this);
	}
	
	private void applyZoom(int nDirection) {
		ZoomImageView preview = getCurrentImage();
		boolean keepZooming = false;
		
		if (preview != null) {
			Rect bounds;
			float currentScale = preview.getCurrentScale();
			float minScale = preview.getMinScale();
			float maxScale = preview.getMaxScale();
			// Each tick moves a tenth of the scale range: with a minimum of 1 and a maximum of 3
			// the step is 0.2, so a full zoom takes about ten 10 ms ticks.
			float scaleStep = (maxScale - minScale) / 10.0f;
			float newScale = currentScale + (nDirection * scaleStep);
			
			if (newScale < minScale) {
				newScale = minScale;
			}
			
			else if (newScale > maxScale) {
				newScale = maxScale;	
			}
			
			// Factor applied to the current bounds; once the scale is clamped at a limit equal to
			// the current scale, the factor is 1.
			float scaleBy = newScale / currentScale;
			int nWidth = preview.getWidth();
			int nHeight = preview.getHeight();
			bounds = preview.getImageBounds();		
			// Offset that would bring the image center to the view center, so the image recentres
			// while it zooms.
			float moveX = (nWidth / 2 - bounds.centerX());
			float moveY = (nHeight / 2 - bounds.centerY());
			float newWidth = bounds.width() * scaleBy ;
			float newHeight = bounds.height() * scaleBy;
			
			if ((Math.abs(moveX) > 1.0f) || 
				(Math.abs(moveY) > 1.0f)	||
				(Math.abs(newWidth - bounds.width()) > 1.0f) ||
				(Math.abs(newHeight - bounds.height()) > 1.0f)) {
				keepZooming = true;
				preview.moveAndResize(moveX, moveY, newWidth, newHeight);
			}
		}
		
		// The zoom ends by clearing zoomDirection once a tick changes neither position nor size by
		// more than a pixel.
		if (keepZooming == false) {
			zoomDirection = 0;
		}
	}
	
	// Debug output is disabled
	private void logDebug(String string) {
	}
	
	private int getFlingDirection(MotionEvent e1, MotionEvent e2) {
		float delta = e2.getX() - e1.getX();
		// A swipe must travel more than an eighth of the shorter side: a 480x800 view needs more
		// than 60 px.
		int threshold = Math.min(getWidth(), getHeight()) / 8;
		return (delta > threshold) ? 1 : ((delta < -threshold) ? -1 : 0);
	}
	
	private void autoMove() {
		ZoomImageView preview = getCurrentImage();
		boolean keepMoving = false;
		
		if (preview != null) {
			Rect bounds;
			int nWidth = preview.getWidth();
			int nHeight = preview.getHeight();
			float moveX, moveY;
			bounds = preview.getImageBounds();
			
			// On each axis where the image is larger than the view, a gap at one edge is closed
			// without opening one at the other. With left 50, right 1100 and width 1000, max(-50,
			// -100) = -50. Axes where the image fits are centred instead.
			if ((bounds.width() > nWidth) && (bounds.height() > nHeight)) {
				if ((bounds.left > 0) && (bounds.right > nWidth)) {
					moveX = Math.max((-bounds.left), (nWidth - bounds.right));
				}
				
				else if ((bounds.right < nWidth) && (bounds.left < 0)) {
					moveX = Math.min((-bounds.left), (nWidth - bounds.right));
				}
				
				else {
					moveX = 0.0f;
				}
				
				if ((bounds.top > 0) && (bounds.bottom > nHeight)) {
					moveY = Math.max((-bounds.top), (nHeight - bounds.bottom));
				}
				
				else if ((bounds.bottom < nHeight) && (bounds.top < 0)) {
					moveY = Math.min((-bounds.top), (nHeight - bounds.bottom));
				}
				
				else {
					moveY = 0.0f;
				}
			}
			
			else if (bounds.width() > nWidth) {
				if ((bounds.left > 0) && (bounds.right > nWidth)) {
					moveX = Math.max((-bounds.left), (nWidth - bounds.right));
				}
				
				else if ((bounds.right < nWidth) && (bounds.left < 0)) {
					moveX = Math.min((-bounds.left), (nWidth - bounds.right));
				}
				
				else {
					moveX = 0.0f;
				}
				
				moveY = (nHeight / 2 - (bounds.bottom + bounds.top) / 2);
			}
			
			else if (bounds.height() > nHeight) {
				moveX = (nWidth / 2 - (bounds.right + bounds.left) / 2);
				
				if ((bounds.top > 0) && (bounds.bottom > nHeight)) {
					moveY = Math.max((-bounds.top), (nHeight - bounds.bottom));
				}
				
				else if ((bounds.bottom < nHeight) && (bounds.top < 0)) {
					moveY = Math.min((-bounds.top), (nHeight - bounds.bottom));
				}
				
				else {
					moveY = 0.0f;
				}
			}
			
			else {
				moveX = (nWidth / 2 - (bounds.right + bounds.left) / 2);
				moveY = (nHeight / 2 - (bounds.bottom + bounds.top) / 2);
			}
			
			// Once the image is in place, keep gliding with the decaying fling velocity
			if (Math.abs(moveX) < 1.0f) {
				moveX = velocityX;
				velocityX *= 0.8f;
			}
			
			else {
				velocityX = 0.0f;
			}
			
			if (Math.abs(moveY) < 1.0f) {
				moveY = velocityY;
				velocityY *= 0.8f;
			}
			
			else {
				velocityY = 0.0f;
			}
			
			// Halving eases toward the target: a 100 px offset moves 50, then 25, then 12.5, and
			// so on, until a half step is no more than 1 px.
			moveX *= 0.5f;
			moveY *= 0.5f;
			logDebug(String.format("imageAutoMove = (%f, %f)", moveX, moveY));
			
			if ((Math.abs(moveX) > 1.0f) ||
				(Math.abs(moveY) > 1.0f)) {
				keepMoving = true;
				preview.translateBy(moveX, moveY);
			}
		}
		
		// Clearing autoMoving ends the 30 ms loop in handleMessage.
		if (keepMoving == false) {
			autoMoving = 0;
		}
	}
	
	final ZoomImageView getCurrentImage() {
		View currentView = getSelectedView();
		// Null when nothing is selected or the selected view is not a ZoomImageView; callers then
		// skip all zoom work.
		return (currentView instanceof ZoomImageView) ? (ZoomImageView)currentView : null;
	}
	
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_ZOOM_TIMER:
			// Each tick schedules the next one 10 ms later while a direction is set; autoMoving is
			// cleared so the glide loop does not run alongside the zoom.
			if (zoomDirection != 0) {
				autoMoving = 0;
				applyZoom(zoomDirection);
				handler.sendEmptyMessageDelayed(MSG_ZOOM_TIMER, 10);
			}
			break;
		
		case MSG_AUTO_MOVE:
			if (autoMoving != 0) {
				autoMove();
				handler.sendEmptyMessageDelayed(MSG_AUTO_MOVE, 30);
			}
			break;
		}
	}
	
	/**
	 * A rightward swipe (positive direction) is sent to the gallery as DPAD_LEFT and a leftward
	 * one as DPAD_RIGHT; the method always returns true.
	 */
	public boolean navigateByFling(MotionEvent e1, MotionEvent e2) {
		int nDirection = getFlingDirection(e1, e2);
		
		if (nDirection > 0) {
			onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
		}
		
		else if (nDirection < 0) {
			onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
		}
		
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		ZoomImageView preview = getCurrentImage();

		if ((preview != null) && (preview.isZoomEnabled())) {
			Rect bounds = preview.getImageBounds();
			logDebug(String.format("Rect = (%d, %d, %d, %d)", bounds.left, bounds.top, bounds.right, bounds.bottom));
			
			int nWidth = preview.getWidth(), nHeight = preview.getHeight();
			
			// When the image overflows the view, a single-finger fling stores a tenth of its
			// velocity for the glide after the finger lifts. Every path still ends in
			// navigateByFling, so a long enough swipe also changes the item.
			if ((bounds.width() > nWidth) || (bounds.height() > nHeight)) {
				if (pointerCount < 2) {
					this.velocityX = 0.1f * velocityX;
					this.velocityY = 0.1f * velocityY;
				}
			}
			
			else {
				return navigateByFling(e1, e2);
			}
		}
		
		else {
			return navigateByFling(e1, e2);
		}
		
		return navigateByFling(e1, e2);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		ZoomImageView preview = getCurrentImage();

		if ((preview != null) && (preview.isZoomEnabled())) {
			Rect bounds = preview.getImageBounds();
			logDebug(String.format("Rect = (%d, %d, %d, %d)", bounds.left, bounds.top, bounds.right, bounds.bottom));
			
			int nWidth = preview.getWidth(), nHeight = preview.getHeight();
			
			if ((bounds.width() > nWidth) || (bounds.height() > nHeight)) {
				if (pointerCount < 2) {
					// A finger moving left pans the image only until its right edge is 1 px inside
					// the view. With right 1010 and width 1000, trueX is 11, so a 20 px drag moves
					// by 11. At the edge, a mostly vertical drag on an image that overflows
					// vertically pans only vertically; otherwise the gallery scrolls.
					if (distanceX > 0.0f) {
						if (bounds.right > nWidth) {
							float trueX = bounds.right - nWidth + 1;
							preview.translateBy((-Math.min(trueX, distanceX)), (-distanceY));
						}
						
						else if ((Math.abs(distanceX) < Math.abs(distanceY)) && ((bounds.bottom > nHeight) || (bounds.top < 0))) {
							preview.translateBy( 0, (-distanceY));
						}
						
						else {
							super.onScroll(e1, e2, distanceX, distanceY);
						}
					}
					
					else if (distanceX < 0.0f) {
						// Mirror case: with left at -5, trueX is -6, so the image moves right by
						// at most 6 and its left edge lands at 1.
						if (bounds.left < 0) {
							float trueX = bounds.left - 1;
							preview.translateBy((-Math.max(trueX, distanceX)), (-distanceY));
						}
						
						else if ((Math.abs(distanceX) < Math.abs(distanceY)) && ((bounds.bottom > nHeight) || (bounds.top < 0))) {
							preview.translateBy( 0, (-distanceY));
						}
						
						else {
							super.onScroll(e1, e2, distanceX, distanceY);
						}
					}
					
					else {
						// A drag with no horizontal part pans only vertically.
						preview.translateBy( 0, (-distanceY));
					}
				}
			}
			
			else {
				super.onScroll(e1, e2, distanceX, distanceY);
			}
		}
		
		else {
			super.onScroll(e1, e2, distanceX, distanceY);
		}
		
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first and feeds the tap callbacks in
		// GalleryGestureListener; the gallery's own scroll and fling handling runs in
		// super.onTouchEvent.
		gestureDetector.onTouchEvent(event);
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			ZoomImageView preview = getCurrentImage();
			
			if ((preview != null) && (preview.isZoomEnabled())) {
				logDebug("MotionEvent.ACTION_UP");
				autoMoving = 1;
				// On finger lift the image snaps back into place and then glides with the stored
				// velocity; a glide still running is replaced, not doubled.
				handler.removeMessages(MSG_AUTO_MOVE);
				handler.sendEmptyMessageDelayed(MSG_AUTO_MOVE, 30);
			}
		}
		
		return super.onTouchEvent(event);
	}
}
