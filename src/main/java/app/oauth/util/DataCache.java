/*
 * Serialized objects are stored as one file per key in a "datacache" folder under the files
 * directory. A single shared instance is bound to the application context. read, write and delete
 * each find their file through file() and synchronize on that instance, so calls through one
 * instance never overlap.
 */
package app.oauth.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps serialized objects as files under the app's files dir, so they survive a restart.
 */
public class DataCache {
	private static DataCache instance;
	private Context context;

	private DataCache(Context context) {
		this.context = context;
	}

	public static synchronized DataCache getInstance(Context context) {
		Context app = context.getApplicationContext();
		// A new instance replaces the old one when the application context changes, so the cache
		// never keeps a stale context.
		if (instance == null || instance.context != app) {
			instance = new DataCache(app);
		}
		return instance;
	}

	private File file(String key) {
		File dir = new File(context.getFilesDir(), "datacache");
		// The folder is created again before every access; the key is used as the file name
		// without any change.
		dir.mkdirs();
		return new File(dir, key);
	}

	/** The stored object, or defaultValue when none is stored or it cannot be read. */
	public synchronized Object read(String key, Object defaultValue) {
		File f = file(key);
		if (!f.exists()) {
			return defaultValue;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(f));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return defaultValue;
		}
	}

	public synchronized void write(String key, Serializable value) {
		try {
			// Opening the FileOutputStream truncates any older file for the key. Errors are
			// printed and not rethrown, so callers cannot tell whether the write succeeded.
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(key)));
			try {
				out.writeObject(value);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void delete(String key) {
		file(key).delete();
	}
}
