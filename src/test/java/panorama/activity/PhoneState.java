/*
 * Sets Robolectric's shadows so the app sees a phone: mounted external storage with free blocks
 * registered, one back camera at 90 degrees, and playback info for the two video sounds. Call set
 * before building an activity that reads these.
 */
package panorama.activity;

import android.content.Context;
import android.hardware.Camera;
import android.os.Environment;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part under Robolectric: the device state the app expects of a phone.
 */
public final class PhoneState {
	private PhoneState() {
	}

	public static void set(Context context) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Block counts are registered against the external storage root, so StatFs queries on that
		// path report free space.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		for (int sound : new int[] {R.raw.take_video_start, R.raw.take_video_end}) {
			// The URI is built from the package name and the raw id and must equal the one the app
			// opens, or ShadowMediaPlayer has no info for it. MediaInfo takes a duration of 500 ms
			// and no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + sound),
					new ShadowMediaPlayer.MediaInfo(500, 0));
		}
	}
}
