package com.ui;

/**
 * Receives a scroll view's new and old scroll offsets, as View.onScrollChanged gets them.
 */
public interface BoundsListener {
	public void onBoundsChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY);
}
