/*
 * Registers, looks up and removes image files in the MediaStore images table on external storage.
 * addImageToMediaStore works only when BitmapUtils.readImageSize returns a size. It builds column
 * values from the path and the file, then updates the row that already has that path or inserts a
 * new one. Query and delete failures are printed and surface as null, false or no change rather
 * than as exceptions.
 */
package com.landeza.cache;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.bravador.util.BitmapUtils;
import com.bravador.util.ImageSize;

import java.io.File;

public final class MediaStoreUtils {

	/**
	 * Returns the DATA column of the first row the uri resolves to, or null when there is no row
	 * or the query fails.
	 */
	public static String getImagePath(Uri uri, Context context) {
		Cursor cursor = null;
		String imagePath = null;
		try {
			String[] prjs = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(uri, prjs, null, null,
					null);
			if (cursor != null && cursor.moveToFirst()) {
				imagePath = cursor.getString(cursor
						.getColumnIndex(MediaStore.Images.Media.DATA));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(cursor);
		}
		return imagePath;
	}

	/**
	 * Maps the text after the last dot to a MIME type, case-sensitively: photo.jpeg gives
	 * image/jpeg, while photo.JPG or photo.webp gives null.
	 */
	private static String getMimeType(String path) {
		String mimeType = null;
		String fileSuffix = path.substring(path.lastIndexOf(".") + 1);
		if (fileSuffix.equals("jpg") || fileSuffix.equals("jpeg")) {
			mimeType = "image/jpeg";
		} else if (fileSuffix.equals("png")) {
			mimeType = "image/png";
		} else if (fileSuffix.equals("gif")) {
			mimeType = "image/gif";
		} else if (fileSuffix.equals("bmp")) {
			mimeType = "image/bmp";
		}
		return mimeType;
	}

	/**
	 * Removes the MediaStore rows whose DATA equals path. A null context or resolver returns
	 * silently, and errors are only printed.
	 */
	public static void deleteImageFromMediaStore(Context context, String path) {
		if (context == null) {
			return;
		}
		ContentResolver contentResolver = context.getContentResolver();
		if (contentResolver == null) {
			return;
		}
		try {
			contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					MediaStore.Images.ImageColumns.DATA + " in (?)",
					new String[] { path });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Accepts null and already closed cursors, so finally blocks can call it unconditionally.
	 */
	private static final void closeQuietly(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	/**
	 * Returns the name of the folder that holds the file: /sdcard/Pictures/a.jpg is cut to
	 * /sdcard/Pictures, which then yields Pictures.
	 */
	private static String getParentFolderName(String path) {
		int slashIndex = path.lastIndexOf(File.separator);
		String parentFolderPath = path.substring(0, slashIndex);
		slashIndex = parentFolderPath.lastIndexOf(File.separator);
		return parentFolderPath.substring(slashIndex + 1);
	}

	/**
	 * Returns true when a row was updated or inserted, and false when readImageSize gives null or
	 * any step throws.
	 */
	public static boolean addImageToMediaStore(Context context, String path) {
		boolean res = false;
		ImageSize size = BitmapUtils.readImageSize(path);
		try {
			if (size != null) {
				File f = new File(path);
				String filename = path.substring(path
						.lastIndexOf(File.separator) + 1);
				String mimeType = getMimeType(filename);
				// The title is the file name without its last extension; for example, a.b.jpg
				// gives a.b.
				String title = filename.substring(0,
						filename.lastIndexOf("."));
				// The bucket id is the hash of the lower-cased parent folder path, so the images of
				// one folder share it.
				String bucketId = String
						.valueOf(f.getParent().toLowerCase().hashCode());
				String bucketName = getParentFolderName(path);
				ContentValues cv = new ContentValues();
				cv.put(MediaStore.Images.ImageColumns.DATA, path);
				cv.put(MediaStore.Images.ImageColumns.SIZE, f.length());
				cv.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, filename);
				cv.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);
				cv.put(MediaStore.Images.ImageColumns.TITLE, title);
				// lastModified is in milliseconds: DATE_MODIFIED takes seconds, DATE_TAKEN
				// milliseconds.
				cv.put(MediaStore.Images.ImageColumns.DATE_MODIFIED,
						f.lastModified() / 1000);
				cv.put(MediaStore.Images.ImageColumns.DATE_TAKEN,
						f.lastModified());
				// Orientation is always written as 0, so updating an existing row resets any
				// rotation it recorded.
				cv.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
				cv.put(MediaStore.Images.ImageColumns.BUCKET_ID, bucketId);
				cv.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
						bucketName);
				// Looks up an existing row by exact path, so calling this again for the same file
				// updates that row instead of adding a duplicate.
				int imageId = -1;
				ContentResolver cr = context.getContentResolver();
				String[] fields = new String[] { BaseColumns._ID };
				Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						fields, MediaStore.Images.ImageColumns.DATA + "=?",
						new String[] { path }, null);
				if (cur != null) {
					if (cur.moveToFirst()) {
						imageId = cur.getInt(0);
					}
					cur.close();
				}
				if (imageId > -1) {
					int updateRowCnt = cr.update(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv,
							BaseColumns._ID + "=?",
							new String[] { String.valueOf(imageId) });
					res = updateRowCnt > 0 ? true : false;
				} else {
					// DATE_ADDED, in seconds, is set only on insert, so an update keeps the row's
					// original added date.
					cv.put(MediaStore.Images.ImageColumns.DATE_ADDED,
							System.currentTimeMillis() / 1000);
					Uri newUri = cr.insert(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
					res = newUri != null ? true : false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;

	}
}
