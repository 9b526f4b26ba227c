/*
 * View that draws two vertical and two horizontal guide lines in a translucent color. The
 * positions come from the grid type, which the constructor sets to rule of thirds, and they are
 * recomputed from the current size on every draw. Each line spans only the central 70% of the
 * other dimension.
 */
package com.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PreviewGridView extends View {
	private static final int GRID_COLOR = 0x8FFFFFFF;
	private static final int GRID_GOLDENRATIOS = 1;
	private static final int GRID_GOLDENTRIANGLES = 2;
	private static final int GRID_RULEOFTHIRDS = 3;
	private static final float PREVIEW_SIZE_PERCNET = 0.7f;

	private float[] verticalLines;
	private float[] horizontalLines;
	private Paint paint;
	private int gridType;
	
	public PreviewGridView(Context context) {
		this(context, null);
	}
	
	public PreviewGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		verticalLines = new float[2];
		horizontalLines = new float[2];
		paint = new Paint();
		paint.setColor(GRID_COLOR);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		gridType = GRID_RULEOFTHIRDS;
	}
	
	private void computeGridLines(int gridType, int nWidth, int nHeight) {
		switch (gridType) {
		case GRID_GOLDENRATIOS:
			// Golden split: a width of 1000 gives lines at 1000 * .618 / 1.618 ≈ 382 and 1000 /
			// 1.618 ≈ 618.
			verticalLines[0] = nWidth * .618f / (1.0f + .618f);
			verticalLines[1] = nWidth * 1.0f / (1.0f + .618f);
			horizontalLines[0] = nHeight * .618f / (1.0f + .618f);
			horizontalLines[1] = nHeight * 1.0f / (1.0f + .618f);
			break;
			
		case GRID_GOLDENTRIANGLES:
			// Lines at .382 / 1.382 ≈ 0.276 and 1 / 1.382 ≈ 0.724 of the size, for example 276 and
			// 724 for a size of 1000.
			verticalLines[0] = nWidth * .382f / (1.0f + .382f);
			verticalLines[1] = nWidth * 1.0f / (1.0f + .382f);
			horizontalLines[0] = nHeight * .382f / (1.0f + .382f);
			horizontalLines[1] = nHeight * 1.0f / (1.0f + .382f);
			break;
			
		case GRID_RULEOFTHIRDS:
			// The integer division happens before the float store, so a width of 1000 gives lines
			// at 333 and 666.
			verticalLines[0] = nWidth / 3;
			verticalLines[1] = 2 * nWidth / 3;
			horizontalLines[0] = nHeight / 3;
			horizontalLines[1] = 2 * nHeight / 3;
			break;
			
		default:
			verticalLines[0] = nWidth / 3;
			verticalLines[1] = 2 * nWidth / 3;
			horizontalLines[0] = nHeight / 3;
			horizontalLines[1] = 2 * nHeight / 3;
			break;
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		
		int nWidth = getWidth();
		int nHeight = getHeight();
		
		computeGridLines(gridType, nWidth, nHeight);
		
		// Thickness grows with width as width / 480, with a floor of 2: a width of 1080 gives
		// 2.25, and 720 gives 2.
		float strokeWidth = Math.max(Math.max(nWidth * 1.0f / 480, 2.0f), 1.0f);
		paint.setStrokeWidth(strokeWidth);
		// With 0.7, the lines run from 15% to 85% of the size: a height of 800 gives top 120 and
		// bottom 680.
		float top = (1.0f - PREVIEW_SIZE_PERCNET) * nHeight * .5f;
		float bottom = (1.0f + PREVIEW_SIZE_PERCNET) * nHeight * .5f;
		float left = (1.0f - PREVIEW_SIZE_PERCNET) * nWidth * .5f;
		float right = (1.0f + PREVIEW_SIZE_PERCNET) * nWidth * .5f;
		
		// Both arrays hold two entries, so each pass draws one vertical and one horizontal line.
		for (int i = 0; i < verticalLines.length; ++i) {
			canvas.drawLine(verticalLines[i], top, verticalLines[i], bottom, paint);
			canvas.drawLine(left, horizontalLines[i], right, horizontalLines[i], paint);
		}
		
		canvas.restore();
	}
}
