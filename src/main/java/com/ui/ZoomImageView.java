/*
 * Shows one bitmap in a child ImageView and pans and zooms it by rewriting that child's size and
 * margins inside this frame. setFrameSize and setBitmap mark the view dirty. fitParent then
 * recomputes the zoom limit and the fit-inside minimum size, and centers the image at that size.
 * translateBy, scaleAround and moveAndResize act only while zoom is enabled, and every placement
 * goes through moveImageTo, which enforces the minimum size; that minimum is zero until fitParent
 * has run.
 */
package com.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

public class ZoomImageView extends FrameLayout {
	private ImageView imageView;
	private Bitmap bitmap;
	
	private boolean zoomEnabled; //whether zoom functionality is enabled
	private boolean dirty; //whether or not the image bitmap or frame size has changed
	/**
	 * minImageWidth and minImageHeight are the fit-inside size set by fitParent and the floor
	 * moveImageTo applies.
	 */
	private int frameWidth, frameHeight, bitmapWidth, bitmapHeight, minImageWidth, minImageHeight;
	private int position; //position of this view
	private float maxScale, minScale;
	
	private ScaleType scaleType;
	
	public ZoomImageView(Context context) {
		super(context);
		initViews(context);
	}
	
	/**
	 * maxScale is the ratio of the bitmap and frame aspect ratios times 1.382, with a floor of 4.
	 * A 100x1000 bitmap in a 1000x1000 frame gives 13.82, while a square bitmap in a square frame
	 * gives 1.382, which is raised to 4. Zero sizes leave maxScale unchanged.
	 */
	private void computeMaxScale(int frameWidth, int frameHeight, int bitmapWidth, int bitmapHeight){
		if(bitmapWidth*bitmapHeight == 0 || frameWidth <= 0 || frameHeight <= 0)
			return;
		
		if ( bitmapWidth*frameHeight < bitmapHeight*frameWidth) {
			maxScale = bitmapHeight * frameWidth * 1.382f/(bitmapWidth * frameHeight);
		}else{
			maxScale = bitmapWidth * frameHeight * 1.382f/(bitmapHeight * frameWidth);
		}
		
		if (maxScale < 4f) {
			maxScale = 4f;
		}
	}
	
