/*
 * Robolectric tests of the list (BrowserActivity), the swipe viewer (GalleryActivity) and the
 * single image view (PlaybackActivity), over panoramas saved as capture saves them: a JPEG in the
 * Panorama folder plus a database row. The screens load thumbnails and bitmaps on worker threads,
 * so await polls a condition while it runs the main looper, and animate steps the clock task by
 * task for the gallery's fling. setUp finishes the activities ActivityStack still holds and drops
 * database holders, because these statics survive between tests in one sandbox. The first group
 * checks one job of each screen; the second checks the rules they share: purging rows of lost
 * files, delete confirmation, handing over the position, sharing, and the database backup when the
 * last activity closes.
 */
package panorama.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravador.util.ApplicationUtils;
import com.bravador.util.MediaStorage;
import com.landeza.cache.GifContent;
import com.ui.ZoomImageView;

import panorama.activity.share.ShareActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	private Context context;
	private String dir;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		PhoneState.set(context);
		// App statics outlive a test in the same sandbox: start with no live activities or holders.
		ActivityStack.finishAll(context);
		// releaseDatabase answers the number of holders left, so looping until 0 drops any that an
		// earlier test left acquired.
		while (ApplicationUtils.releaseDatabase() > 0) {
		}
		// dir is joined with bare file names, so it must end with a separator.
		dir = MediaStorage.getPanoramaDir();
	}

	/** Saves a panorama the way the capture job does: JPEG file and database row. */
	private void save(String name, long time) throws Exception {
		// A 400x100 bitmap, the size the info test expects to read as "400 x 100".
		Bitmap bmp = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(dir + name)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The row stores the name, the time and the bitmap; the time orders the lists, newest
		// first.
		assertTrue(ApplicationUtils.acquireDatabase().insertImage(name, time, bmp));
		ApplicationUtils.releaseDatabase();
	}

	private void saveThree() throws Exception {
		// With times 1000 < 2000 < 3000, c.jpg is newest, so the screens list c, b, a.
		save("a.jpg", 1000);
		save("b.jpg", 2000);
		save("c.jpg", 3000);
	}

	private List<String> rows() {
		ArrayList<GifContent> all = new ArrayList<GifContent>();
		// Reads the database itself, so checks do not depend on a screen; with false, loadAll
		// gives the oldest first, as the expected lists a, b, c show.
		ApplicationUtils.acquireDatabase().loadAll(all, false);
		ApplicationUtils.releaseDatabase();
		List<String> names = new ArrayList<String>();
		for (GifContent c : all) {
			names.add(c.name);
		}
		return names;
	}

	private List<String> mediaDeletes() {
		List<String> paths = new ArrayList<String>();
		for (ShadowContentResolver.DeleteStatement d : shadowOf(context.getContentResolver()).getDeleteStatements()) {
			// Only deletes on the external images URI count; the first selection argument of each
			// is the removed file's path.
			if (d.getUri().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
				paths.add(d.getSelectionArgs()[0]);
			}
		}
		return paths;
	}

	/** Runs the main looper (clock included) until the app's worker threads have done their part. */
	private static void await(BooleanSupplier done) throws Exception {
		// Up to 300 rounds of a 5 ms real sleep plus 50 ms of looper time, so worker threads get
		// about 1.5 s of real time while the UI clock moves up to 15 s.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(5);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
		assertTrue(done.getAsBoolean());
		// One more second of looper time lets anything posted after the condition became true run
		// too.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** The gallery's fling re-posts itself at once, so it needs the clock to move between tasks. */
	private static void animate() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// A 2 ms step before each task makes the next fling frame due; the 1000-task cap (2 s of
		// clock) stops an animation that never goes idle.
		for (int i = 0; i < 1000 && !looper.isIdle(); i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(2));
			looper.runOneTask();
		}
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	private BrowserActivity openBrowser() throws Exception {
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
		// photos.get(0) throws on an empty list, so this is only used after images are saved.
		await(() -> browser.photos.get(0).thumb != null);
		return browser;
	}

	private GalleryActivity openGallery(Intent intent) throws Exception {
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return gallery;
	}

	private PlaybackActivity openPlayback() throws Exception {
		save("p.jpg", 1000);
		// image_path is the extra that names the file PlaybackActivity shows.
		Intent intent = new Intent(context, PlaybackActivity.class).putExtra("image_path", dir + "p.jpg");
		PlaybackActivity playback = Robolectric.buildActivity(PlaybackActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return playback;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * A down and an up 20 ms apart at one point; doubleTap makes two of them 100 ms apart at the
	 * view's centre.
	 */
	private static void tap(View v, long at, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(at, at + 20, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static void doubleTap(View v) {
		long t = SystemClock.uptimeMillis();
		tap(v, t, v.getWidth() / 2f, v.getHeight() / 2f);
		tap(v, t + 100, v.getWidth() / 2f, v.getHeight() / 2f);
	}

	/** An event of one or more fingers, at the given x, y pairs. */
	private static MotionEvent fingers(int action, float... xy) {
		// xy holds x, y pairs, so fingers(ACTION_MOVE, 60, 100, 240, 100) makes two pointers, ids
		// 0 and 1, at (60, 100) and (240, 100).
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		// After the pointer count, properties and coordinates come meta state 0, button state 0, x
		// and y precision 1, then device id, edge flags, source and flags, all 0.
		return MotionEvent.obtain(t, t, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Hands the playback screen a touch, then lays it out. */
	private static void touch(PlaybackActivity playback, int action, float... xy) {
		// The event goes straight to the activity's onTouchEvent, not through the view tree, so
		// the activity's own handler sees every event.
		playback.onTouchEvent(fingers(action, xy));
		ShadowLooper.idleMainLooper();
	}

	private static void confirm(boolean ok) {
		// The dialog must already be showing; ok picks confirm_ok, otherwise confirm_cancel.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(ok ? R.id.confirm_ok : R.id.confirm_cancel).performClick();
		ShadowLooper.idleMainLooper();
	}

	// --- one test a job ---

	@Test
	public void browseListShowsNewestFirstWithThumbnails() throws Exception {
		saveThree();
		BrowserActivity browser = openBrowser();
		ListView list = browser.findViewById(R.id.listview_photo);
		// Three rows with the newest, c.jpg, on top.
		assertEquals(3, list.getCount());
		View first = list.getChildAt(0);
		assertEquals("c.jpg", text(first, R.id.textview_name));
		assertEquals("b.jpg", text(list.getChildAt(1), R.id.textview_name));
		Bitmap shown = ((BitmapDrawable) ((ImageView) first.findViewById(R.id.view_logo)).getDrawable()).getBitmap();
		// assertSame: the row must show the exact bitmap the worker loaded into photos.
		assertSame(browser.photos.get(0).thumb, shown);
	}

	@Test
	public void viewerSwipesZoomsAndCounts() throws Exception {
		saveThree();
		GalleryActivity viewer = openGallery(new Intent());
		// Waits for the current preview and the next image's thumbnail, which the swipe will bring
		// on screen.
		await(() -> viewer.previewBitmap != null && viewer.images.get(1).thumb != null);
		assertEquals("1 / 3", text(viewer.getWindow().getDecorView(), R.id.image_count));

		ZoomImageView image = (ZoomImageView) viewer.gallery.getSelectedView();
		assertEquals(1f, image.getCurrentScale(), 0.02f);
		// Each double tap gets 2 s of looper time to animate: the first goes from 1 to
		// getMaxScale, the second back to 1.
		doubleTap(viewer.gallery);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(image.getMaxScale(), image.getCurrentScale(), 0.02f);
		doubleTap(viewer.gallery);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(1f, image.getCurrentScale(), 0.02f);

		long t = SystemClock.uptimeMillis();
		int w = viewer.gallery.getWidth();
		int y = viewer.gallery.getHeight() / 2;
		// A drag right to left, from 80% of the width to 20%, must fling to position 1, counted "2
		// / 3".
		viewer.gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.8f, y, 0));
		viewer.gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, w * 0.6f, y, 0));
		viewer.gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, w * 0.2f, y, 0));
		animate();
		assertEquals(1, viewer.gallery.getSelectedItemPosition());
		assertEquals("2 / 3", text(viewer.getWindow().getDecorView(), R.id.image_count));
	}

	@Test
	public void pinchScalesFromWhereTheSecondFingerWentDown() throws Exception {
		saveThree();
		GalleryActivity viewer = openGallery(new Intent());
		await(() -> viewer.previewBitmap != null);
		ZoomImageView image = (ZoomImageView) viewer.gallery.getSelectedView();
		View g = viewer.gallery;
		float x = g.getWidth() / 2f, y = g.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Pointer index 1 goes in the action's index bits, so the down and up belong to the second
		// finger.
		int second = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - 50, y, 0));
		g.dispatchTouchEvent(fingers(second, x - 50, y, x + 50, y));
		g.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, x - 50, y, x + 50, y));
		// The fingers move from 100 px apart to 120, so the scale becomes 120 / 100 = 1.2.
		g.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, x - 60, y, x + 60, y));
		ShadowLooper.idleMainLooper();
		assertEquals(1.2f, image.getCurrentScale(), 0.05f);
		// the second finger lifts and goes down again farther out: no jump
		g.dispatchTouchEvent(fingers(secondUp, x - 60, y, x + 60, y));
		// The second finger comes back 300 px from the first; if the first 100 px spacing were
		// still the base, the scale would jump to 300 / 100 = 3.
		g.dispatchTouchEvent(fingers(second, x - 60, y, x + 240, y));
		g.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, x - 60, y, x + 240, y));
		ShadowLooper.idleMainLooper();
		assertEquals(1.2f, image.getCurrentScale(), 0.05f);
	}

	@Test
	public void infoShowsTheImagesData() throws Exception {
		saveThree();
		// Position 2, newest first, is a.jpg.
		GalleryActivity viewer = openGallery(new Intent().putExtra("image_position", 2));
		viewer.findViewById(R.id.button_info).performClick();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		View root = info.getWindow().getDecorView();
		assertTrue(text(root, R.id.info_name).contains("a.jpg"));
		assertTrue(text(root, R.id.info_size).contains("400 x 100"));
		assertTrue(text(root, R.id.info_path).contains(dir + "a.jpg"));
		assertFalse(text(root, R.id.info_date).isEmpty());
	}

	@Test
	public void noImagesShowTheTipAroundTheCameraButton() throws Exception {
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
		// With no images the list finishes itself and opens the viewer instead.
		assertTrue(browser.isFinishing());
		Intent next = shadowOf(browser).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), next.getComponent().getClassName());

		GalleryActivity viewer = openGallery(next);
		assertEquals(View.VISIBLE, viewer.noneLayout.getVisibility());
		assertEquals(View.GONE, viewer.imagesLayout.getVisibility());
		String tip = context.getString(R.string.no_files_tip);
		// The tip has a %s where the camera button sits: the text before it fills none_tip_1, and
		// mark + 2 skips the two characters of %s to give none_tip_2.
		int mark = tip.indexOf("%s");
		assertEquals(tip.substring(0, mark), text(viewer.noneLayout, R.id.none_tip_1));
		assertEquals(tip.substring(mark + 2), text(viewer.noneLayout, R.id.none_tip_2));
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.button_camera).getVisibility());
	}

	@Test
	public void playbackOpensImagePathAndDoubleTapZooms() throws Exception {
		PlaybackActivity playback = openPlayback();
		// The bitmap read from image_path keeps the saved width of 400.
		assertEquals(400, playback.bitmap.getWidth());
		View image = playback.findViewById(R.id.view_image);
		// At rest the image fills the width of the root layout.
		assertEquals(playback.rootLayout.getWidth(), image.getWidth());

		doubleTap(playback.rootLayout);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// A double tap sets scaleBaseX to maxScale, and the image grows past twice the root's
		// width.
		assertEquals(playback.maxScale, playback.scaleBaseX, 0.05f);
		assertTrue(image.getWidth() > playback.rootLayout.getWidth() * 2);
	}

	@Test
	public void playbackSettlesAfterADragAndAPinchHandsOverToOneFinger() throws Exception {
		PlaybackActivity playback = openPlayback();
		View image = playback.findViewById(R.id.view_image);
		// Released off centre, the photo glides back and then stops.
		touch(playback, MotionEvent.ACTION_DOWN, 100, 100);
		touch(playback, MotionEvent.ACTION_MOVE, 150, 100);
		touch(playback, MotionEvent.ACTION_UP, 150, 100);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertFalse(playback.isSettling);
		assertEquals(0, image.getLeft(), 2);

		// One finger of a pinch lifts and the other drags on from where it is.
		touch(playback, MotionEvent.ACTION_DOWN, 100, 100);
		// The second move adds a pointer at 200, and spreading to 60 and 240 is a pinch.
		touch(playback, MotionEvent.ACTION_MOVE, 100, 100, 200, 100);
		touch(playback, MotionEvent.ACTION_MOVE, 60, 100, 240, 100);
		int left = image.getLeft();
		// Now only one finger is reported, at 61: the image must move 1 px, the step from 60, and
		// not jump to where that finger is.
		touch(playback, MotionEvent.ACTION_MOVE, 61, 100);
		assertEquals(left + 1, image.getLeft());
	}

	@Test
	public void databaseIsBackedUpWhenTheLastActivityCloses() throws Exception {
		saveThree();
		// The backup sits in a hidden folder inside the Panorama folder.
		File backup = new File(dir + ".db_backup/Private.db");
		// Running the list to destroy leaves ActivityStack empty, and the backup is then written
		// on a worker thread.
		Robolectric.buildActivity(BrowserActivity.class).setup().pause().stop().destroy();
		assertEquals(0, ActivityStack.size());
		await(() -> backup.length() > 0);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(backup.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// The backup holds the three saved rows in table_image.
		assertEquals(3, android.database.DatabaseUtils.queryNumEntries(db, "table_image"));
		db.close();
	}

	// --- the rules they rest on ---

	@Test
	public void rowsWhoseFileIsGoneArePurgedOnlyWhileStorageIsReadable() throws Exception {
		saveThree();
		new File(dir + "b.jpg").delete();
		ShadowStatFs.reset(); // no free bytes reported, as with the card out
		ActivityController<BrowserActivity> list = Robolectric.buildActivity(BrowserActivity.class).setup();
		// The list already leaves out b.jpg, whose file is gone, but its row is kept: storage that
		// reports no free bytes counts as unreadable, so nothing is purged.
		assertEquals(2, list.get().photos.size());
		list.pause().stop().destroy();
		assertEquals(List.of("a.jpg", "b.jpg", "c.jpg"), rows());

		// 50000 free blocks make the storage readable again; the viewer shows two images, and
		// pausing it purges the b.jpg row.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		ActivityController<GalleryActivity> viewer = Robolectric.buildActivity(GalleryActivity.class).setup();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(2, viewer.get().images.size());
		viewer.pause();
		// Idling after the pause lets the purge finish before the rows are read.
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("a.jpg", "c.jpg"), rows());
	}

	@Test
	public void browserDeleteAsksThenRemovesFileRowAndMediaEntry() throws Exception {
		saveThree();
		BrowserActivity browser = openBrowser();
		ListView list = browser.findViewById(R.id.listview_photo);
		// Row 1 is b.jpg (newest first: c, b, a).
		list.getChildAt(1).findViewById(R.id.layout_delete).performClick();
		confirm(false);
		// Cancel leaves the file, the row and the media store untouched.
		assertTrue(new File(dir + "b.jpg").exists());
		assertEquals(3, rows().size());
		assertTrue(mediaDeletes().isEmpty());

		// cancel cleared the guard, so the button asks again
		list.getChildAt(1).findViewById(R.id.layout_delete).performClick();
		// OK removes the file, the database row and the media store entry, and the list drops to
		// two rows.
		confirm(true);
		assertFalse(new File(dir + "b.jpg").exists());
		assertEquals(List.of("a.jpg", "c.jpg"), rows());
		assertEquals(List.of(dir + "b.jpg"), mediaDeletes());
		assertEquals(2, list.getCount());
	}

	@Test
	public void viewerDeleteAsksThenRemovesAndShowsEmptyAfterTheLast() throws Exception {
		save("a.jpg", 1000);
		save("b.jpg", 2000);
		// Position 1, newest first, is a.jpg.
		GalleryActivity viewer = openGallery(new Intent().putExtra("image_position", 1));
		viewer.findViewById(R.id.layout_delete).performClick();
		confirm(false);
		assertTrue(new File(dir + "a.jpg").exists());
		assertEquals(2, viewer.images.size());

		viewer.findViewById(R.id.layout_delete).performClick();
		confirm(true);
		assertFalse(new File(dir + "a.jpg").exists());
		assertEquals(List.of("b.jpg"), rows());
		assertEquals(List.of(dir + "a.jpg"), mediaDeletes());
		// With one image left the counter reads "1 / 1"; deleting that last one shows the empty
		// layout.
		assertEquals("1 / 1", text(viewer.getWindow().getDecorView(), R.id.image_count));

		viewer.findViewById(R.id.layout_delete).performClick();
		confirm(true);
		assertTrue(rows().isEmpty());
		assertEquals(View.VISIBLE, viewer.noneLayout.getVisibility());
	}

	@Test
	public void listAndViewerHandOverThePosition() throws Exception {
		saveThree();
		BrowserActivity browser = openBrowser();
		ListView list = browser.findViewById(R.id.listview_photo);
		// Clicking row 1 passes 1 as image_position, and the viewer selects it: b.jpg, "2 / 3".
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent next = shadowOf(browser).getNextStartedActivity();
		assertEquals(1, next.getIntExtra("image_position", -1));

		GalleryActivity viewer = openGallery(next);
		assertEquals(1, viewer.gallery.getSelectedItemPosition());
		assertEquals("b.jpg", viewer.images.get(viewer.gallery.getSelectedItemPosition()).name);
		assertEquals("2 / 3", text(viewer.getWindow().getDecorView(), R.id.image_count));

		// switch_butn opens the list and finishes the viewer.
		viewer.findViewById(R.id.switch_butn).performClick();
		assertEquals(BrowserActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void listHandsTheImagePathToSharing() throws Exception {
		saveThree();
		BrowserActivity browser = openBrowser();
		ListView list = browser.findViewById(R.id.listview_photo);
		// The share button of row 1 passes the full path of b.jpg as image_path.
		list.getChildAt(1).findViewById(R.id.layout_share).performClick();
		Intent share = shadowOf(browser).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(dir + "b.jpg", share.getStringExtra("image_path"));

		// started for a result by ShareActivity, a row picks the image and the row buttons are gone
		ActivityController<BrowserActivity> picker = Robolectric.buildActivity(BrowserActivity.class);
		shadowOf(picker.get()).setCallingActivity(new ComponentName(context, ShareActivity.class));
		BrowserActivity pick = picker.setup().get();
		await(() -> pick.photos.get(0).thumb != null);
		ListView rows = pick.findViewById(R.id.listview_photo);
		assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.layout_share).getVisibility());
		// Row 2 is a.jpg, the oldest, and its full path comes back as image_path in the result.
		rows.performItemClick(rows.getChildAt(2), 2, 2);
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		assertEquals(dir + "a.jpg", shadowOf(pick).getResultIntent().getStringExtra("image_path"));
		assertTrue(pick.isFinishing());
	}
}
