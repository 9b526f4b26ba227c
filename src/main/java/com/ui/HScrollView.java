/*
 * Horizontal scroll view that reports scroll changes to a BoundsListener only while the position
 * lies strictly between the content ends. A position at either end is pushed back inward and is
 * not reported.
 */
package com.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class HScrollView extends HorizontalScrollView {
	private BoundsListener onScrollChangeListener;
	
	public HScrollView(Context context) {
		super(context);
	}

	public HScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// Keeps the scroll position one pixel inside both ends of the content
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Largest scroll offset, content width minus view width: 1000 - 300 = 700, so a scroll to
		// 700 is clamped to 699.
		int totalScroll = computeHorizontalScrollRange() - getWidth();
		
		if (l < 1) {
			scrollTo(1, 0);
		}
		
		else if (l >= totalScroll) {
			scrollTo(totalScroll - 1, 0);
		}
		
		else {
			super.onScrollChanged(l, t, oldl, oldt);
		
			if (onScrollChangeListener != null) {
				onScrollChangeListener.onBoundsChanged(l, t, oldl, oldt);
			}
		}
	}

	public void setOnScrollChangeListener(BoundsListener listener) {
		onScrollChangeListener = listener;
	}
}
