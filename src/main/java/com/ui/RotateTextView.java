/*
 * TextView that draws its text turned by a multiple of 90 degrees. setAngle rounds the angle down
 * to such a multiple and stores it. onMeasure swaps the width and height specs for 90 and 270 and
 * stores the resolved size. onDraw then rotates and translates the canvas by that stored size
 * before the normal text drawing.
 */
package com.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

public class RotateTextView extends TextView {
	private int angle;
	private int width;
	private int height;
	
	public RotateTextView(Context context) {
		super(context);
	}
	
	public RotateTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Uses the width and height saved by onMeasure: the rotation turns the text out of the
		// view's area, and the translate brings it back in.
		if (angle == 90) {
			canvas.rotate(-90);
			canvas.translate(-height, 0);
		}
		
		else if (angle == 270) {
			canvas.rotate(90);
			canvas.translate(0, -width);
		}
		
		else if (angle == 180) {
			canvas.rotate(180);
			canvas.translate(-width, -height);
		}
		
		super.onDraw(canvas);
	}
	
	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if ((angle == 90) || (angle == 180) || (angle == 270)) {
			// For 90 and 270 the width is taken from the height spec and the height from the width
			// spec; 180 keeps them as given.
			int nWidth = (angle == 180) ? MeasureSpec.getSize(widthMeasureSpec) : MeasureSpec.getSize(heightMeasureSpec);
			int nHeight = (angle == 180) ? MeasureSpec.getSize(heightMeasureSpec) : MeasureSpec.getSize(widthMeasureSpec);
			
			nWidth += (getPaddingLeft() + getPaddingRight());
			nHeight += (getPaddingTop() + getPaddingBottom());
			width = resolveSize(nWidth, widthMeasureSpec);
			height = resolveSize(nHeight, heightMeasureSpec);
			setMeasuredDimension(width, height);
		}
		
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	public void setAngle(int angle) {
		// Rounds toward zero to a multiple of 90: 100 becomes 90 and 269 becomes 180, while 360 or
		// -90 match no branch and draw unrotated.
		int nAngle = (angle / 90) * 90;
		
		if (this.angle != nAngle) {
			this.angle = nAngle;
			invalidate();
			String strText = String.format("%s", getText());		
			setText("");
			setText(strText);
		}
	}
	
	public void warpContent() {
		// For 90 and 270, sets the layout params to the current height and width swapped; nothing
		// happens while no layout params exist.
		if ((angle == 90) || (angle == 270)) {
			ViewGroup.LayoutParams params = getLayoutParams();
			
			if (params != null) {
				params.width = getHeight();
				params.height = getWidth();
				setLayoutParams(params);
			}
		}
	}
}
