package com.b;

import android.graphics.ImageFormat;

public final class ImageFormatUtil
{
	/**
	 * Retrieves the number of bits per pixel for the given image format.
	 * A negative value indicates that it is not a standard format.
	 *
	 * @param format The given image format.
	 * @return The number of bits per pixel for the given image format if available, -1 if not.
	 */
	public static int getBitsPerPixel(int format)
	{
		switch (format)
		{
			// Formats not listed, including compressed ones, return -1 because bytes per pixel are
			// not fixed.
			case ImageFormat.RGB_565:
			case ImageFormat.NV16:
			case ImageFormat.YUY2:
			case 21:
				return 16;
			// Planar and semi-planar 4:2:0 formats average 12 bits: full luma plus quarter-size
			// chroma pair.
			case ImageFormat.NV21:
			case 18:
			case ImageFormat.YV12:
			case 842094176:
			case 842094177:
			case 842094178:
				return 12;
			default:
				return -1;
		}
	}
}
