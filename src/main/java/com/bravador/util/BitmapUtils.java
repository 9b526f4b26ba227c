/*
 * Bitmaps are decoded from files, streams and byte arrays, then cropped, scaled or given rounded
 * corners. Most decodes work in two passes: a bounds-only pass fills an ImageSize, a calc*Options
 * method turns it into an inSampleSize, and the full decode uses that sample. The decode and scale
 * helpers catch OutOfMemoryError, call System.gc and retry once. The decode helpers also first
 * restore the Options from a copy taken before the first try. On failure each returns null, so
 * callers must check every result.
 */
package com.bravador.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

	/**
	 * An opaque rounded rectangle is drawn first; the target is then drawn in SRC_IN mode, so only
	 * pixels inside that shape survive. The result is a new bitmap of the same size, with
	 * transparent corners.
	 */
	public static Bitmap roundCorners(Bitmap target, float rx, float ry) {
		Bitmap result = null;
		if (null == target) {
			return result;
		}
		result = Bitmap.createBitmap(target.getWidth(), target.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, target.getWidth(), target.getHeight());
		RectF rectf = new RectF(rect);
		// Clearing to alpha 0 leaves everything outside the rounded rectangle transparent. The
		// grey colour set below only supplies full alpha, because SRC_IN takes its colour from the
		// target.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectf, rx, ry, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(target, rect, rect, paint);
		return result;
	}

	/**
	 * The aspect ratios are compared by cross-multiplying in ints, which avoids floats. The
	 * largest centred region with the requested aspect is cut out and then scaled. Example: a
	 * 400x300 source with a 100x100 request gives 40000 > 30000, so the crop is 300x300 at x=50,
	 * scaled by 1/3.
	 */
	public static Bitmap centerCrop(Bitmap srcBitmap, int width, int height) {
		Bitmap bitmap = null;
		if (srcBitmap == null || height <= 0 || width <= 0) {
			return bitmap;
		}
		final int bitmapWidth = srcBitmap.getWidth();
		final int bitmapHeight = srcBitmap.getHeight();
		final int bitmapSizeRatio = bitmapWidth * height;
		final int sourceSizeRatio = bitmapHeight * width;
		int xWidth = 0, yHeight = 0;
		if (bitmapSizeRatio > sourceSizeRatio) {
			xWidth = bitmapHeight * width / height;
			yHeight = bitmapHeight;
		} else {
			xWidth = bitmapWidth;
			yHeight = bitmapWidth * height / width;
		}
		// This offset is half the trimmed margin, which centres the crop on the axis that was cut.
		int x = (bitmapWidth - xWidth) / 2;
		int y = (bitmapHeight - yHeight) / 2;
		Matrix matrix = new Matrix();
		// Each axis gets its own factor, so the crop maps onto width by height even when the
		// integer division above truncated.
		matrix.setScale(width * 1.0f / xWidth, height * 1.0f / yHeight);
		bitmap = Bitmap.createBitmap(srcBitmap, x, y, xWidth, yHeight, matrix,
				true);
		return bitmap;
	}

	/**
	 * The bitmap keeps its full size; only the corners are rounded. Each radius is 0.25 of 0.382
	 * of that side, about 9.55%. Example: 200x100 gives radii of 19.1 and 9.55.
	 */
	public static Bitmap toThumbnail(Bitmap bitmap) {
		Bitmap result = null;
		if (null == bitmap) {
			return result;
		}
		float thumbnailToRealRatio = 0.382f;
		float cornerSizeToThumbnailRatio = 0.25f;
		float thumbnailWidth = thumbnailToRealRatio * bitmap.getWidth();
		float thumbnailHeight = thumbnailToRealRatio * bitmap.getHeight();
		result = roundCorners(bitmap, cornerSizeToThumbnailRatio
				* (thumbnailWidth), cornerSizeToThumbnailRatio
				* (thumbnailHeight));
		return result;
	}

	/**
	 * Combines the centre crop of centerCrop with the rounding of toThumbnail in one draw into a
	 * width by height bitmap. Like centerCrop, it returns null for a non-positive size.
	 */
	public static Bitmap roundThumbnail(Bitmap srcBitmap, int width,
			int height, Bitmap.Config preferredConfig) {
		Bitmap bitmap = null;
		if (srcBitmap == null || height <= 0 || width <= 0) {
			return bitmap;
		}
		final int bitmapWidth = srcBitmap.getWidth();
		final int bitmapHeight = srcBitmap.getHeight();
		final int bitmapSizeRatio = bitmapWidth * height;
		final int sourceSizeRatio = bitmapHeight * width;
		int xWidth = 0, yHeight = 0;
		if (bitmapSizeRatio > sourceSizeRatio) {
			xWidth = bitmapHeight * width / height;
			yHeight = bitmapHeight;
		} else {
			xWidth = bitmapWidth;
			yHeight = bitmapWidth * height / width;
		}
		int x = (bitmapWidth - xWidth) / 2;
		int y = (bitmapHeight - yHeight) / 2;

		Paint paint = new Paint();
		// src is the centred crop and dst is the whole output, so drawBitmap scales and masks in
		// one pass, with no intermediate bitmap.
		Rect src = new Rect(x, y, x + xWidth, y + yHeight);
		Rect dst = new Rect(0, 0, width, height);
		RectF rectf = new RectF(dst);

		// the result is always ARGB_8888, whatever config is passed
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		float cornerSizeToThumbnailRatio = 0.25f;
		// The radii match toThumbnail, but they are taken from the output size. Example: a 100x100
		// thumbnail gets radii of 9.55.
		canvas.drawRoundRect(rectf, cornerSizeToThumbnailRatio
				* (width * 0.382f), cornerSizeToThumbnailRatio
				* (height * 0.382f), paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(srcBitmap, src, dst, paint);

		return bitmap;
	}

	/**
	 * The stream is read twice, once for bounds and once for pixels, so it must support mark and
	 * reset: it is reset to its start between the two reads. The intermediate decode is recycled;
	 * only the rounded thumbnail is returned.
	 */
	public static Bitmap decodeSampledStream(InputStream stream, int width,
			int height) {
		Bitmap result = null;
		if (null == stream) {
			return result;
		}
		Bitmap bitmap = null;
		stream.mark(Integer.MAX_VALUE);
		// The bounds pass consumes the stream; a null here means the bounds could not be read.
		BitmapFactory.Options options = calcStreamOptions(stream, width, height);
		if (options == null) {
			return result;
		}
		try {
			stream.reset();
		} catch (IOException e) {
			e.printStackTrace();
			return result;
		}
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		bitmap = decodeStreamSafely(stream, options);
		if (null == bitmap) {
			return result;
		} else {
			try {
				result = roundThumbnail(bitmap, width, height,
						Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			// Recycling runs even when the rounding ran out of memory; the result is then null.
			recycleBitmap(bitmap);
		}
		return result;
	}

	/**
	 * This is the same pipeline as decodeSampledStream, but a byte array can be decoded twice
	 * without any mark or reset.
	 */
	public static Bitmap decodeSampledBytes(byte[] data, int width, int height) {
		Bitmap result = null;
		if (null == data) {
			return result;
		}
		BitmapFactory.Options options = calcByteArrayOptions(data, width,
				height);
		if (null == options) {
			return result;
		}
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap decoded = decodeByteArrayOptions(data, options);
		if (decoded != null) {
			try {
				result = roundThumbnail(decoded, width, height,
						Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			recycleBitmap(decoded);
		}
		return result;
	}

	/**
	 * Mode 0 means the decoded image is centre-cropped to exactly reqWidth by reqHeight.
	 */
	public static Bitmap decodeFile(String filepath, int reqWidth,
			int reqHeight, Bitmap.Config bitmapConfig) {
		return decodeFileWithMode(filepath, reqWidth, reqHeight, bitmapConfig,
				0);
	}

	/**
	 * Mode 0 centre-crops, 1 fits inside and 2 fills outside. Any other mode returns null. The
	 * sampled decode is recycled unless the scaling handed it back as the result, so callers get
	 * only the scaled copy or the decode itself.
	 */
	private static Bitmap decodeFileWithMode(String filepath, int reqWidth,
			int reqHeight, Bitmap.Config bitmapConfig, int mode) {
		Bitmap result = null;
		BitmapFactory.Options options = calcFileOptions(filepath, reqWidth,
				reqHeight);
		if (options == null) {
			return result;
		}
		options.inPreferredConfig = bitmapConfig;
		Bitmap decoded = decodeFileOptions(filepath, options);
		if (decoded != null) {
			if (mode == 1) {
				// scale inside
				result = scaleToFitInside(decoded, reqWidth, reqHeight);
			} else if (mode == 2) {
				// scale outside
				result = scaleToFitOutside(decoded, reqWidth, reqHeight);
			} else if (mode == 0) {
				// center crop
				result = centerCrop(decoded, reqWidth, reqHeight);
			}
			if (result != decoded) {
				decoded.recycle();
			}
		}
		return result;
	}

	/**
	 * The decode is sampled so that its pixel count stays close to maxPixels or below it. No
	 * cropping or scaling follows.
	 */
	public static Bitmap decodeFileLimited(String filepath, long maxPixels,
			Bitmap.Config preferredConfig) {
		Bitmap result = null;
		BitmapFactory.Options options = calcFileOptionsForPixels(filepath,
				maxPixels);
		if (null == options) {
			return result;
		}
		options.inPreferredConfig = preferredConfig;
		result = decodeFileOptions(filepath, options);
		return result;
	}

	public static Bitmap decodeFileInside(String filepath, int reqWidth,
			int reqHeight, Bitmap.Config bitmapConfig) {
		return decodeFileWithMode(filepath, reqWidth, reqHeight, bitmapConfig,
				1);
	}

	/**
	 * Calculate the appropriate {@link BitmapFactory.Options} from a external
	 * image file to decode the image sampled.
	 * 
	 * @return The options that can be used to decode the image sampled.
	 * 
	 */
	public static final BitmapFactory.Options calcFileOptions(
			String filepath, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = null;
		ImageSize size = readImageSize(filepath);
		if (null == size) {
			return options;
		}
		options = new BitmapFactory.Options();
		// When a requested side is zero, no inSampleSize is set, so the image is decoded at full
		// size.
		if (reqWidth * reqHeight == 0) {
			return options;
		}
		// The sample is taken from the side that is relatively smaller against the request, so the
		// decode still covers the request on both axes. Example: 4000x3000 with a 400x400 request
		// gives 1.6M vs 1.2M, so inSampleSize = 3000/400 = 7.
		if (size.width * reqHeight < size.height * reqWidth) {
			options.inSampleSize = size.width / reqWidth;
		} else {
			options.inSampleSize = size.height / reqHeight;
		}

		return options;
	}

	public static final BitmapFactory.Options calcFileOptionsForPixels(
			String filepath, long maxPixels) {
		BitmapFactory.Options options = null;
		ImageSize size = readImageSize(filepath);
		if (null == size) {
			return options;
		}
		int width = size.width;
		int height = size.height;
		// Example: 4000x3000 is 12,000,000 pixels. With maxPixels at 1,000,000, the long division
		// gives 12, and sqrt(12) = 3.46. Adding 0.9999 and truncating gives a sample of 4, so the
		// decode is 1000x750.
		long orgPixels = width * height;
		options = new BitmapFactory.Options();
		if (orgPixels > maxPixels) {
			options.inSampleSize = (int) (Math.sqrt(orgPixels / maxPixels) + 0.9999f);
		}
		return options;
	}

	private static final BitmapFactory.Options calcStreamOptions(
			InputStream stream, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = null;
		ImageSize size = readImageSize(stream);
		if (null == size) {
			return options;
		}
		options = new BitmapFactory.Options();
		if (reqWidth * reqHeight == 0) {
			return options;
		}
		if (size.width * reqHeight < size.height * reqWidth) {
			options.inSampleSize = size.width / reqWidth;
		} else {
			options.inSampleSize = size.height / reqHeight;
		}

		return options;
	}

	private static final BitmapFactory.Options calcByteArrayOptions(
			byte[] data, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = null;
		ImageSize size = readImageSize(data);
		if (null == size) {
			return options;
		}
		options = new BitmapFactory.Options();
		if (reqWidth * reqHeight == 0) {
			return options;
		}
		if (size.width * reqHeight < size.height * reqWidth) {
			options.inSampleSize = size.width / reqWidth;
		} else {
			options.inSampleSize = size.height / reqHeight;
		}

		return options;
	}

	/**
	 * inJustDecodeBounds fills outWidth and outHeight without allocating pixels. A non-positive
	 * size means the stream could not be read as an image.
	 */
	public static ImageSize readImageSize(InputStream stream) {
		ImageSize result = null;
		if (null == stream) {
			return result;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decodeStreamSafely(stream, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return result;
		}
		return new ImageSize(options.outWidth, options.outHeight);
	}

	/**
	 * The copy is taken before decoding. The retry then starts from the caller's original
	 * settings, not from whatever the failed attempt left in options.
	 */
	public static Bitmap decodeStreamSafely(InputStream stream,
			BitmapFactory.Options options) {
		Bitmap bitmap = null;
		BitmapFactory.Options copyOptions = new BitmapFactory.Options();
		if (stream == null) {
			return bitmap;
		}
		try {
			copyOptions(options, copyOptions);
			bitmap = BitmapFactory.decodeStream(stream, null, options);
		} catch (OutOfMemoryError e) {
			try {
				System.gc();
				copyOptions(copyOptions, options);
				bitmap = BitmapFactory.decodeStream(stream, null, options);
			} catch (OutOfMemoryError e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public static ImageSize readImageSize(String filepath) {
		ImageSize result = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decodeFileOptions(filepath, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return result;
		}
		return new ImageSize(options.outWidth, options.outHeight);
	}

	public static ImageSize readImageSize(byte[] data) {
		ImageSize result = null;
		if (null == data) {
			return result;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decodeByteArrayOptions(data, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return result;
		}
		return new ImageSize(options.outWidth, options.outHeight);
	}

	/**
	 * The file is decoded only when FileUtils.fileExists accepts the path. Otherwise null is
	 * returned and options stay untouched, so a bounds read sees a size of 0 and returns no size.
	 */
	public static Bitmap decodeFileOptions(String filepath,
			BitmapFactory.Options options) {
		Bitmap bitmap = null;
		BitmapFactory.Options copyOptions = new BitmapFactory.Options();
		if (FileUtils.fileExists(filepath)) {
			try {
				copyOptions(options, copyOptions);
				bitmap = BitmapFactory.decodeFile(filepath, options);
			} catch (OutOfMemoryError e) {
				try {
					System.gc();
					copyOptions(copyOptions, options);
					bitmap = BitmapFactory.decodeFile(filepath, options);
				} catch (OutOfMemoryError outOfMemoryError) {
					outOfMemoryError.printStackTrace();
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		return bitmap;
	}

	public static Bitmap decodeByteArrayOptions(byte[] data,
			BitmapFactory.Options options) {
		Bitmap bitmap = null;
		BitmapFactory.Options copyOptions = new BitmapFactory.Options();
		if (null != data) {
			try {
				copyOptions(options, copyOptions);
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
						options);
			} catch (OutOfMemoryError e) {
				try {
					System.gc();
					copyOptions(copyOptions, options);
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
							options);
				} catch (OutOfMemoryError outOfMemoryError) {
					outOfMemoryError.printStackTrace();
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * This is a full-size decode with no sampling; only the pixel config is chosen.
	 */
	public static Bitmap decodeFileWithConfig(String filepath,
			Bitmap.Config preferredConfig) {
		Bitmap bitmap = null;
		if (FileUtils.fileExists(filepath)) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = preferredConfig;
			bitmap = decodeFileOptions(filepath, options);
		}
		return bitmap;
	}

	/**
	 * The guard allows null input and avoids recycling the same bitmap twice.
	 */
	public static void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	private static void copyOptions(BitmapFactory.Options src,
			BitmapFactory.Options dst) {
		if (src == null || dst == null) {
			return;
		}
		dst.inDensity = src.inDensity;
		dst.inDither = src.inDither;
		dst.inInputShareable = src.inInputShareable;
		dst.inJustDecodeBounds = src.inJustDecodeBounds;
		dst.inPreferredConfig = src.inPreferredConfig;
		dst.inPurgeable = src.inPurgeable;
		dst.inSampleSize = src.inSampleSize;
		dst.inScaled = src.inScaled;
		dst.inScreenDensity = src.inScreenDensity;
		dst.inTargetDensity = src.inTargetDensity;
		// The temp buffer is cloned, so the saved copy and the live options never share one array.
		if (src.inTempStorage != null) {
			dst.inTempStorage = src.inTempStorage.clone();
		}
		dst.mCancel = src.mCancel;
		dst.outHeight = src.outHeight;
		dst.outWidth = src.outWidth;
		dst.outMimeType = src.outMimeType;
	}
	
	/**
	 * One box side is shrunk so that the aspect is kept and the result fits inside the box.
	 * Example: 400x300 into 100x100 gives 40000 vs 30000, so the height becomes 300*100/400 = 75
	 * and the result is 100x75.
	 */
	public static Bitmap scaleToFitInside(Bitmap bitmap, int boxWidth,
			int boxHeight) {
		Bitmap result = null;
		if (bitmap == null || boxHeight <= 0 || boxWidth <= 0) {
			return result;
		}
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		if (bitmapWidth * boxHeight < bitmapHeight * boxWidth) {
			boxWidth = bitmapWidth * boxHeight / bitmapHeight;
		} else {
			boxHeight = bitmapHeight * boxWidth / bitmapWidth;
		}
		try {
			result = Bitmap.createScaledBitmap(bitmap, boxWidth, boxHeight,
					true);
		} catch (OutOfMemoryError e) {
			try {
				System.gc();
				result = Bitmap.createScaledBitmap(bitmap, boxWidth, boxHeight,
						true);
			} catch (OutOfMemoryError e1) {
				e1.printStackTrace();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return result;
	}

	/**
	 * One box side is grown so that the result covers the whole box. Example: 400x300 into 100x100
	 * gives 40000 > 30000, so the width becomes 400*100/300 = 133 and the result is 133x100.
	 */
	public static Bitmap scaleToFitOutside(Bitmap bitmap, int boxWidth,
			int boxHeight) {
		Bitmap result = null;
		if (bitmap == null || boxHeight <= 0 || boxWidth <= 0) {
			return result;
		}
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		if (bitmapWidth * boxHeight > bitmapHeight * boxWidth) {
			boxWidth = bitmapWidth * boxHeight / bitmapHeight;
		} else {
			boxHeight = bitmapHeight * boxWidth / bitmapWidth;
		}
		try {
			result = Bitmap.createScaledBitmap(bitmap, boxWidth, boxHeight,
					true);
		} catch (OutOfMemoryError e) {
			try {
				System.gc();
				result = Bitmap.createScaledBitmap(bitmap, boxWidth, boxHeight,
						true);
			} catch (OutOfMemoryError e1) {
				e1.printStackTrace();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return result;
	}
	
	
	
}