	private void initViews(Context context){
		minScale = 1.f;
		maxScale = 4.f;
		
		scaleType = ScaleType.CENTER_INSIDE;
		
		imageView = new ImageView(context);
		imageView.setBackgroundColor(Color.TRANSPARENT);
		imageView.setPadding(2, 2, 2, 2);
		imageView.setScaleType(ScaleType.FIT_XY);
		imageView.setAdjustViewBounds(true);
		// moveImageTo later replaces these wrap-content params with an explicit
		// size and margins.
		addView(imageView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}
	
	//debug logging, disabled
	private void log(String text){
	}

	//mode: 0 = bitmap size, 1 = fit inside frame, 2 = crop to frame, 3 = fill frame
	private void fitToMode(int mode){
		int frameWidth = this.frameWidth;
		int frameHeight = this.frameHeight;
		int imageWidth = imageView.getWidth();
		int imageHeight = imageView.getHeight();
		
		if(imageWidth*imageHeight == 0){
			//imageView not laid out
			imageWidth = bitmapWidth;
			imageHeight = bitmapHeight;
		}
		
		if(frameWidth*frameHeight == 0 || imageWidth*imageHeight == 0)
			return; //frame not laid out, bitmap not set or bitmap invalid
		
		// Fit inside: the side with the smaller frame-to-image ratio is set to the frame size. An
		// 800x400 image in a 400x300 frame becomes 400x200.
		if(mode == 1){
			if ( frameWidth*imageHeight < frameHeight*imageWidth) {
				imageHeight = imageHeight*frameWidth/imageWidth;
				imageWidth = frameWidth;
			} else {
				imageWidth = imageWidth*frameHeight/imageHeight;
				imageHeight = frameHeight;
			}
		}else if(mode == 2){
			// Crop: the same test sets the other side to the frame size, so the image covers the
			// frame; the same 800x400 image becomes 600x300.
			if ( frameWidth*imageHeight < frameHeight*imageWidth) {
				imageWidth = imageWidth*frameHeight/imageHeight;
				imageHeight = frameHeight;
			} else {
				imageHeight = imageHeight*frameWidth/imageWidth;
				imageWidth = frameWidth;
			}
		}else if(mode == 0){
			imageWidth = bitmapWidth;
			imageHeight = bitmapHeight;
		}else if(mode == 3){
			imageWidth = frameWidth;
			imageHeight = frameHeight;
		}
		
		moveImageTo(frameWidth/2, frameHeight/2, imageWidth, imageHeight);
	}
	
	private void moveImageTo(int centerX, int centerY, int width, int height){
		// If either side is under the minimum, both sides take the minimum pair, so the image
		// never shrinks below the fit-inside size.
		if(width < minImageWidth || height < minImageHeight){
			width = minImageWidth;
			height = minImageHeight;
		}
		log(String.format("imageMoveTo = (%d, %d) (%d, %d)", centerX, centerY, width, height));
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
		if(layoutParams != null){
			//change image layout parameters, [width/height are set while the overdraw margins
			//were set so that the image (frame view with width/height) is placed at centerX/Y]
			layoutParams.gravity = Gravity.LEFT|Gravity.TOP;
			layoutParams.width = width; layoutParams.height = height;
			// Margins go negative when the image is larger than the frame; a 600-wide image
			// centered at 200 in a 400-wide frame gets -100 on each side.
			layoutParams.leftMargin = centerX - width/2;
			layoutParams.rightMargin = frameWidth - centerX - width/2;
			layoutParams.topMargin = centerY - height/2;
			layoutParams.bottomMargin = frameHeight - centerY - height/2;
			imageView.setLayoutParams(layoutParams);
		}
	}
	
	private void applyScaleType(ScaleType scaleType){
		if(bitmapWidth*bitmapHeight == 0)
			return;
		
		// The image is fitted to the frame only when the bitmap is at least the frame size on both
		// sides; otherwise the bitmap's own size is used. Scale types not listed here change
		// nothing.
		if(scaleType == ScaleType.CENTER_INSIDE){
			if(bitmapWidth >= frameWidth && bitmapHeight >= frameHeight)
				fitToMode(1);
			else
				fitToMode(0);
		}else if(scaleType == ScaleType.CENTER_CROP){
			if(bitmapWidth >= frameWidth && bitmapHeight >= frameHeight)
				fitToMode(2);
			else
				fitToMode(0);
		}else if(scaleType == ScaleType.CENTER){
			fitToMode(0);
		}else if(scaleType == ScaleType.FIT_XY){
			fitToMode(3);
		}else if(scaleType == ScaleType.FIT_CENTER){
			fitToMode(1);
		}
	}
	
	//pan view
	public void translateBy(float dx, float dy){
		if(!zoomEnabled)
			return;
		
		// Reads the bounds from the last layout pass, so the shift is relative to where the image
		// was last laid out.
		int currentWidth = imageView.getWidth();
		int currentHeight = imageView.getHeight();
		int currentCenterX = (imageView.getLeft()+imageView.getRight())/2;
		int currentCenterY = (imageView.getTop()+imageView.getBottom())/2;
		moveImageTo((int) (currentCenterX + dx), (int) (currentCenterY + dy), currentWidth, currentHeight);
	}
	
	//scale view around an anchor point
	public void scaleAround(float anchorX, float anchorY, float sx, float sy){ //sx,sy < 1 for zoom out, > 1 for zoom in
		if(!zoomEnabled)
			return;
		
		float currentScale = getCurrentScale();
		// Clamps each factor so the resulting scale stays within minScale..maxScale; at scale 3.5
		// with a max of 4, an sx of 2 becomes about 1.14. The negated comparisons also replace NaN
		// with the minimum.
		if(!(sx > minScale/currentScale)) sx = minScale/currentScale;
		if(!(sx < maxScale/currentScale)) sx = maxScale/currentScale;
		if(!(sy > minScale/currentScale)) sy = minScale/currentScale;
		if(!(sy < maxScale/currentScale)) sy = maxScale/currentScale;
			
		int currentCenterX = (imageView.getLeft()+imageView.getRight())/2;
		int currentCenterY = (imageView.getTop()+imageView.getBottom())/2;
		// Scales the center's offset from the anchor so the anchor point stays fixed: with anchor
		// 100, center 200 and factor 2, the new center is 300.
		int newImageCenterX = (int) (anchorX + sx*(currentCenterX - anchorX));
		int newImageCenterY = (int) (anchorY + sy*(currentCenterY - anchorY));
		int newImageWidth = (int) (imageView.getWidth() * sx);
		int newImageHeight = (int) (imageView.getHeight() * sy);
		
		moveImageTo(newImageCenterX, newImageCenterY, newImageWidth, newImageHeight);	
	}
	
	//set position of this view
	public void setPosition(int position){
		if(this.position != position){
			this.position = position;
			log(String.format("setPosition = %d", position));
		}
	}
	
	//set frame size
	public void setFrameSize(int width, int height){
		if(this.frameWidth != width || this.frameHeight != height){
			log(String.format("setFrameSize = (%d,%d) -> (%d,%d)",
				this.frameWidth, this.frameHeight, width, height));
			dirty = true;
			this.frameWidth = width;
			this.frameHeight = height;
			// Resizes this view as well, so its layout matches the stored frame size.
			ViewGroup.LayoutParams layoutParams = getLayoutParams();
			if(layoutParams != null){
				layoutParams.width = frameWidth;
				layoutParams.height = frameHeight;
				setLayoutParams(layoutParams);
			}		
		}
	}
	
	//set bitmap to display
	public void setBitmap(Bitmap bitmap){
		if(this.bitmap != bitmap){
			dirty = true;
			this.bitmap = bitmap;
			imageView.setImageBitmap(bitmap);
			if(bitmap != null){
				log(String.format("setImageBitmap = (%d,%d) -> (%d,%d)", bitmapWidth, bitmapHeight,
					bitmap.getWidth(), bitmap.getHeight()));
				// applyScaleType, fitToMode and fitParent all work from this stored bitmap size.
				bitmapWidth = bitmap.getWidth();
				bitmapHeight = bitmap.getHeight();
			}
		}
	}
	
	//set scale type (same as image view)
	public void setScaleType(ScaleType scaleType){
		this.scaleType = scaleType;
		applyScaleType(scaleType);
	}
	
	public void setZoomEnabled(boolean enabled){
		zoomEnabled = enabled;
	}
	
	public boolean isZoomEnabled(){
		return zoomEnabled;
	}
	
	
	/**
	 * Returns a new Rect holding the image's last laid-out bounds in this view's coordinates.
	 */
	public Rect getImageBounds(){
		Rect rect = new Rect();
		rect.left = imageView.getLeft();
		rect.top = imageView.getTop();
		rect.right = imageView.getRight();
		rect.bottom = imageView.getBottom();
		return rect;
	}
	
	//move and resize
	public void moveAndResize(float dx, float dy, float width, float height){
		if(!zoomEnabled)
			return;
		
		int currentCenterX = (imageView.getLeft()+imageView.getRight())/2;
		int currentCenterY = (imageView.getTop()+imageView.getBottom())/2;
		// width and height are the new absolute size, not deltas.
		moveImageTo((int) (currentCenterX + dx), (int) (currentCenterY + dy), (int) width, (int) height);
	}
	
	//fit content to view
	public void fitParent(){
		if(bitmapWidth*bitmapHeight == 0)
			return;
		
		// Because of the dirty check, repeated calls keep the current placement until the bitmap
		// or frame size changes.
		if(dirty){
			dirty = false;
			//bitmap or frame size has changed
			log(String.format("fitParent"));
			//compute max scale of current bitmap
			computeMaxScale(frameWidth, frameHeight, bitmapWidth, bitmapHeight);
			
			//compute the size fitting the bitmap inside the frame, used as minimum image size
			if(bitmapWidth*frameHeight < bitmapHeight*frameWidth){
				// A 100x200 bitmap in a 400x400 frame gives a 200x400 minimum.
				minImageWidth = bitmapWidth*frameHeight/bitmapHeight;
				minImageHeight = frameHeight;
			}else{
				minImageWidth = frameWidth;
				minImageHeight = bitmapHeight*frameWidth/bitmapWidth;
			}
				
			moveImageTo(frameWidth/2, frameHeight/2, minImageWidth, minImageHeight);
		}		
	}
	
	/**
	 * Takes the larger of the two image-to-frame ratios, so the fit-inside size reads as 1; a zero
	 * frame side counts as 1.
	 */
	public float getCurrentScale(){
		float widthScale = 1;
		if(this.frameWidth != 0)
			widthScale = (float)(imageView.getWidth())/ this.frameWidth;
		float heightScale = 1;
		if(this.frameHeight != 0)
			heightScale = (float)(imageView.getHeight())/this.frameHeight;
		return Math.max(widthScale,heightScale);
	}
	
	public float getMaxScale(){
		return maxScale;
	}
	
	public float getMinScale(){
		return minScale;
	}
	
	@Override
	protected void onSizeChanged(int width, int height, int oldW, int oldH) {
		super.onSizeChanged(width, height, oldW, oldH);
		// A zero side is ignored and the last frame size is kept; unlike setFrameSize, this does
		// not mark the view dirty.
		if(width*height != 0){
			//width/height is non-zero
			this.frameWidth = width;
			this.frameHeight = height;
		}
		
		log(String.format("onSizeChanged = (%d, %d)", width, height));
	}
}
