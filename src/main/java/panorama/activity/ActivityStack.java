/*
 * Keeps a process-wide static list of registered activities, and finishes, finds or counts them by
 * exact class, so a subclass never matches. Activities join through addActivity and leave through
 * removeActivity or the finishing methods; finishAllExceptHome and restartActivity start a fresh
 * activity after finishing the old ones. Two static helpers also report free external storage and
 * raise the VM's minimum heap size.
 */
package panorama.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.StatFs;

import dalvik.system.VMRuntime;

import java.io.File;
import java.util.ArrayList;

public class ActivityStack {
	private static ArrayList activities = new ArrayList();

	private static ActivityStack instance = null;

	/**
	 * Computes block size times available blocks, held in a long, so 4096-byte blocks times
	 * 1,000,000 free blocks gives 4,096,000,000 without int overflow. Returns -1 when external
	 * storage is not mounted.
	 */
	public static long getFreeStorageBytes() {
		long memory = -1;
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());

			memory = stat.getBlockSize();
			memory *= stat.getAvailableBlocks();
		}
		return memory;
	}

	/**
	 * Acts only when the current minimum heap is below the requested size, so it can raise the
	 * minimum but never lower it.
	 */
	public static void ensureHeapSize(long heapSize) {
		if (VMRuntime.getRuntime().getMinimumHeapSize() < heapSize) {
			VMRuntime.getRuntime().setTargetHeapUtilization(0.75f);
			VMRuntime.getRuntime().setMinimumHeapSize(heapSize);
			VMRuntime.getRuntime().getMinimumHeapSize();
		}
	}

	public static void addActivity(Activity activity) {
		activities.add(activity);
	}

	/**
	 * Only calls finish here and leaves the entries in the list, so findActivity below still sees
	 * the registered home page and starts a new one only when none is registered.
	 */
	public static void finishAllExceptHome(Context context) {
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity activity = (Activity) activities.get(i);
			if (activity != null && activity.getClass() != HomePageActivity.class) activity.finish();
		}

		Activity activity = findActivity(HomePageActivity.class);
		if (activity == null) {
			Intent intent = new Intent(context, HomePageActivity.class);
			context.startActivity(intent);
		}
	}

	public static void restartActivity(Context context, Class clazz) {
		finishActivities(clazz);
		Intent intent = new Intent(context, clazz);
		context.startActivity(intent);
	}

	/**
	 * Loops over a copy because matching entries are removed from the live list during the loop.
	 */
	public static void finishActivities(Class cls) {
		ArrayList snapshot = new ArrayList(activities);
		for (int i = 0; i < snapshot.size(); i++) {
			Activity activity = (Activity) snapshot.get(i);
			if (activity != null && activity.getClass() == cls) {
				activities.remove(activity);
				activity.finish();
			}
		}
		snapshot.clear();
	}

	public static int size() {
		return activities.size();
	}

	/**
	 * Returns the first registered instance whose class is exactly cls, or null.
	 */
	public static Activity findActivity(Class cls) {
		for (int i = 0; i < activities.size(); i++) {
			Activity activity = (Activity) activities.get(i);
			if (activity != null && activity.getClass() == cls) return activity;
		}

		return null;
	}

	public static void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * Each activity is removed from the front before it is finished, so the list is empty when
	 * this returns.
	 */
	public static void finishAll(Context context) {
		while (!activities.isEmpty()) {
			Activity activity = (Activity) activities.remove(0);
			if (activity != null) activity.finish();
		}
	}

	/**
	 * Counts exact-class matches and also prints the count to standard output.
	 */
	public static int countActivities(Class cls) {
		int count = 0;
		for (int i = 0; i < activities.size(); i++) {
			Activity activity = (Activity) activities.get(i);
			if ((activity != null) && (activity.getClass() == cls)) {
				count++;
			}
		}

		System.out.println("activity count : " + count + "===========================");

		return count;
	}
}
