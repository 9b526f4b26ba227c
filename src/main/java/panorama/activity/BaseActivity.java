/*
 * Base for the app's screens: each instance registers with ActivityStack on create and unregisters
 * on destroy, and the image database is backed up when the last one goes. onCreate also requests
 * heap size, sets the window pixel format and screen brightness, and creates the map that
 * recordEvent uses. The lifecycle callbacks report start, resume, pause and stop to the analytics
 * wrapper, plus the time spent between resume and pause. Subclasses get toast helpers, a throttle
 * check and two storage checks that show a toast when they fail.
 */
package panorama.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import com.a.AnalyticsWrapper;
import com.landeza.cache.ImageDatabaseHelper;
import com.bravador.util.ApplicationUtils;
import com.bravador.util.BrightnessController;
import com.bravador.util.ToastHelper;

public abstract class BaseActivity extends Activity {
    
	private String activityName;

	/**
	 * Starting at 0 means the first isIntervalElapsed call passes for any interval shorter than
	 * the current epoch time.
	 */
	private long lastCheckTime = 0;
	private long resumeTime;
	private long pauseTime;

	private Map statParams;
	
    protected void showToast(int id) {
        ToastHelper.getInstance().show(this, id, Toast.LENGTH_LONG);
    }

    protected void showToast(String text) {
        ToastHelper.getInstance().show(this, text, Toast.LENGTH_LONG);
    }

	/**
	 * One label/value pair is logged per call, and the map is cleared afterwards so the next event
	 * starts from an empty map.
	 */
	protected void recordEvent(String event, String label, String param) {
		statParams.put(label, param);
		AnalyticsWrapper.getInstance().logEvent(event, statParams);
		statParams.clear();
	}

	/**
	 * Passes at most once per interval, and failed calls do not restart the timer: with an
	 * interval of 500, calls at 1000, 1300 and 1600 ms after the last pass return true, false and
	 * true.
	 */
	protected boolean isIntervalElapsed(long interval) {
        boolean pass = false;
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastCheckTime > interval) {
            lastCheckTime = currentTime;
            pass = true;
        }
        return pass;
    }
    
    protected void cancelToast() {
        ToastHelper.getInstance().cancel();
    }

    /**
     * Fails below 5 MiB (5,242,880 bytes); a negative count from ActivityStack is treated as a
     * storage error and gets a different message than low space.
     */
    public boolean hasEnoughStorage() {
        boolean ready = true;
        long freeStorageBytes = ActivityStack.getFreeStorageBytes();
        if (freeStorageBytes < 5 * 1024 * 1024) {
            int message = R.string.sdcard_low;
            if (freeStorageBytes < 0) {
                message = R.string.sdcard_error;
            }
            showToast(message);
            ready = false;
        }
        return ready;
    }
    
    /**
     * Only a negative free-space value fails here; low but positive space still passes.
     */
    public boolean isStorageMounted() {
        boolean ready = true;
        long freeStorageBytes = ActivityStack.getFreeStorageBytes();
        if (freeStorageBytes < 0) {
            int message = R.string.sdcard_error;
            showToast(message);
            ready = false;
        }
        return ready;
    }

    /**
     * re-read screen metrics when the configuration changes.
     * 
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ApplicationUtils.readScreenMetrics(this);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ActivityStack.addActivity(this);
        // 8 MiB, that is 8,388,608 bytes.
        ActivityStack.ensureHeapSize(1024 * 1024 * 8);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        BrightnessController.setBrightness(this, 0.9f);
        // recordEvent needs this map, and the lifecycle calls it from onStart, which always comes
        // after onCreate.
        statParams = new HashMap();
        activityName = getLocalClassName();
	}

	@Override
	protected void onDestroy() {
        statParams.clear();
        ActivityStack.removeActivity(this);
		// Size below 1 means this was the last registered activity, so the database backup happens
		// once, as the app's screens all close.
		if (ActivityStack.size() < 1) {
			ImageDatabaseHelper.backupToSdCard(getApplicationContext());
		}
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.gc();
	}

	@Override
	protected void onPause() {
        cancelToast();
		pauseTime = System.currentTimeMillis();
		recordEvent(activityName, "onPause", "");
		// Time on screen in milliseconds: resumed at 10,000 and paused at 25,000 logs "15000"; the
		// + "" turns the number into the string that recordEvent takes.
		recordEvent("KeepTime", activityName, pauseTime - resumeTime + "");
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		recordEvent(activityName, "onResume", "");
		resumeTime = System.currentTimeMillis();
        cancelToast();
        ApplicationUtils.readScreenMetrics(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The session starts before the onStart event so the event falls inside it; onStop logs
		// its event before ending the session for the same reason.
		AnalyticsWrapper.getInstance().startSession(this);		
		recordEvent(activityName, "onStart", "");
	}

	@Override
	protected void onStop() {
		recordEvent(activityName, "onStop", "");
		AnalyticsWrapper.getInstance().endSession(this);
		super.onStop();
	}
}
