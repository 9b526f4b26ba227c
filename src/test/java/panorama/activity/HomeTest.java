/*
 * Robolectric tests that start the app's launcher activity and walk through the screens it opens:
 * carousel clicks and swipes, back-to-exit, the menu popup, settings, about, the feedback mail
 * with its merged log file, crash logging, and the "more apps" download service with its
 * notifications. Most tests build a fresh home activity with home(), then chain screens with
 * follow(), which takes the intent the previous activity started and builds its target. setUp
 * clears the process-wide download manager and log folder, because that state would otherwise
 * carry over from test to test. The download tests run real sockets and service threads, and poll
 * the main looper with waitFor until a notification shows the expected result text.
 */
package panorama.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravador.util.FileUtils;
import com.bravador.util.MediaStorage;
import com.bravador.util.PreferenceHelper;
import com.downloader.DownLoadService;
import com.downloader.DownloadManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import panorama.activity.share.ShareActivity;
import panorama.apps.AppItem;

/**
 * Home carousel, options menu, settings, about, feedback, crash log and "more apps" download.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Application context, replaced before each test; used for strings, the package manager and
	 * the notification service.
	 */
	private Context app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		PhoneState.set(app);
		// The download manager is a process-wide singleton holding the first test's context.
		Field instance = DownloadManager.class.getDeclaredField("instance");
		// The field is static, so set() takes null as the target object; writing null drops the
		// manager an earlier test left behind.
		instance.setAccessible(true);
		instance.set(null, null);
		// The log folder's path is cached process-wide too: start it empty but for the crash folder.
		File logs = new File(MediaStorage.getLogDir());
		// Recreating only "uncaught" gives each test a known start: feedbackLogMerge counts the
		// folder's entries, and the crash test lists the crash folder.
		FileUtils.deleteRecursively(logs);
		new File(logs, "uncaught").mkdirs();
	}

	private HomePageActivity home() {
		// Resolves the launcher activity from the manifest instead of naming it, so the test also
		// proves the LAUNCHER entry points at HomePageActivity. get(0) throws if nothing resolves,
		// and the cast fails if the entry points elsewhere.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
		main.setClassName(app, launcher.activityInfo.name);
		// setup() takes the activity through create, start and resume until it is visible, so its
		// views are laid out before clicks and swipes.
		return (HomePageActivity) Robolectric.buildActivity(HomePageActivity.class, main).setup().get();
	}

	/** The activity the given one started last, started in turn. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T follow(Activity from, Class<T> expected) {
		// getNextStartedActivity removes the intent from the shadow's queue, so a second call sees
		// only later starts; homeBallsAndLinksLaunchTheirScreens relies on this when it expects
		// null.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getLocalClassName(), next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	private static void idle(long millis) {
		// The main looper is paused under Robolectric; this advances its clock by millis and runs
		// whatever is posted up to then, such as the carousel rotation.
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds of 50 ms, about ten seconds. Each round runs the main looper's queue,
		// so results posted from background threads are handled. A timeout does not fail here; the
		// caller's assertion after the wait does.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One last pass, so anything posted just before the condition turned true has run before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void fling(View view, float x1, float y1, float x2, float y2) {
		long t = SystemClock.uptimeMillis();
		// All three events share down time t, 10 ms apart, with the move at the midpoint. For
		// example, (20,y)→(200,y) is a 180 px rightward swipe over 20 ms.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	private static String resultText(Context context, Notification notification) {
		// Inflates the notification's custom RemoteViews into a throwaway parent and reads the
		// result TextView; this needs contentView to be set.
		View view = notification.contentView.apply(context, new FrameLayout(context));
		return ((TextView) view.findViewById(R.id.noti_result)).getText().toString();
	}

	@Test
	public void homeBallsAndLinksLaunchTheirScreens() {
		HomePageActivity home = home();
		View share = home.findViewById(R.id.ball_share);
		// Capture is the front ball and launches at once.
		home.findViewById(R.id.ball_capture).performClick();
		// Capture starts the first time; the intent is taken off the queue here.
		assertEquals(CaptureActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// Share is at the back: it first rotates to the front, then launches.
		share.performClick();
		assertNull(shadowOf(home).getNextStartedActivity());
		idle(1000);
		// ballItems[2] holds the front ball's container, as the later asserts use it.
		assertSame(share, home.ballItems[2].container);
		assertEquals(ShareActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.ball_gallery).performClick();
		idle(1000);
		assertEquals(BrowserActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		home.findViewById(R.id.home_about).performClick();
		follow(home, AboutActivity.class);
		home.findViewById(R.id.home_setting).performClick();
		follow(home, SettingActivity.class);
		home.findViewById(R.id.home_more).performClick();
		follow(home, PopularizeActivity.class);
	}

	@Test
	public void carouselFlingDirections() {
		// Background: a right swipe turns forward (gallery to the front) above the split line and
		// backward (share to the front) below it; a short one does nothing.
		HomePageActivity home = home();
		View root = home.findViewById(R.id.layout_root);
		// Root-relative y of the middle of entry 1 of yPositions/heights: the ball layout's top,
		// plus that y, plus half that height. Swipes 10 px above or below it pick the direction.
		int split = home.findViewById(R.id.layout_ball_root).getTop() + home.yPositions[1] + home.heights[1] / 2;
		fling(root, 20, split - 10, 200, split - 10);
		idle(1000);
		assertSame(home.findViewById(R.id.ball_gallery), home.ballItems[2].container);

		// A new activity for each case, so each swipe starts with capture at the front; split is
		// reused because the layout is the same.
		home = home();
		fling(root = home.findViewById(R.id.layout_root), 20, split + 10, 200, split + 10);
		idle(1000);
		assertSame(home.findViewById(R.id.ball_share), home.ballItems[2].container);

		home = home();
		// Only 40 px across, against 180 px above, so the carousel keeps capture at the front.
		fling(home.findViewById(R.id.layout_root), 20, split - 10, 60, split - 10);
		idle(1000);
		assertSame(home.findViewById(R.id.ball_capture), home.ballItems[2].container);

		// On the front ball a right swipe turns backward; on the gallery ball a downward one forward.
		home = home();
		// Coordinates are local to the ball view, because the events go straight to it rather than
		// through the root.
		fling(home.findViewById(R.id.ball_capture), 5, 5, 300, 5);
		idle(1000);
		assertSame(home.findViewById(R.id.ball_share), home.ballItems[2].container);

		home = home();
		fling(home.findViewById(R.id.ball_gallery), 5, 5, 5, 300);
		idle(1000);
		assertSame(home.findViewById(R.id.ball_gallery), home.ballItems[2].container);
	}

	@Test
	public void backTwiceWithinThreeSecondsExits() {
		HomePageActivity home = home();
		// The first press sends both down and up; it only shows the exit hint toast.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(home.isFinishing());
		assertEquals(app.getString(R.string.back_click_exit), ShadowToast.getTextOfLatestToast());
		// A DOWN alone is enough for the second press. The paused clock has not moved, so it falls
		// well within three seconds.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(home.isFinishing());
	}

	@Test
	public void menuPopupOpensSettings() {
		HomePageActivity home = home();
		View decor = home.getWindow().getDecorView();
		// Sent to the decor view, so the key goes through the window's normal dispatch to the
		// activity.
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		PopupWindow popup = shadowOf(home.getApplication()).getLatestPopupWindow();
		assertNotNull(popup);
		assertTrue(popup.isShowing());
		GridView grid = (GridView) popup.getContentView().findViewById(R.id.menu_gridview);
		assertEquals(3, grid.getCount());
		// Item 1 with a null view and id 1; the item listener alone has to close the popup and
		// open settings.
		grid.performItemClick(null, 1, 1);
		assertFalse(popup.isShowing());
		follow(home, SettingActivity.class);
	}

	@Test
	public void settingsToggleAndAboutRow() throws Exception {
		HomePageActivity home = home();
		home.findViewById(R.id.home_setting).performClick();
		SettingActivity settings = follow(home, SettingActivity.class);
		CheckBox confirm = (CheckBox) settings.findViewById(R.id.setting_share_confirm_check);
		// Ticked by default, matching the true default read back below.
		assertTrue(confirm.isChecked());
		settings.findViewById(R.id.setting_share_confirm_parent).performClick();
		assertFalse(confirm.isChecked());
		// Reading with default true and getting false shows the click stored the value, not just
		// the box state.
		assertFalse(PreferenceHelper.getBoolean("share_confirm", true));
		// logged to the file that a feedback mail attaches
		assertTrue(new String(Files.readAllBytes(send(feedback()).toPath())).contains("SettingActivity set share confirm to be false"));
		settings.findViewById(R.id.setting_about_parent).performClick();
		follow(settings, AboutActivity.class);
	}

	@Test
	public void aboutShowsVersionAndStartsFeedbackAndMarket() {
		HomePageActivity home = home();
		home.findViewById(R.id.home_about).performClick();
		AboutActivity about = follow(home, AboutActivity.class);
		assertEquals("V 2.1", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
		about.findViewById(R.id.feedback_butn).performClick();
		follow(about, FeedbackActivity.class);

		// No market: a hint. One market: a chooser for it.
		about.findViewById(R.id.rating_butn).performClick();
		// No activity answers the market intent yet, so nothing starts and a toast explains why.
		assertNull(shadowOf(about).getNextStartedActivity());
		assertEquals(app.getString(R.string.popularize_no_app_market), ShadowToast.getTextOfLatestToast());
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=panorama.activity"));
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.example.store";
		store.activityInfo.name = "com.example.store.Details";
		// Registers a fake store activity for exactly this market intent, so the package manager
		// now resolves it.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
		about.findViewById(R.id.rating_butn).performClick();
		Intent chooser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The inner intent is pinned to the resolved store's package and keeps the market URI.
		assertEquals("com.example.store", target.getPackage());
		assertEquals(market.getData(), target.getData());
	}

	private FeedbackActivity feedback() {
		// Each call builds a new home, about and feedback screen, the same path a user takes.
		HomePageActivity home = home();
		home.findViewById(R.id.home_about).performClick();
		AboutActivity about = follow(home, AboutActivity.class);
		about.findViewById(R.id.feedback_butn).performClick();
		return follow(about, FeedbackActivity.class);
	}

	private static File send(FeedbackActivity feedback) {
		((EditText) feedback.findViewById(R.id.feedback_suggestion_et)).setText("more effects");
		feedback.findViewById(R.id.send_butn).performClick();
		Intent sent = shadowOf(feedback).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("message/rfc822", sent.getType());
		assertEquals("more effects", sent.getStringExtra(Intent.EXTRA_TEXT));
		Uri log = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		// Null when the mail carries no attachment; otherwise the URI's path as a File.
		return log == null ? null : new File(log.getPath());
	}

	@Test
	public void feedbackSendsMailWithLog() throws Exception {
		// A raw top-level log for the feedback screen to merge into the attachment.
		Files.write(new File(MediaStorage.getLogDir(), "temp.log").toPath(), "E boom".getBytes());
		// Unticked on an earlier visit: a fresh visit ticks the box again and attaches the log.
		PreferenceHelper.putBoolean("feedback_with_system_log", false);
		File log = send(feedback());
		// The attachment is the merged file in the log folder, not the raw temp.log.
		assertEquals(new File(MediaStorage.getLogDir(), "panorama_error_log.txt"), log);
		assertTrue(new String(Files.readAllBytes(log.toPath())).startsWith("E boom"));
	}

	@Test
	public void crashIsLoggedWhereFeedbackMergesIt() throws Exception {
		// A feedback mail deletes the raw logs, the crash folder included.
		Files.write(new File(MediaStorage.getLogDir(), "temp.log").toPath(), "E boom".getBytes());
		// Sending removes the raw logs, "uncaught" included, so the crash handler below must
		// recreate the folder.
		send(feedback());
		// Calls the installed default handler directly, so nothing is thrown and the test thread
		// goes on.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash-1"));
		File[] crashes = new File(MediaStorage.getLogDir(), "uncaught").listFiles();
		// Exactly one file: the folder was recreated and holds only this crash.
		assertEquals(1, crashes.length);
		assertTrue(new String(Files.readAllBytes(crashes[0].toPath())).contains("IllegalStateException: crash-1"));
	}

	@Test
	public void feedbackLogMerge() throws Exception {
		// Top-level logs and the three newest of each folder are merged; the raw logs are then
		// removed and the merged file is reused within the hour.
		File dir = new File(MediaStorage.getLogDir());
		File uncaught = new File(dir, "uncaught");
		uncaught.mkdirs();
		Files.write(new File(dir, "last.log").toPath(), "top".getBytes());
		// Four crash files, the oldest written first, so it is the oldest by both name and write
		// order. Only three are kept, so 2012-01-01 must drop out.
		for (String name : new String[] {"2012-01-01", "2012-01-02", "2012-01-03", "2012-01-04"}) {
			Files.write(new File(uncaught, name).toPath(), ("crash " + name).getBytes());
		}
		FeedbackActivity feedback = feedback();
		File log = send(feedback);
		String merged = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(merged.contains("top"));
		assertTrue(merged.contains("crash 2012-01-02") && merged.contains("crash 2012-01-03") && merged.contains("crash 2012-01-04"));
		assertFalse(merged.contains("crash 2012-01-01"));
		// One entry left, the merged file: the raw log and the whole crash folder are gone.
		assertEquals(1, dir.list().length);

		Files.write(new File(dir, "temp.log").toPath(), "later".getBytes());
		// Sent again from the same feedback screen; the new temp.log is not merged in.
		assertEquals(merged, new String(Files.readAllBytes(send(feedback).toPath()), StandardCharsets.UTF_8));
		// Nothing to merge: no attachment.
		log.delete();
		new File(dir, "temp.log").delete();
		// With no merged file and no raw logs, send() returns null because the intent has no
		// stream extra.
		assertNull(send(feedback));
	}

	/** Answers one request on a local port with 200, the given header and body, then hangs up. */
	private static String serveOnce(String header, byte[] body) throws IOException {
		// Port 0 picks a free port; backlog 1 and loopback only, for the single local request.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			// Try-with-resources closes the client and the server after one answer; the close ends
			// the body for a reader that relies on Connection: close.
			try (ServerSocket s = server; Socket client = s.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
				// Reads and discards request lines up to the blank line that ends the headers.
				while (!request.readLine().isEmpty()) {
				}
				OutputStream out = client.getOutputStream();
				// The status line, then the given header, then the blank line that ends the header
				// block; the body follows as raw bytes.
				out.write(("HTTP/1.1 200 OK\r\nConnection: close\r\n" + header + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.write(body);
			} catch (IOException e) {
				// Thrown on the server thread only, so the test sees the failure as a download
				// that never completes.
				throw new UncheckedIOException(e);
			}
		}).start();
		// The path is ignored by the server; only the port matters.
		return "http://127.0.0.1:" + server.getLocalPort() + "/app.apk";
	}

	@Test
	public void moreAppsDownloadsApkWithNotification() throws Exception {
		HomePageActivity home = home();
		home.findViewById(R.id.home_more).performClick();
		PopularizeActivity more = follow(home, PopularizeActivity.class);
		ListView list = (ListView) more.findViewById(R.id.popularize_list);
		// Two apps are listed; the first is the one saved below as "Photo Frames.apk".
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		// The download starts only after the confirm dialog's OK.
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_ok).performClick();
		Intent service = shadowOf(more.getApplication()).getNextStartedService();
		assertEquals(DownLoadService.class.getName(), service.getComponent().getClassName());
		// Robolectric records startService without running it, so the service is created by hand
		// from the recorded intent.
		Robolectric.buildService(DownLoadService.class, service).create();

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		String done = app.getString(R.string.noti_down_successful);
		// Waits until the single notification's result text reads successful, since the download
		// runs off the main thread.
		waitFor(() -> shadowOf(nm).size() == 1 && done.equals(resultText(app, shadowOf(nm).getAllNotifications().get(0))));
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(done, resultText(app, notification));
		assertEquals(R.drawable.noti_ok, notification.icon);
		File apk = new File(MediaStorage.getImageDir(), "Photo Frames.apk");
		assertTrue(apk.length() > 0);
		// The notification's tap intent installs the saved file: package-archive type with a file
		// URI.
		Intent install = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(apk), install.getData());
	}

	@Test
	public void downloadFailureShowsFailedNotification() throws Exception {
		HomePageActivity home = home();
		home.findViewById(R.id.home_more).performClick();
		PopularizeActivity more = follow(home, PopularizeActivity.class);
		AppItem missing = new AppItem("Missing", "", "popularize/logo_night.png", "https://download.panorama-apps.test/missing.apk");
		// Calls the confirm listener directly, with no list or dialog in between.
		new ConfirmDownloadListener(more, missing).onDialogButton(DialogInterface.BUTTON_POSITIVE);
		Robolectric.buildService(DownLoadService.class).create();

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		String failed = app.getString(R.string.noti_download_fail);
		waitFor(() -> shadowOf(nm).size() == 1 && failed.equals(resultText(app, shadowOf(nm).getAllNotifications().get(0))));
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(failed, resultText(app, notification));
		assertEquals(R.drawable.noti_error, notification.icon);
		// Exactly FLAG_AUTO_CANCEL, with no other flags.
		assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags);

		// The failed answer gave the shared connection back: the next download completes. The
		// emptied queue stopped the service, which the next download starts anew.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null);
		AppItem frames = new AppItem("Photo Frames", "", "popularize/logo_frames.png", "https://download.panorama-apps.test/app1.apk");
		new ConfirmDownloadListener(more, frames).onDialogButton(DialogInterface.BUTTON_POSITIVE);
		// A new service instance, because the previous one stopped.
		Robolectric.buildService(DownLoadService.class).create();
		String done = app.getString(R.string.noti_down_successful);
		waitFor(() -> shadowOf(nm).size() == 1 && done.equals(resultText(app, shadowOf(nm).getAllNotifications().get(0))));
		assertEquals(done, resultText(app, shadowOf(nm).getAllNotifications().get(0)));
	}

	@Test
	public void downloadWithoutLengthCompletesAndCutShortOneFails() throws Exception {
		HomePageActivity home = home();
		home.findViewById(R.id.home_more).performClick();
		PopularizeActivity more = follow(home, PopularizeActivity.class);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		byte[] apk = new byte[20000];
		// A fixed seed gives the same 20000 bytes each run.
		new Random(1).nextBytes(apk);

		// Chunked, with no length: the whole file is saved and offered for installation.
		ByteArrayOutputStream chunked = new ByteArrayOutputStream();
		// A single chunk: its size in hex (20000 is 4e20), then CRLF and the data.
		chunked.write((Integer.toHexString(apk.length) + "\r\n").getBytes(StandardCharsets.US_ASCII));
		chunked.write(apk);
		// CRLF closes the data, and the zero-size chunk ends the body.
		chunked.write("\r\n0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		String url = serveOnce("Transfer-Encoding: chunked", chunked.toByteArray());
		new ConfirmDownloadListener(more, new AppItem("Chunked", "", "popularize/logo_frames.png", url)).onDialogButton(DialogInterface.BUTTON_POSITIVE);
		Robolectric.buildService(DownLoadService.class).create();
		String done = app.getString(R.string.noti_down_successful);
		waitFor(() -> shadowOf(nm).size() == 1 && done.equals(resultText(app, shadowOf(nm).getAllNotifications().get(0))));
		assertEquals(done, resultText(app, shadowOf(nm).getAllNotifications().get(0)));
		// Byte-for-byte equal, so no chunk framing leaked into the file.
		assertArrayEquals(apk, Files.readAllBytes(new File(MediaStorage.getImageDir(), "Chunked.apk").toPath()));

		// The stream ends before the announced length: a failure, with nothing to install.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null);
		// Clears the success notification, so size()==1 below refers to the new download.
		nm.cancelAll();
		// Announces 40000 bytes but sends 20000, then closes the connection.
		url = serveOnce("Content-Length: " + (apk.length * 2), apk);
		new ConfirmDownloadListener(more, new AppItem("Short", "", "popularize/logo_frames.png", url)).onDialogButton(DialogInterface.BUTTON_POSITIVE);
		Robolectric.buildService(DownLoadService.class).create();
		String failed = app.getString(R.string.noti_download_fail);
		waitFor(() -> shadowOf(nm).size() == 1 && failed.equals(resultText(app, shadowOf(nm).getAllNotifications().get(0))));
		assertEquals(failed, resultText(app, shadowOf(nm).getAllNotifications().get(0)));
	}
}
