/*
 * Draws a bitmap and an optional overlay bitmap, both rotated by the same angle about the view's
 * center and stretched to cover their area. The setters store a new bitmap or angle and invalidate
 * only when the value changes. onDraw then hands each bitmap to drawRotatedBitmap: the base bitmap
 * covers the full view, and the overlay covers the padded area and lands on top.
 */
package com.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.widget.TextView;

public class RotatedBitmapTextView extends TextView {
    // rotation in degrees applied to the drawn bitmaps
    protected int rotation;
    
    /**
     * Turns on anti-aliasing and bitmap filtering for every paint drawn through the canvas, and
     * clears no flags.
     */
    protected PaintFlagsDrawFilter drawFilter;
    
    /**
     * Reused by each drawRotatedBitmap call, so drawing allocates nothing.
     */
    protected Matrix matrix;
    protected Rect drawRect;
    
    protected Bitmap bitmap, overlayBitmap;
	
    public RotatedBitmapTextView(Context context) {
		super(context);
		initDrawing();
	}
	
	private void initDrawing() {
		// make all properties required for drawing
		drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		matrix = new Matrix();
		drawRect = new Rect();
	}
	
	/**
	 * 
	 * @param rotationDegrees rotation in degrees
	 */
    public void setRotationDegrees(int rotationDegrees) {
    	// Wraps the angle into 0..359 for inputs from -360 upward, so -90 becomes 270.
    	rotationDegrees = (rotationDegrees + 360) % 360;
    	
    	if(rotation != rotationDegrees) {
        	rotation = rotationDegrees;
	        invalidate();
        }
    }
	
    public void setBitmap(Bitmap bitmap) {
		if(this.bitmap != bitmap) {
	    	this.bitmap = bitmap;
	        invalidate();
        }
	}
	
    protected void drawRotatedBitmap(Canvas canvas, Bitmap bitmap, Paint paint, Rect rect, int angle) {
        float centerX = rect.exactCenterX();
        float centerY = rect.exactCenterY();
        
        float rectWidth = rect.width();
        float rectHeight = rect.height();
        
        float bmWidth = bitmap.getWidth();
        float bmHeight = bitmap.getHeight();
        
        float translateX = centerX - bmWidth/2f;
        float translateY = centerY - bmHeight/2f;
        
        float scaleX = rectWidth/bmWidth;
        float scaleY = rectHeight/bmHeight;
        
        matrix.reset();
        matrix.setTranslate(translateX, translateY);
        matrix.postRotate(angle, centerX, centerY);
        
        // At exactly 90 or 270 degrees the rotated bitmap's width and height trade places, so each
        // axis is scaled against the other bitmap side. A 50x100 bitmap turned 90 degrees spans
        // 100x50; in a 200x100 rect it gets scale 2 on both axes and reaches 200x100.
        if(angle == 270 || angle == 90) {
        	scaleX = rectWidth/bmHeight;
        	scaleY = rectHeight/bmWidth;
        }
        
        matrix.postScale(scaleX, scaleY, centerX, centerY);

        canvas.drawBitmap(bitmap, matrix, paint);
    }
    
    public void setOverlayBitmap(Bitmap overlayBitmap) {
		if(this.overlayBitmap != overlayBitmap) {
	    	this.overlayBitmap = overlayBitmap;
	        invalidate();
        }
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		
		Paint paint = getPaint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		
		canvas.setDrawFilter(drawFilter);
		
		// Recycled bitmaps are skipped because drawing one throws.
		if(bitmap != null && !bitmap.isRecycled()) {
			drawRect.set(0, 0, width, height);
			drawRotatedBitmap(canvas, bitmap, paint, drawRect, rotation);
		}
		
		if(overlayBitmap != null && !overlayBitmap.isRecycled()) {
			//draw overlay with proper padding
			drawRect.set(getPaddingLeft(), getPaddingTop(), width-getPaddingRight(), height-getPaddingBottom());
			drawRotatedBitmap(canvas, overlayBitmap, paint, drawRect, rotation);
		}
	}
}
