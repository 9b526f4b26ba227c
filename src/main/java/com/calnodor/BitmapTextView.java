/*
 * Draws up to three bitmaps and the view's text, all turned by one shared rotation of 0 to 359
 * degrees, in place of TextView's own rendering. Each setter stores a bitmap, angle, gravity or
 * color, and the bitmap and angle setters call invalidate only when the value actually changes.
 * onDraw then paints the background, overlay and frame through drawRotatedBitmap, and finally the
 * text through drawRotatedText. The matrix and rect fields are reused by every draw pass instead
 * of being allocated in onDraw.
 */
package com.calnodor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.Gravity;
import android.widget.TextView;

public class BitmapTextView extends TextView {
	/**
	 * Set on the canvas in onDraw so that bitmaps are filtered when scaled and edges are
	 * antialiased.
	 */
	protected PaintFlagsDrawFilter drawFilter;
	protected Matrix matrix;
	protected Rect rect;
	protected Bitmap backgroundBitmap;
	protected Bitmap overlayBitmap;
	protected Bitmap frameBitmap;
	/**
	 * Degrees in 0 to 359 once set through setRotationDegrees; 0 and 180 lay the text out
	 * horizontally, and other angles lay it out sideways.
	 */
	protected int rotation;
	/**
	 * Kept here rather than passed to TextView, so only drawRotatedText interprets it.
	 */
	protected int gravity;
	/**
	 * Copy of the last setTextColor value; onDraw puts it on the paint before drawing the text.
	 */
	protected int textColor;
	
	public BitmapTextView(Context context) {
		super(context);
		initDrawing();
	}
	
