/*
 * Holds one cached image entry: a name, a time, an optional thumbnail bitmap and a size. The
 * database helper creates entries without a thumbnail and fills them in later.
 */
package com.landeza.cache;

import android.graphics.Bitmap;

public class GifContent {
	public String name = null;

	public long time = 0;

	public Bitmap thumb = null;

	public String path = null;

	public int flags = 0;

	public int width;

	public int height;

	public GifContent(String name, long time, Bitmap thumb) {
		this(name, time, thumb, 0, 0);
	}

	public GifContent(String name, long time, Bitmap thumb, int width,
			int height) {
		this.name = name;
		this.time = time;
		this.thumb = thumb;
		this.width = width;
		this.height = height;
	}

	/**
	 * Frees the bitmap's pixel memory and drops the reference, so a second call does nothing and
	 * loadThumbnails treats the entry as needing a thumbnail again.
	 */
	public void recycleThumb() {
		if (thumb != null) {
			thumb.recycle();
			thumb = null;
		}
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("GifContent");
		b.append(" [name=");
		b.append(name);
		b.append(", time=");
		b.append(time);
		b.append(", thumb=");
		b.append(thumb);
		b.append(", width=");
		b.append(width);
		b.append(", height=");
		b.append(height);
		b.append("]");
		return b.toString();
	}

}
