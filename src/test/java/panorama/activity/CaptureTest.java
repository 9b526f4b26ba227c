/*
 * Robolectric tests of the panorama capture screen, driven through its real views and a shadowed
 * camera. A sweep presses the capture button, completes autofocus by hand, then pushes synthetic
 * NV21 frames through the preview callback while it idles the main looper, until the capture's
 * panorama state goes from 1 back to 0 and the image is saved. setUp resets preferences and
 * empties the Panorama folder, because these outlive a test in the same sandbox and the save test
 * counts on names starting at Pano_0000. The other tests cover the onFrame stop rules, the shake
 * check, the storage check, capture for another app, the tutorial overlay and the menu.
 * startCapture(Intent), sweep and savedPath are public static, so a capture can be driven from
 * outside this class.
 */
package panorama.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alletro.CameraCapture;
import com.b.CameraManager;
import com.b.Size;
import com.bravador.util.ApplicationUtils;
import com.bravador.util.MediaStorage;
import com.bravador.util.PreferenceHelper;
import com.landeza.cache.GifContent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import panorama.layout.MenuDialog;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
	Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		PhoneState.set(context);
		// the app's statics (prefs, cached folders) outlive a test: start numbering afresh in an
		// empty Panorama folder, the tutorial already seen
		PreferenceHelper.putInt("CaptureNumber", 0);
		// Only files are deleted, so any subfolder of the Panorama folder survives.
		for (File f : new File(MediaStorage.getPanoramaDir()).listFiles())
			if (f.isFile())
				f.delete();
		// The tutorial test sets this back to 0 to get the overlay.
		PreferenceHelper.putInt("capture_launch_count", 1);
		PreferenceHelper.putInt("effect_id", 0);
	}

	public static CaptureActivity startCapture(Intent intent) throws Exception {
		return startCapture(Robolectric.buildActivity(CaptureActivity.class, intent));
	}

	/** Starts the capture screen and waits until its preview runs (it opens on window focus). */
	static CaptureActivity startCapture(ActivityController<CaptureActivity> controller) throws Exception {
		// setup runs create, start and resume; the preview starts on another thread, so the loop
		// polls up to 200 times with 10 ms sleeps (about 2 s) before it asserts.
		controller.setup().windowFocusChanged(true);
		CaptureActivity activity = controller.get();
		for (int i = 0; i < 200 && !activity.camera.isPreviewing(); i++)
			Thread.sleep(10);
		// Runs on the UI thread whatever the camera thread posted.
		ShadowLooper.idleMainLooper();
		assertTrue(activity.camera.isPreviewing());
		return activity;
	}

	/**
	 * Presses the capture button, lets the focus finish and feeds changing NV21 frames every 50 ms
	 * until the capture stops by itself; waits for the save and answers the frames fed.
	 */
	public static int sweep(CaptureActivity activity) throws Exception {
		Camera camera = beginSweep(activity);
		Size size = activity.camera.getPreviewSize();
		// NV21 is a full-size luma plane followed by an interleaved chroma plane half that size,
		// so 640x480 takes 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		View bar = activity.findViewById(R.id.view_move_h);
		// n counts frames fed, first is the bar's left edge after the first frame and far the
		// furthest left edge seen so far.
		int n = 0, first = -1, far = 0;
		// Frames are fed only while the state is 1 (sweeping), and at most 40, so a capture that
		// never stops cannot hang the test; the save test expects it to stop itself after 12.
		while (n < 40 && activity.camera.getPanoramaState() == 1) {
			fillFrame(frame, size.width, size.height, n++);
			shadowOf(camera).invokePreviewCallback(frame);
			// Moving the looper clock 50 ms per frame lets posts that are due by time run between
			// frames.
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			far = Math.max(far, bar.getLeft());
			first = first < 0 ? far : first;
		}
		assertTrue("the move bar steps along its track", far > first);
		// After the sweep the state stays nonzero while the panorama is built and saved; this
		// waits up to 500 rounds of 10 ms (5 s) for it to reach 0.
		for (int i = 0; i < 500 && activity.camera.getPanoramaState() != 0; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		ShadowLooper.idleMainLooper();
		return n;
	}

	/** Presses the capture button and lets the focus finish, which starts the sweep. */
	static Camera beginSweep(CaptureActivity activity) throws Exception {
		// The shadow of this camera shows whether autofocus was requested and lets the test
		// complete it.
		Camera camera = CameraManager.getCamera();
		activity.findViewById(R.id.layout_capture).performClick();
		for (int i = 0; i < 200 && !shadowOf(camera).hasRequestedAutoFocus(); i++)
			Thread.sleep(10);
		// The shadow camera only records the autofocus request, so the success callback is invoked
		// here, and that is what moves the state to 1.
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		assertEquals(1, activity.camera.getPanoramaState());
		return camera;
	}

	public static String savedPath(CaptureActivity activity) {
		return activity.camera.getSavedPath();
	}

	/** A coloured NV21 frame whose picture moves with n: a luma ramp over a bluish chroma. */
	static void fillFrame(byte[] frame, int width, int height, int n) {
		// The luma at x is ((x + 16n) & 0xff) / 2 + 64, which stays within 64..191 and moves the
		// ramp 16 pixels a frame: at x = 0 it is 64 for n = 0 and 72 for n = 1.
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				frame[y * width + x] = (byte) (((x + n * 16) & 0xff) / 2 + 64);
		// Every V, U pair after the luma plane gets the same values, so the colour stays fixed and
		// only the luma moves.
		for (int i = width * height; i < frame.length; i += 2) {
			frame[i] = (byte) 90; // V
			frame[i + 1] = (byte) 200; // U
		}
	}

	@Test
	public void captureFromHomeSavesPanoramaAndOpensGallery() throws Exception {
		Activity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		home.findViewById(R.id.ball_capture).performClick();
		// The capture screen is opened through the home page's button, so the intent used is the
		// one HomePageActivity started.
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), intent.getComponent().getClassName());
		CaptureActivity activity = startCapture(intent);

		// Twelve frames go in before the capture stops itself, which matches the stop at step 12
		// checked in the onFrame test.
		assertEquals(12, sweep(activity));

		// The name Pano_0000 follows from setUp resetting CaptureNumber to 0.
		File file = new File(MediaStorage.getPanoramaDir(), "Pano_0000.jpg");
		assertTrue(Arrays.toString(file.getParentFile().list()), file.exists());
		byte[] jpeg = Files.readAllBytes(file.toPath());
		Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertNotNull(saved);
		// A sideways sweep must give an image that is wider than it is tall.
		assertTrue(saved.getWidth() > saved.getHeight());
		// Each acquireDatabase here is matched by a releaseDatabase.
		GifContent latest = ApplicationUtils.acquireDatabase().queryLatest();
		ApplicationUtils.releaseDatabase();
		assertEquals("Pano_0000.jpg", latest.name);
		assertNotNull(latest.thumb);
		ShadowContentResolver resolver = shadowOf(context.getContentResolver());
		// The first insert the shadow content resolver recorded is the media store row for the
		// saved file.
		ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
		assertEquals(file.getPath(), row.getAsString(MediaStore.Images.ImageColumns.DATA));
		// the media store keeps its added and modified dates in seconds
		assertEquals(file.lastModified() / 1000, (long) row.getAsLong(MediaStore.Images.ImageColumns.DATE_MODIFIED));
		// DATE_ADDED is the save time in seconds and must lie within a minute of now.
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - row.getAsLong(MediaStore.Images.ImageColumns.DATE_ADDED)) < 60);
		ImageView button = (ImageView) activity.findViewById(R.id.button_gallery);
		assertTrue(button.getDrawable() instanceof BitmapDrawable);
		// After the save the capture screen starts GalleryActivity, which counts the single image
		// as "1 / 1".
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), next.getComponent().getClassName());
		Activity gallery = Robolectric.buildActivity(GalleryActivity.class, next).setup().get();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals("1 / 1", ((TextView) gallery.findViewById(R.id.image_count)).getText().toString());
	}

	@Test
	public void frameLoopStopsOnTwelfthStepSideStepsAndErrors() throws Exception {
		CaptureActivity activity = startCapture(new Intent());
		CameraCapture capture = activity.camera;
		// {direction, data, posts a stop?}; 240 then 242 is the normal sweep
		int[][] cases = {
			{240, 1, 0}, {243, 1, 0}, {242, 5, 0}, {242, 11, 0}, {242, 12, 1}, {242, -1, 1},
			{240, -1, 1}, {241, 3, 1}, {243, 0, 1}, {244, 0, 1},
		};
		for (int[] c : cases) {
			// Each case starts with no 1105 queued, so hasMessages shows whether this one onFrame
			// call posted a stop. For example, direction 242 with data 11 posts nothing but with
			// 12 posts a stop; data -1 stops under 240 and 242; 241 stops even with data 3.
			activity.uiHandler.removeMessages(1105);
			activity.onFrame(c[0], c[1], capture);
			assertEquals(c[0] + "/" + c[1], c[2] == 1, activity.uiHandler.hasMessages(1105));
		}
	}

	@Test
	public void firstSampleOfADeviceAtRestIsNoShake() throws Exception {
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is added before startCapture, so it already exists when the screen
		// starts.
		shadowOf(sensors).addSensor(accelerometer);
		CaptureActivity activity = startCapture(new Intent());
		beginSweep(activity);
		// gravity alone, the first sample since the screen resumed
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {0, 0, 9.81f}).setTimestamp(1000000000L).build());
		// The first reading, gravity alone, posts no stop.
		assertFalse(activity.uiHandler.hasMessages(1105));
	}

	@Test
	public void captureNeedsFiveMegabytesOfStorage() throws Exception {
		CaptureActivity activity = startCapture(new Intent());
		File root = Environment.getExternalStorageDirectory();
		// 4096-byte blocks: 1279 are just under 5 MB
		ShadowStatFs.registerStats(root, 100000, 1279, 1279);
		activity.findViewById(R.id.layout_capture).performClick();
		assertEquals(context.getString(R.string.sdcard_low), ShadowToast.getTextOfLatestToast());
		// A refused capture never asks for focus, so no sweep begins.
		assertFalse(shadowOf(CameraManager.getCamera()).hasRequestedAutoFocus());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		activity.findViewById(R.id.layout_capture).performClick();
		// An unmounted card gets its own message, sdcard_error, not the low-space one.
		assertEquals(context.getString(R.string.sdcard_error), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 1280 blocks of 4096 bytes make 5,242,880 bytes (5 x 1024 x 1024), where 1279 made
		// 5,238,784, so the limit lies above the first figure and at or below the second.
		ShadowStatFs.registerStats(root, 100000, 1280, 1280);
		activity.findViewById(R.id.layout_capture).performClick();
		for (int i = 0; i < 200 && !shadowOf(CameraManager.getCamera()).hasRequestedAutoFocus(); i++)
			Thread.sleep(10);
		assertTrue(shadowOf(CameraManager.getCamera()).hasRequestedAutoFocus());
	}

	@Test
	public void captureForResultCopiesToOutputOutsideDataDir() throws Exception {
		File out = new File(Environment.getExternalStorageDirectory(), "out.jpg");
		// This path climbs out of the data directory with '..' and comes straight back, so it
		// still points inside the app's data directory, though written indirectly.
		File inside = new File(context.getApplicationInfo().dataDir, "../" + new File(context.getApplicationInfo().dataDir).getName() + "/in.jpg");
		for (File target : new File[] {out, inside}) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(target));
			// another app asks for a panorama: the package manager picks the screen that answers
			String answer = context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
			assertEquals(CaptureActivity.class.getName(), answer);
			ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class, intent.setClassName(context, answer));
			// A calling activity makes the screen run as started for a result, so after the sweep
			// it finishes with RESULT_OK.
			shadowOf(controller.get()).setCallingActivity(new ComponentName(context, HomePageActivity.class));
			CaptureActivity activity = startCapture(controller);

			sweep(activity);

			assertTrue(activity.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
			File saved = new File(activity.camera.getSavedPath());
			// The panorama is still saved in its own folder: its bytes are copied to the target
			// outside the data directory, while the target inside it must not be created.
			if (target == out)
				assertTrue(Arrays.equals(Files.readAllBytes(saved.toPath()), Files.readAllBytes(out.toPath())));
			else
				assertFalse(target.exists());
		}
	}

	@Test
	public void firstLaunchShowsTheTutorialUntilATapFadesItOut() throws Exception {
		PreferenceHelper.putInt("capture_launch_count", 0);
		CaptureActivity activity = startCapture(new Intent());
		ViewGroup panel = (ViewGroup) activity.findViewById(R.id.view_panorama);
		// With a launch count of 0 the tutorial is the panel's first child and starts visible.
		View tutorial = panel.getChildAt(0);
		assertEquals(View.VISIBLE, tutorial.getVisibility());
		tutorial.performClick();
		assertEquals(View.GONE, tutorial.getVisibility());
		// the fade-out starts from the tutorial as it was
		Bitmap frame = draw(panel);
		// Drawn right after the tap, the panel still shows the tutorial at full alpha (255) at its
		// centre, even though the view is already GONE.
		assertEquals(255, Color.alpha(frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2)));
	}

	@Test
	public void menuKeyOpensTheMenuAgainAfterAPauseAndItKeepsItsIcons() throws Exception {
		ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class);
		CaptureActivity activity = startCapture(controller);
		menuKey(activity);
		// The check after resume reads activity.menuDialog again, not this reference, so it holds
		// whether resume keeps the dialog or makes a new one.
		MenuDialog menu = activity.menuDialog;
		assertTrue(menu.isShowing());
		View item = ((ViewGroup) menu.findViewById(R.id.layout_menu)).getChildAt(0);
		Bitmap shown = draw(item);
		menu.dismiss();
		menu.show();
		// After a dismiss and a fresh show, the first item must draw the same pixels, so its icon
		// is not lost when the dialog is shown again.
		assertTrue(shown.sameAs(draw(item)));

		// Pausing must close the menu, and the key must open it again after resume.
		controller.pause().resume();
		assertFalse(menu.isShowing());
		menuKey(activity);
		assertTrue(activity.menuDialog.isShowing());
	}

	private static void menuKey(Activity activity) {
		// The key goes to the decor view, so it travels the window's normal dispatch path to the
		// activity.
		activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		ShadowLooper.idleMainLooper();
	}

	private static Bitmap draw(View view) {
		// The view must already be laid out: a width or height of 0 makes createBitmap throw
		// IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
