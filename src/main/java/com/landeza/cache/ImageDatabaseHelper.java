/*
 * Keeps a SQLite table of images by name, each with a time and a small JPEG thumbnail blob, and
 * reads it into GifContent lists. loadAll appends names and times, and loadThumbnails then decodes
 * thumbnails for a range of that list. cancel() sets a flag that each read loop checks once per
 * row. Static helpers start threads that copy the database file to or from a backup, and ready
 * tells callers whether a restore is still running.
 */
package com.landeza.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.bravador.util.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

public class ImageDatabaseHelper extends SQLiteOpenHelper {
	private static final String TAG = "DataBaseHelper";

	public static final String DATABASE_NAME = "Private.db";

	private static final int DATABASE_VERSION = 1;

	public static final String TABLE_IMAGE = "table_image";

	/**
	 * Static, so it is shared by every helper instance; it starts true, so the database counts as
	 * ready when no restore has been started.
	 */
	static boolean ready = true;

	/**
	 * Relative path that both tasks append to the panorama folder from MediaStorage.
	 */
	final static String backupPath = ".db_backup" + File.separator
			+ DATABASE_NAME;

	/**
	 * The last database passed to onCreate or onOpen, kept so close() can close it.
	 */
	private SQLiteDatabase database = null;

	/**
	 * Reset at the start of each query method and set by cancel().
	 */
	private boolean cancelled = false;

	public ImageDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Returns at once. The copy only happens when no database file exists yet, so poll isReady()
	 * before opening the database.
	 */
	public static void restoreFromBackup(Context context) {
		DatabaseRestoreTask task = new DatabaseRestoreTask(context);
		task.start();
	}

	public static boolean isReady() {
		return ready;
	}

	public static void backupToSdCard(Context context) {
		DatabaseBackupTask task = new DatabaseBackupTask(context);
		task.start();
	}

	/**
	 * Fills thumb for the entries from start up to, but not including, end that have none, and
	 * returns how many were filled. It builds one OR query with a name=? per entry: with start 0
	 * and end 3, where entries 0 and 2 lack thumbnails, the query is "name=? or name=?" with their
	 * two names. Rows are matched back by name through gifTable, so among entries with the same
	 * name only the last one in range gets a thumbnail.
	 */
	public int loadThumbnails(ArrayList<GifContent> allGifs, final int start,
			final int end) {
		int result = 0;
		// An empty or reversed range, such as end equal to start, returns 0 without touching the
		// database.
		if (end < start + 1) {
			return result;
		}
		cancelled = false;
		StringBuffer queryNames = new StringBuffer();
		Hashtable<String, GifContent> gifTable = new Hashtable<String, GifContent>();
		ArrayList<String> names = new ArrayList<String>(end - start);
		for (int i = start, count = 0; i < end; i++) {
			GifContent gc = allGifs.get(i);
			if (gc != null && gc.thumb == null) {
				names.add(gc.name);
				gifTable.put(gc.name, gc);
				if (count == 0) {
					queryNames.append("name=?");
				} else {
					queryNames.append(" or name=?");
				}
				count++;
			}
		}
		// Returns 0 when every entry in range already has a thumbnail or is null, so no query runs
		// with an empty where clause.
		if (names.size() == 0) {
			return result;
		}
		String nameStrings[] = new String[names.size()];
		for (int i = 0; i < names.size(); i++) {
			nameStrings[i] = names.get(i);
		}
		Cursor cursor = null;
		try {
			final SQLiteDatabase db = getReadableDatabase();
			cursor = db.query(TABLE_IMAGE, new String[] { "name",
					"thumbdata" }, new String(queryNames),
					nameStrings, null, null, null);
			cursor.moveToFirst();
			int nameColIdx = cursor.getColumnIndex("name");
			int thumbnailColIdx = cursor.getColumnIndex("thumbdata");
			// A cancel() call stops the loop early; thumbnails already set stay in place and count
			// toward the result.
			for (int i = 0, count = cursor.getCount(); i < count && !cancelled; i++) {
				String name = cursor.getString(nameColIdx);
				GifContent gc = gifTable.get(name);
				byte[] buf = cursor.getBlob(thumbnailColIdx);
				if (gc != null && buf != null) {
					result++;
					Bitmap bmp = BitmapFactory
							.decodeByteArray(buf, 0, buf.length);
					// Only the result of toThumbnail is kept; the full decoded bitmap is recycled
					// right after.
					gc.thumb = BitmapUtils.toThumbnail(bmp);
					BitmapUtils.recycleBitmap(bmp);
				}
				cursor.moveToNext();
			}
		} catch (Exception e) {
			Log.e(TAG, "query Bitmap-->", e);
		} finally {
			if (cursor != null)
				cursor.close();
			names.clear();
			gifTable.clear();
		}
		return result;
	}

