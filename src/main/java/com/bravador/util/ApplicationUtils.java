/*
 * Holds process-wide state in static fields: the application context, screen size and density, the
 * toolbar drawable width, a sound player and a shared image database. init must run first; until
 * then the context is null, density is 1.0 and the sizes are 0. The database is reference-counted,
 * each acquireDatabase paired with one releaseDatabase, and the last release closes it.
 */
package com.bravador.util;

import android.app.ActivityManager;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.landeza.cache.ImageDatabaseHelper;
import com.renrolin.ReflectHelper;

import panorama.activity.R;

public final class ApplicationUtils {
	private static Context appContext = null;
	private static ImageDatabaseHelper database = null;
	private static int refCount = 0;
	private static int memoryClassMb = 0;
    private static float density = 1.0f;
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    private static int toolbarWidth = 0;
    private static SoundPlayer soundPlayer = null;

    private static String BUILD_PROP_PATH = "system/build.prop";
    private static String SOUND_FORCED_KEY = "ro.camera.sound.forced=";

    /**
     * At density 1.5, 10 becomes 15; before init the density is 1.0, so the value passes through
     * unchanged.
     */
    public static int toPixels(int dp) {
        return Math.round(density * dp);
    }

    public static Context getContext() {
        return appContext;
    }

	public static void init(Context context) {
		appContext = context;
        readScreenMetrics(context);
        toolbarWidth = context.getResources()
                .getDrawable(R.drawable.camera_toolbar_r).getIntrinsicWidth();
        soundPlayer = new SoundPlayer(context);
        database = new ImageDatabaseHelper(context);
	}

	public static synchronized ImageDatabaseHelper acquireDatabase() {
		if (database == null) {
			database = new ImageDatabaseHelper(appContext);
		}
		refCount++;
		return database;
	}

	public static void readScreenMetrics(Context context) {
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
        // Width is stored as the shorter side and height as the longer, so the values do not
        // depend on the current orientation: a 1280 by 720 landscape report gives width 720 and
        // height 1280.
        screenWidth = metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels
                : metrics.heightPixels;
        screenHeight = metrics.heightPixels > metrics.widthPixels ? metrics.heightPixels
                : metrics.widthPixels;

        Logger.verbose("ApplicationUtils", "screen size :"+screenWidth+"x"+screenHeight);
    }

	// Closes the shared database once the last holder releases it.
	public static synchronized int releaseDatabase() {
		// The guard keeps the count from going below zero when releases outnumber acquires; the
		// database closes only when the count drops from one to zero.
		if (refCount > 0) {
			if (--refCount == 0) {
				database.close();
			}
		}
        return refCount;
	}

	private static int queryMemoryClass(Context context) {
		if (memoryClassMb == 0) {
			// 16 is set before the query, so a null context, a missing service or a failed
			// reflective call all leave a cached 16. A reported value below 16 is raised to it.
			memoryClassMb = 16;
			ActivityManager manager = null;
	        if (context != null) {
	            Object service = context.getSystemService(Context.ACTIVITY_SERVICE);
	            manager = (service instanceof ActivityManager) ? (ActivityManager) service : null;
	            if (manager != null) {
			        Object memClass = ReflectHelper.invokeByName(manager.getClass(), manager, "getMemoryClass", null, null);
			        if (memClass instanceof Integer) {
			        	memoryClassMb = (Integer)memClass;
			        }
			        if (memoryClassMb < 16) {
			        	memoryClassMb = 16;
			        }
	            }
	        }
		}
        return memoryClassMb;
	}

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static int getToolbarWidth() {
        return toolbarWidth;
    }

    public static float getDensity() {
        return density;
    }

    public static int getMemoryClass() {
        // Queries through the stored context on first use; before init that context is null and
        // the result is 16.
        if (memoryClassMb == 0) {
            queryMemoryClass(appContext);
        }
        return memoryClassMb;
    }
}
