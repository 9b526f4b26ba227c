/*
 * Copies the app's image database file to a backup under the panorama media folder on its own
 * thread, creating the needed folders first. When no database file exists yet, it copies nothing.
 */
package com.landeza.cache;

import android.content.Context;

import com.bravador.util.FileUtils;
import com.bravador.util.MediaStorage;

import java.io.File;

class DatabaseBackupTask extends Thread {
	private final Context context;

	DatabaseBackupTask(Context context) {
		super();
		this.context = context;
	}

	@Override
	public void run() {
		File file = context.getDatabasePath(ImageDatabaseHelper.DATABASE_NAME);
		File parentFile = file.getParentFile();
		if (!parentFile.exists()) {
			parentFile.mkdirs();
		}
		if (file.exists()) {
			String folderPath = MediaStorage.getPanoramaDir();
			File backup = new File(folderPath + ImageDatabaseHelper.backupPath);
			if (!backup.exists()) {
				backup.getParentFile().mkdirs();
			}
			FileUtils.copyFile(file, backup);
		}
	}

}