	/**
	 * Appends one entry per row, with name and time and no thumbnail, without clearing the list
	 * first. With reloadAll the cursor walks from last to first, giving the reverse of the query
	 * order.
	 */
	public void loadAll(ArrayList<GifContent> allGifs, boolean reloadAll) {
		cancelled = false;
		String[] allFields = new String[] { "name", "time" };
		Cursor cursor = null;
		try {
			final SQLiteDatabase db = getReadableDatabase();
			cursor = db.query(TABLE_IMAGE, allFields, null, null, null, null,
					null);
			int nameColIdx = cursor.getColumnIndex("name");
			int timeColIdx = cursor.getColumnIndex("time");
			if (!reloadAll) {
				cursor.moveToFirst();
			} else {
				cursor.moveToLast();
			}
			for (int i = 0, count = cursor.getCount(); i < count && !cancelled; i++) {
				String name = cursor.getString(nameColIdx);
				long time = cursor.getLong(timeColIdx);
				GifContent gif = new GifContent(name, time, null);
				allGifs.add(gif);
				if (!reloadAll) {
					cursor.moveToNext();
				} else {
					cursor.moveToPrevious();
				}
			}
		} catch (Exception e) {
			Log.i(TAG, "query all-->", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Deletes every row with this name and returns true only if at least one was removed; a
	 * database error gives false.
	 */
	public boolean deleteByName(String name) {
		boolean res = false;
		try {
			final SQLiteDatabase db = getWritableDatabase();
			res = (db.delete(TABLE_IMAGE, "name=?",
					new String[] { name }) > 0);
		} catch (Exception e) {
			res = false;
			Log.i(TAG, "delete names-->" + name);
		}
		return res;
	}

	/**
	 * Stores the thumbnail center-cropped to 80x80 as JPEG at quality 50; a null thumbnail stores
	 * an empty blob. Names are not unique, so inserting an existing name adds a second row.
	 * Returns true unless insert reports -1.
	 */
	public boolean insertImage(String name, long timeStamp, Bitmap thumbnail) {
		boolean res = false;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (thumbnail != null) {
			Bitmap bmp = BitmapUtils.centerCrop(thumbnail, 80, 80);
			bmp.compress(Bitmap.CompressFormat.JPEG, 50, out);
			bmp.recycle();
		}
		byte[] buf = out.toByteArray();
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("time", timeStamp);
		cv.put("thumbdata", buf);
		long rowId = -1;
		try {
			final SQLiteDatabase db = getWritableDatabase();
			rowId = db.insert(TABLE_IMAGE, null, cv);
		} catch (Exception e) {
			Log.i(TAG, "insert row-->" + rowId);
		} finally {
			cv.clear();
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (rowId != -1) {
			res = true;
		}
		return res;
	}

	/**
	 * Deletes the rows of all given entries in one OR query; for example, three entries give
	 * "name=? or name=? or name=?". Returns true if any row was removed, and an empty list returns
	 * true without touching the database.
	 */
	public boolean deleteAll(ArrayList<GifContent> deleteGifs) {
		boolean res = true;
		if (deleteGifs.size() != 0) {
			StringBuilder queryName = new StringBuilder("name=?");
			String[] names = new String[deleteGifs.size()];
			names[0] = deleteGifs.get(0).name;
			for (int i = 1; i < deleteGifs.size(); i++) {
				queryName.append(" or name=?");
				names[i] = deleteGifs.get(i).name;
			}
			try {
				final SQLiteDatabase db = getWritableDatabase();
				res = (db.delete(TABLE_IMAGE, new String(queryName), names) > 0);
			} catch (Exception e) {
				res = false;
				Log.i(TAG, "delete names-->" + names);
			}
		}
		return res;
	}

	public void cancel() {
		cancelled = true;
	}

	/**
	 * Returns the last row in query order, with its thumbnail decoded near 80x80 by
	 * decodeSampledBytes, or null when nothing is read or an error occurs.
	 */
	public GifContent queryLatest() {
		cancelled = false;
		String[] allFields = new String[] { "name", "time", "thumbdata" };
		Cursor cursor = null;
		GifContent gif = null;
		SQLiteDatabase db = null;
		Cursor cursorMax = null;
		try {
			db = getReadableDatabase();
			cursorMax = db.rawQuery("select count(*) from " + TABLE_IMAGE,
					null);
			cursorMax.moveToFirst();
			// The row count n becomes the LIMIT clause "n-1, 1": 5 rows give "4, 1", meaning
			// offset 4 and one row, which is the fifth.
			Long maxValue = cursorMax.getLong(0);
			cursorMax.close();
			cursorMax = null;
			// Skip all rows but the last one
			cursor = db.query(TABLE_IMAGE, allFields, null, null, null, null,
					null, String.format("%d, %d", maxValue - 1, 1));
			cursor.moveToFirst();
			int nameColIdx = cursor.getColumnIndex("name");
			int timeColIdx = cursor.getColumnIndex("time");
			int thumbnailColIdx = cursor.getColumnIndex("thumbdata");
			// At most one row comes back, so gif ends up holding that row or stays null.
			for (int i = 0, count = cursor.getCount(); i < count && !cancelled; i++) {
				String name = cursor.getString(nameColIdx);
				long time = cursor.getLong(timeColIdx);
				byte[] buf = cursor.getBlob(thumbnailColIdx);
				Bitmap bmp = BitmapUtils.decodeSampledBytes(buf, 80, 80);
				gif = new GifContent(name, time, bmp);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			Log.i(TAG, "query all-->", e);
		} finally {
			if (cursorMax != null)
				cursorMax.close();
			if (cursor != null)
				cursor.close();
		}
		return gif;
	}

	/**
	 * Closes only the database captured in onCreate or onOpen, then forgets it.
	 */
	@Override
	public void close() {
		if (database != null) {
			database.close();
		}
		database = null;
	}

	/**
	 * Runs when the database file is created and builds the single table; _id autoincrements, and
	 * name has no uniqueness constraint.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		database = db;
		db.execSQL(" create table " + TABLE_IMAGE
				+ "(_id integer primary key autoincrement, "
				+ "name text, "
				+ "time text, "
				+ "thumbdata image)");
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		// Captures the opened database so close() can reach it.
		database = db;
		super.onOpen(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