	    private void initDrawing()
	    {
		drawFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG
			| Paint.ANTI_ALIAS_FLAG);
		matrix = new Matrix();
		rect = new Rect();
	    }

	    
	    public float measureTextWidth(CharSequence string)
	    {
		TextPaint paint = getPaint();
		return paint.measureText(string, 0, string.length());
	    }
	    
	    /**
	     * Drops the references without invalidating, so the change shows only on the next redraw.
	     */
	    public void clearBitmaps()
	    {
		backgroundBitmap =null;
		overlayBitmap = null;
		frameBitmap = null;
	    }
	    
	    public void setRotationDegrees(int degree){
		// Inputs from -360 upward map into 0 to 359, e.g. -90 becomes 270 and 450 becomes 90.
		degree = (degree + 360) % 360;
		if (rotation !=degree){
		    rotation = degree;
		    invalidate();
		}
	    }

	    public void setBackgroundBitmap(Bitmap bitmap) {
		if (backgroundBitmap != bitmap) {
			backgroundBitmap = bitmap;
			invalidate();
		}
	    }
	    
	    /**
	     * Centers the bitmap on dst, rotates it about that center and then stretches it to fill
	     * dst exactly. Each post call applies after the earlier ones, so the matrix maps in the
	     * order translate, rotate, scale.
	     */
	    protected void drawRotatedBitmap(Canvas canvas, Bitmap bitmap,
		    Paint paint, Rect dst, int rotation){
		// calculate desination location
		float desinationX = dst.exactCenterX();
		float desinationY = dst.exactCenterY();

		float desinationWidth = dst.width();
		float desinationHeight = dst.height();

		// calculate bitmap location
		float bitmapWidth = bitmap.getWidth();
		float bitmapHeight = bitmap.getHeight();

		float bitmapX = desinationX - bitmapWidth / 2;
		float bitmapY = desinationY - bitmapHeight / 2;

		// calculate the scaling factor
		float scalingFactorY = desinationWidth / bitmapWidth;
		float scalingFactorX = desinationHeight / bitmapHeight;
		float scalingFactorWidth;
		float scalingFactorHeight;
		// Scaling happens after rotation in screen axes, and after a quarter turn the bitmap's
		// height lies along x; e.g. a 50x100 bitmap at 90 degrees covers 100x50, and a 200x100 dst
		// gives scales of 200/100 = 2 and 100/50 = 2.
		if (rotation == 270 || rotation == 90) {
			// swap the width to craete a correct transformation
			scalingFactorWidth = desinationWidth / bitmapHeight;
			scalingFactorHeight = desinationHeight / bitmapWidth;
		} else {
			scalingFactorWidth = desinationWidth / bitmapWidth;
			scalingFactorHeight = desinationHeight / bitmapHeight;
		}

		// create the transformation
		matrix.reset();
		matrix.setTranslate(bitmapX, bitmapY);
		matrix.postRotate(rotation, desinationX, desinationY);
		matrix.postScale(scalingFactorWidth, scalingFactorHeight, desinationX, desinationY); // if rotation has to be transfromed first than it has to be postet last

		canvas.drawBitmap(bitmap, matrix, paint);
	    }
	    
	    
	    /**
	     * Draws one line of text, centered or pushed to an edge by gravity, after turning the
	     * canvas about the view's center; text longer than the available run is cut and ends in
	     * "...". Null or empty text draws nothing, and save and restore undo the rotation for
	     * later drawing.
	     */
	    protected void drawRotatedText(Canvas canvas, CharSequence text, Paint paint, int gravity, int rotation){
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
		float textHeight = getTextHeight();

		canvas.rotate(rotation, width / 2, height / 2);
		float leftDiff;
		float topDiff;

		if (rotation == 0 || rotation == 180) {
			// Margin above the bottom edge for bottom gravity, one tenth of the height.
			rightBorder = height / 10;
			if (textWidth > width) {

				// Keeps the share of characters that fits the width minus two, to make room for
				// the ellipsis, e.g. 40 chars measuring 400 in a width of 200 keeps 18; a very
				// short text keeps none and shows only "...".
				int returnLength = Math.max(0, (int) (text.length() * width / textWidth) - 2);
				text = text.subSequence(0, returnLength) + "...";
				textWidth = measureTextWidth(text);
			}

			textX = width / 2;
			// The baseline sits half a text height below the center, so the line appears roughly
			// centered vertically.
			textY = height / 2 + textHeight / 2;

			// The full mask is compared, so CENTER_VERTICAL, which shares one bit with both TOP
			// and BOTTOM, keeps the centered position; LEFT and CENTER_HORIZONTAL relate the same
			// way.
			if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
				textY = height - rightBorder;
			} else if ((gravity & Gravity.TOP) == Gravity.TOP) {
				textY = textHeight;
			}

			if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
				// The text is drawn with Align.CENTER, so x is the middle of the line; half its
				// width keeps the line flush with the edge.
				textX = textWidth / 2;
			} else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
				textX = width - textWidth / 2;
			}

		} else {

			rightBorder = width / 10;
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

		// The x positions above assume centered alignment; this also changes TextView's own paint,
		// which onDraw shares.
		paint.setTextAlign(Align.CENTER);
		canvas.drawText(text, 0, text.length(), textX, textY, paint);

		canvas.restore();
    }
	
	    
	    /**
	     * Line height from the top of the tallest glyph to the descent, rounded up with 2 pixels
	     * added; e.g. top -20.3 and descent 5.1 give 26 + 2 = 28.
	     */
	    public float getTextHeight()
	    {
		Paint paint = getPaint();
		FontMetrics fontMetrics = paint.getFontMetrics();

		return (float) Math.ceil(fontMetrics.descent - fontMetrics.top) + 2;
	    }
	    
	    
	    public void setOverlayBitmap(Bitmap bitmap) {
		if (overlayBitmap != bitmap) {
			overlayBitmap = bitmap;
			invalidate();
		}
	    }

	    public void setFrameBitmap(Bitmap bitmap) {
		if (frameBitmap != bitmap) {
			frameBitmap = bitmap;
			invalidate();
		}
	    }
	    
	    @Override
	    public int getGravity() {
		return gravity;
	    }
	    
	    /**
	     * super.onDraw is never called, so TextView's own drawing is replaced entirely. Later
	     * layers cover earlier ones: the background inside the padding, then the overlay and frame
	     * across the whole view, then the text.
	     */
	    @Override
	    public void onDraw(Canvas canvas)
	    {
		   int width = getWidth();
		   int height = getHeight();

		   Paint paint = getPaint();
		   paint.setAntiAlias(true);
		   paint.setDither(true); // for quality by colors (shadow colors)

		   canvas.setDrawFilter(drawFilter);
		   // Recycled bitmaps are skipped because drawing one throws.
		   if(backgroundBitmap!=null && !backgroundBitmap.isRecycled()){
			   	rect.set(getPaddingLeft(), getPaddingTop(), width
				        - getPaddingRight(), height - getPaddingBottom());
				drawRotatedBitmap(canvas, backgroundBitmap, paint, rect, rotation);
		   }

		if(overlayBitmap!=null && !overlayBitmap.isRecycled()){
			rect.set(0, 0,  width, height);
			drawRotatedBitmap(canvas, overlayBitmap, paint, rect, rotation);
		}
		
		if(frameBitmap!=null && !frameBitmap.isRecycled()){
			rect.set(0, 0,  width, height);
			drawRotatedBitmap(canvas, frameBitmap, paint, rect, rotation);
		}
		
		if(getText()!=null ){
			paint.setColor(textColor);
			String text = getText().toString();
			drawRotatedText(canvas, text , paint, gravity, rotation);
		}
	 
	    }
	    
	    /**
	     * Stores the gravity without passing it to TextView and without invalidating, so it takes
	     * effect on the next draw.
	     */
	    @Override
	    public void setGravity(int gravity) {
		this.gravity = gravity;
	    }
	    
	    @Override
	    public void setTextColor(int color){
		// super keeps TextView's own color state, while the copy is what onDraw actually paints
		// with.
		super.setTextColor(color);
		textColor = color;
	    }
}
