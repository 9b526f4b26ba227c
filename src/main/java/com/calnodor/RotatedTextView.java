/*
 * Adds rotated single-line text on top of whatever RotatedBitmapTextView draws. onDraw calls the
 * superclass first, then draws the text with the inherited rotation and this class's own gravity.
 * The layout follows the same rules as BitmapTextView's, with a bottom margin of one sixteenth of
 * the view's height, or of its width when the text is turned sideways.
 */
package com.calnodor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.text.TextPaint;
import android.view.Gravity;

import com.ui.RotatedBitmapTextView;

public class RotatedTextView extends RotatedBitmapTextView {
	/**
	 * Set only through setGravity and read only by getGravity and onDraw; it is never handed to
	 * the superclass.
	 */
	private int gravity;
	
	public RotatedTextView(Context context) {
		super(context);
		initDrawing();
	}

	private void initDrawing(){
	}
	   
    
    /**
     * Rounded line height plus 2 pixels, measured from the glyph top to the descent.
     */
    public float measureTextHeight(){
	Paint paint = getPaint();
	FontMetrics fontMetrics = paint.getFontMetrics();
	return (float) Math.ceil(fontMetrics.descent - fontMetrics.top) + 2;
    }
    
    public float measureTextWidth(CharSequence string){
	TextPaint paint = getPaint();
	return paint.measureText(string, 0, string.length());
    }
    
    /**
     * Cuts overlong text down with "...", rotates the canvas about the view center, places the
     * baseline by gravity and draws the line centered; save and restore undo the rotation.
     */
    protected void drawRotatedText(Canvas canvas, CharSequence text,Paint paint, int gravity, int rotation){
	float textX = 0;
	float textY = 0;
	float width = getWidth();
	float height = getHeight();
	float rightBorder = 20;
	if(text == null || text.length()<=0){
		return;
	}
	canvas.save();

	float textWidth = measureTextWidth(text);
	float textHeight = measureTextHeight();

	canvas.rotate(rotation, width / 2, height / 2);
	float leftDiff;
	float topDiff;

	if (rotation == 0 || rotation == 180) {
		rightBorder = height / 16;
		if (textWidth > width) {

			// The characters that fit, minus two to leave room for "..."; a very short text keeps
			// none and shows only "...".
			int returnLength = Math.max(0, (int) (text.length() * width / textWidth) - 2);
			text = text.subSequence(0, returnLength) + "...";
			textWidth = measureTextWidth(text);
		}

		textX = width / 2;
		textY = height / 2 + textHeight / 2;

		if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
			textY = height - rightBorder;
		} else if ((gravity & Gravity.TOP) == Gravity.TOP) {
			textY = textHeight;
		}

		if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
			textX = textWidth / 2;
		} else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
			textX = width - textWidth / 2;
		}

	} else {

		rightBorder = width / 16;
		// Turned sideways: the text runs along the view's height and is
		// shortened with '...' when it is longer than that height.

		leftDiff = (height / 2 - width / 2);
		topDiff = (height / 2 - width / 2);

		if (textWidth > height) {
			int returnLength = Math.max(0, (int)  (text.length() * height / textWidth) - 2);
			text = text.subSequence(0, returnLength) + "...";
			textWidth = measureTextWidth(text);
		}

		textX = width / 2;
		textY = height / 2 + textHeight / 2;

		if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
			textY = height / 2 + width / 2 - rightBorder;
		} else if ((gravity & Gravity.TOP) == Gravity.TOP) {
			textY = topDiff + textHeight;
		}

		if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
			textX = textWidth / 2 - leftDiff;
		} else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
			textX = width + leftDiff - textWidth / 2;
		}
	}

	paint.setTextAlign(Align.CENTER);
	canvas.drawText(text, 0, text.length(), textX, textY, paint);

	canvas.restore();
}
    
   
    /**
     * Measures the full current text, neither rotated nor cut, so the result can exceed what
     * drawRotatedText shows.
     */
    public float getTextWidth(){
	String text = getText().toString();
	if( text != null) return getPaint().measureText(text);
	return 0;
    }
    
    @Override
    public int getGravity() {
	return gravity;
    }
    @Override
    public void onDraw(Canvas canvas)
    {
	// Superclass content is drawn first, so the text ends up on top.
	super.onDraw(canvas);
 	Paint paint = getPaint();
	if(getText()!=null ){
		String text = getText().toString();
		drawRotatedText(canvas, text , paint, gravity, rotation);
	}
    }
     
    @Override
    public void setGravity(int gravity) {
	// Stored without invalidating; the next draw picks it up.
	this.gravity = gravity;
    }
}
