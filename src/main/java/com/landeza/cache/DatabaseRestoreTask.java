package com.landeza.cache;

import android.content.Context;

import com.bravador.util.FileUtils;
import com.bravador.util.MediaStorage;

import java.io.File;

class DatabaseRestoreTask extends Thread {
	private final Context context;

	DatabaseRestoreTask(Context context) {
		super();
		this.context = context;
		// isReady() reports false from here, before the thread starts, until the copy is done, so
		// callers can wait before opening the database.
		ImageDatabaseHelper.ready = false;
	}

	@Override
	public void run() {
		File file = context.getDatabasePath(ImageDatabaseHelper.DATABASE_NAME);
		File parentFile = file.getParentFile();
		if (!parentFile.exists()) {
			parentFile.mkdirs();
		}
		// Restores only when no local database exists; an existing one is never overwritten.
		if (!file.exists()) {
			String folderPath = MediaStorage.getPanoramaDir();
			File backup = new File(folderPath + ImageDatabaseHelper.backupPath);
			if (backup.exists()) {
				FileUtils.copyFile(backup, file);
			}
		}
		ImageDatabaseHelper.ready = true;
	}
}
