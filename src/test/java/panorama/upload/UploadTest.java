/*
 * Exercises the share upload queue end to end. ShareUtils enqueues tasks into the ShareTaskManager
 * singleton, ShareTaskService runs them on its worker thread against the stub servers, and the
 * tests read task states, the notification and the UploadManager list. setUp drops the manager
 * singleton and the service's running flag, so each test gets a fresh queue for this application.
 * runQueue starts the service, waits until each task ends at 1 or -1 and the service has asked to
 * stop, then destroys it and joins the worker. signIn performs the OAuth 2 redirect by hand; jpeg,
 * noise and save write the test images.
 */
package panorama.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravador.util.BitmapUtils;
import com.bravador.util.ImageSize;
import com.bravador.util.MediaStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import app.oauth.OAuthProvider;
import app.oauth.util.ApiUtil;
import panorama.activity.PhoneState;
import panorama.activity.R;
import panorama.activity.share.ShareTaskService;
import panorama.activity.share.UploadManager;
import panorama.share.platform.Platform;
import panorama.share.platform.ShareUtils;

/**
 * The upload queue, its notification and the upload manager screen. The uploads need the
 * stand-in servers (stubs/server/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	private Application app;
	/**
	 * The queue under test, fetched after the reset so it belongs to this test's application.
	 */
	private ShareTaskManager manager;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		PhoneState.set(app);
		// The manager is a process-wide singleton holding the first test's context.
		ShareTaskManager.instance = null;
		// Cleared with the instance, so a running flag left by an earlier test does not carry
		// over.
		ShareTaskService.running = false;
		manager = ShareTaskManager.getInstance(app);
	}

	@Test
	public void queuedTasksUploadOneAfterAnotherWhileTheNotificationCountsThem() throws Exception {
		signIn("sina");
		String first = jpeg("first.jpg", 300, 200);
		String second = jpeg("second.jpg", 300, 200);
		// Two tasks for one platform, in order. Enqueuing starts ShareTaskService, which the next
		// line checks by component name.
		ShareUtils.enqueueShareTasks(new ArrayList<String>(Arrays.asList("sina")), first, "one", app);
		ShareUtils.enqueueShareTasks(new ArrayList<String>(Arrays.asList("sina")), second, "two", app);
		assertEquals(ShareTaskService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		runQueue();

		assertEquals(1, manager.getTask(0).getState());
		assertEquals(1, manager.getTask(1).getState());
		// After both tasks succeed, the notification shows the ok icon and the finished text,
		// fills the two result strings with 2 and 0, and opens UploadManager when tapped.
		Notification notification = notification();
		assertEquals(R.drawable.noti_ok, notification.icon);
		// contentView is a RemoteViews; apply inflates it so its text views can be read.
		View view = notification.contentView.apply(app, null);
		assertEquals(app.getString(R.string.share_noti_process_2), text(view, R.id.noti_share_process));
		assertEquals(app.getString(R.string.share_noti_result_1, 2) + ", " + app.getString(R.string.share_noti_result_2, 0),
				text(view, R.id.noti_share_result));
		assertEquals(UploadManager.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void uploadManagerListsTasksRetriesAFailedOneAndDeletes() throws Exception {
		// A session whose token the stand-in never issued: it refuses the upload.
		Bundle stale = new Bundle();
		stale.putString("access_token", "not-issued");
		stale.putString("expires_in", "3600");
		stale.putString("uid", "1");
		// handleResult stores the session as if signed in, but the server rejects the token, so
		// the task ends at -1 and the notification switches to the error icon.
		Platform.getByName(app, "sina").getProvider().handleResult(stale);
		String path = jpeg("refused.jpg", 300, 200);
		ShareUtils.enqueueShareTasks(new ArrayList<String>(Arrays.asList("sina")), path, "", app);
		runQueue();
		assertEquals(-1, manager.getTask(0).getState());
		assertEquals(R.drawable.noti_error, notification().icon);

		// A real sign-in before the retry lets the second attempt succeed.
		signIn("sina");
		ActivityController<UploadManager> controller = Robolectric.buildActivity(UploadManager.class).setup();
		ListView list = (ListView) controller.get().findViewById(R.id.upload_list);
		// Runs posted main-thread work so the list has its rows before getChildAt.
		idle();
		View row = list.getChildAt(0);
		assertEquals("refused.jpg", text(row, R.id.task_image_name));
		assertEquals(R.drawable.share_fail, indicator(row));
		row.findViewById(R.id.butn_retry).performClick();
		// Retry puts the task back at state 2, which runQueue treats as not yet done.
		assertEquals(2, manager.getTask(0).getState());

		runQueue();
		assertEquals(1, manager.getTask(0).getState());
		// The row is looked up again after the run, since the list may have rebuilt its views.
		row = list.getChildAt(0);
		assertEquals(R.drawable.share_succ, indicator(row));
		assertEquals(View.GONE, row.findViewById(R.id.butn_retry).getVisibility());

		// Delete empties both the manager and the list, and the empty view is shown.
		row.findViewById(R.id.butn_delete).performClick();
		idle();
		assertEquals(0, manager.countTasks());
		assertEquals(0, list.getChildCount());
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.upload_empty).getVisibility());
	}

	@Test
	public void imagesAreFittedToThePlatformSizeLimit() throws Exception {
		signIn("sina");
		// Robolectric's network is a slow mobile one: 200 KB for every platform.
		assertEquals(1, ShareUtils.getNetworkType(app));
		// Random noise barely compresses, so a 2400 x 1800 JPEG at quality 100 is well over 200
		// KB, as the next assertion requires.
		String big = noise("big.jpg", 2400, 1800);
		int bigKb = (int) (new File(big).length() / 1024);
		assertTrue(bigKb > 200);
		String small = jpeg("small.jpg", 300, 200);
		Bitmap clear = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		clear.eraseColor(Color.TRANSPARENT);
		String png = save(clear, "clear.png", Bitmap.CompressFormat.PNG);
		// Three tasks in order: over the limit, under it, and a PNG.
		for (String path : new String[] { big, small, png }) {
			ShareUtils.enqueueShareTasks(new ArrayList<String>(Arrays.asList("sina")), path, "", app);
		}
		runQueue();

		// Over the limit: sampled down by its pixel count (4.3 M pixels: by 2) and re-encoded.
		assertEquals(1, manager.getTask(0).getState());
		ImageSize sent = resized();
		// Sampling by 2 halves each side: 2400 / 2 = 1200 and 1800 / 2 = 900.
		assertEquals(1200, sent.width);
		assertEquals(900, sent.height);
		// getSize is in KB, like bigKb, so the resized upload must be smaller than the original.
		assertTrue(manager.getTask(0).getSize() < bigKb);
		// Under the limit: sent as it is.
		assertEquals(1, manager.getTask(1).getState());
		// The small file is sent unchanged, so the task's size is its file length in whole KB.
		assertEquals(new File(small).length() / 1024, manager.getTask(1).getSize());
		// Not a JPEG: sent as one, transparent pixels on white.
		assertEquals(1, manager.getTask(2).getState());
		// The PNG's JPEG copy is written to the share folder under the same base name; its centre
		// pixel must be near white.
		Bitmap converted = BitmapFactory.decodeFile(MediaStorage.getShareDir() + "clear.jpg");
		int pixel = converted.getPixel(20, 15);
		assertTrue(Color.red(pixel) > 240 && Color.green(pixel) > 240 && Color.blue(pixel) > 240);

		// An image of the same name from another folder is resized afresh (3.2 M pixels: by 2).
		ShareUtils.enqueueShareTasks(new ArrayList<String>(Arrays.asList("sina")), noise("../big.jpg", 2000, 1600), "", app);
		runQueue();
		assertEquals(1, manager.getTask(3).getState());
		assertEquals(1000, resized().width);
	}

	/** The size of the image last resized for a slow network; its folder keeps only that one. */
	private static ImageSize resized() {
		// Looks in the GPRS subfolder of the share directory, matching the slow network type
		// asserted above.
		File[] files = new File(MediaStorage.getShareDir(), "GPRS").listFiles();
		assertEquals(1, files.length);
		return BitmapUtils.readImageSize(files[0].getPath());
	}

	@Test
	public void theTimeoutFailsOnlyARunningTaskAndHandsTheQueueToANewWorker() throws Exception {
		final ArrayList<Integer> seen = new ArrayList<Integer>();
		OnQueueChangedListener listener = new OnQueueChangedListener() {
			@Override
			public void onChanged(ArrayList tasks) {
				// Records the first task's state each time the listener hears that the queue
				// changed.
				seen.add(((ShareTask) tasks.get(0)).getState());
			}
		};
		// A timeout fires while the service runs.
		ShareTaskService.running = true;
		ShareTask done = new ShareTask(jpeg("done.jpg", 30, 20), "sina", "", 0);
		done.setState(1);
		manager.tasks.add(done);
		// A task already at state 1 is left as it is, and the listener is not called.
		new TimeoutTask(manager, done, listener).run();
		assertEquals(1, done.getState());
		assertTrue(seen.isEmpty());

		ShareTask running = new ShareTask(done.getFilePath(), "tencent", "", 0);
		running.setState(0);
		manager.tasks.set(0, running);
		// The worker before the timeout, kept to check that the timeout replaces it.
		TaskThread old = ShareTaskService.shareThread;
		// A task at state 0 is failed to -1, and the listener hears of it once.
		new TimeoutTask(manager, running, listener).run();
		assertEquals(-1, running.getState());
		assertEquals(Arrays.asList(-1), seen);
		TaskThread worker = ShareTaskService.shareThread;
		assertTrue(worker != old);
		// The new worker finds the queue empty and asks to stop the service.
		await(() -> shadowOf(app).getNextStoppedService() != null);
		// After the new worker starts, taskStartTime holds that worker's thread id.
		assertEquals(worker.getId(), ShareTaskService.taskStartTime);
		manager.pause();
		// Pausing the manager lets the new worker end; it must be dead within the five-second
		// join.
		worker.join(5000);
		assertFalse(worker.isAlive());
	}

	@Test
	public void theSameImageTextAndPlatformIsQueuedOnce() throws Exception {
		String path = jpeg("twice.jpg", 30, 20);
		ArrayList<String> sina = new ArrayList<String>(Arrays.asList("sina"));
		ShareUtils.enqueueShareTasks(sina, path, "text", app);
		ShareUtils.enqueueShareTasks(sina, path, "text", app);
		// The same path, text and platform queued twice leaves one task and shows the same-task
		// toast. Changing the text or the platform makes a new task, three in all.
		assertEquals(1, manager.countTasks());
		assertEquals(app.getString(R.string.share_same_task), ShadowToast.getTextOfLatestToast());

		ShareUtils.enqueueShareTasks(sina, path, "other text", app);
		ShareUtils.enqueueShareTasks(new ArrayList<String>(Arrays.asList("tencent")), path, "text", app);
		assertEquals(3, manager.countTasks());
	}

	@Test
	public void uploadManagerShowsTheThumbnailOfAnImageSampledToItsExactSize() throws Exception {
		// 112 x 112 is sampled by 2 to the 56 x 56 thumbnail itself
		ShareUtils.enqueueShareTasks(new ArrayList<String>(Arrays.asList("sina")), jpeg("square.jpg", 112, 112), "", app);
		// The first row loads its thumbnail; await waits until a 56-pixel-wide bitmap is set,
		// since the loading may finish after the screen appears.
		ListView list = (ListView) Robolectric.buildActivity(UploadManager.class).setup().get().findViewById(R.id.upload_list);
		ImageView thumb = (ImageView) list.getChildAt(0).findViewById(R.id.task_thumb);
		await(() -> thumb.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 56);
		// The bitmap on screen must not have been recycled.
		assertFalse(((BitmapDrawable) thumb.getDrawable()).getBitmap().isRecycled());
	}

	/** Runs the service until every queued task has finished, then stops it as the app would. */
	private void runQueue() throws Exception {
		// Only onCreate runs here, so the worker must start from there for the wait below to end.
		ServiceController<ShareTaskService> service = Robolectric.buildService(ShareTaskService.class).create();
		// Waits until each task is at 1 or -1. An empty queue passes at once.
		await(() -> {
			for (int i = 0; i < manager.countTasks(); i++) {
				int state = manager.getTask(i).getState();
				if (state != 1 && state != -1) {
					return false;
				}
			}
			return true;
		});
		// Then waits for the service to request its own stop, which happens once the queue is
		// done.
		await(() -> shadowOf(app).getNextStoppedService() != null);
		service.destroy();
		ShareTaskService.shareThread.join(5000);
		// Drains the remaining stop requests, so the next runQueue's wait sees only new ones.
		while (shadowOf(app).getNextStoppedService() != null) {
			// the stopped worker asked on every turn of its loop
		}
		idle();
	}

	/** Plays the browser's part of an OAuth 2 sign-in against the stand-in. */
	private void signIn(String name) throws Exception {
		OAuthProvider provider = Platform.getByName(app, name).getProvider();
		// The stub answers the provider's auth URL with a redirect. Redirects are not followed, so
		// the Location header can be read.
		HttpURLConnection connection = (HttpURLConnection) new URL(provider.getAuthUrl()).openConnection();
		connection.setInstanceFollowRedirects(false);
		Uri redirect = Uri.parse(connection.getHeaderField("Location"));
		connection.disconnect();
		// OAuth 2 returns the token in the URI fragment. The fragment is parsed like a query into
		// a Bundle for handleResult, which must report success.
		assertTrue(provider.handleResult(ApiUtil.parseQuery(redirect.getEncodedFragment())));
	}

	private Notification notification() {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the notification posted under id 1943; assertNotNull fails the test if nothing was
		// posted there.
		Notification notification = shadowOf(notifications).getNotification(1943);
		assertNotNull(notification);
		return notification;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static int indicator(View row) {
		ImageView view = (ImageView) row.findViewById(R.id.task_indicater);
		assertEquals(View.VISIBLE, view.getVisibility());
		// Returns the resource id the indicator's drawable was created from, after checking that
		// the indicator is shown.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms for up to a minute, idling the main looper each turn; the timeout
		// fails through assertTrue.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			idle();
		}
	}

	private static String jpeg(String name, int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// A single flat colour gives a small JPEG.
		bitmap.eraseColor(Color.rgb(40, 120, 200));
		return save(bitmap, name, Bitmap.CompressFormat.JPEG);
	}

	private static String noise(String name, int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		int[] row = new int[width];
		// The fixed seed gives the same pixels on every run, so the file sizes repeat.
		Random random = new Random(7);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Each pixel is opaque with a random RGB value below 0x1000000.
				row[x] = 0xFF000000 | random.nextInt(0x1000000);
			}
			bitmap.setPixels(row, 0, width, 0, y, width, 1);
		}
		return save(bitmap, name, Bitmap.CompressFormat.JPEG);
	}

	private static String save(Bitmap bitmap, String name, Bitmap.CompressFormat format) throws Exception {
		// Names resolve under the panorama folder, so a name starting with ../ lands in its
		// parent.
		File file = new File(MediaStorage.getPanoramaDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		// Quality 100 for every format; PNG is lossless and ignores the quality value.
		bitmap.compress(format, 100, out);
		out.close();
		return file.getAbsolutePath();
	}
}
