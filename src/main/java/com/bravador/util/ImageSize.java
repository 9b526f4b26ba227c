package com.bravador.util;

/**
 * Hold the image width and height of size.
 * 
 */
public class ImageSize {
	/**
	 * The width of this image size.
	 */
	public int width;
	/**
	 * The height of this image size.
	 */
	public int height;

	/**
	 * Holds the pixel dimensions read from an image's bounds.
	 */
	public ImageSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
