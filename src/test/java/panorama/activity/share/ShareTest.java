/*
 * Drives sign-in, sign-out, the share screen and one-shot sharing under Robolectric, making real
 * HTTPS calls to the stub servers and reading back the files they store. setUp clears the queue
 * and preference singletons, resets the service flag and writes a blue JPEG to share. The helpers
 * play the outside parts: browse and redirect act as the browser for AuthActivity's WebView,
 * restart drops the cached platforms, runQueue runs ShareTaskService until its tasks end, and
 * assertUploaded checks the server's files. Every wait goes through await, which polls and idles
 * the main looper.
 */
package panorama.activity.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.bravador.util.MediaStorage;
import com.bravador.util.PreferenceHelper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import panorama.activity.BrowserActivity;
import panorama.activity.PhoneState;
import panorama.activity.R;
import panorama.activity.SettingActivity;
import panorama.share.platform.Platform;
import panorama.share.platform.ShareNames;
import panorama.share.platform.ShareUtils;
import panorama.upload.ShareTaskManager;

/**
 * Sign-in, the share screen and one-shot share, against the stand-in servers
 * (stubs/server/start.sh; the uploads it stores are read from target/stub-uploads).
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * The Robolectric application, fresh for each test.
	 */
	private Context app;
	/**
	 * Absolute path of the JPEG written in setUp; assertUploaded compares uploaded bytes against
	 * this file.
	 */
	private String image;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		PhoneState.set(app);
		// The queue and the preferences are process-wide singletons holding an earlier test's context.
		for (Class<?> singleton : new Class<?>[] { ShareTaskManager.class, PreferenceHelper.class }) {
			// getDeclaredField throws NoSuchFieldException if either class has no field named
			// instance, which fails every test at setUp.
			Field instance = singleton.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		// Must come after the reset, so that the preferences are bound to this application.
		PreferenceHelper.init((android.app.Application) app);
		// A static flag outlives a test, so a value left by an earlier test would otherwise carry
		// into this one.
		ShareTaskService.running = false;
		// Off by default here. signingInFollowsTheAppsAccount turns it on and checks that a
		// sign-in then posts a friendships/create call.
		PreferenceHelper.putBoolean("follow_us", false);
		Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(40, 120, 200));
		// Written into the app's panorama folder, so the path looks like a captured panorama. A
		// flat 300 x 200 image keeps it small.
		File file = new File(MediaStorage.getPanoramaDir(), "pano.jpg");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		image = file.getAbsolutePath();
	}

	@Test
	public void everyPlatformSignsInKeepsItAcrossARestartAndSignsOut() throws Exception {
		ShareActivity activity = shareScreen(image);
		// The loops pair row i with names[i], so the list must show the ten platforms in
		// ShareNames order. This count pins the loop bound.
		assertEquals(10, ShareNames.names.length);
		for (int i = 0; i < ShareNames.names.length; i++) {
			button(activity, i).performClick();
			browse(activity, true);
			assertRow(activity, i, true);
		}
		// Clears the cached Platform objects, so the next screen works only from what was stored.
		restart();
		activity = shareScreen(image);
		for (int i = 0; i < ShareNames.names.length; i++) {
			assertRow(activity, i, true);
			button(activity, i).performClick();
			// Signing out first asks for confirmation. OK runs the sign-out and idles the looper
			// so the row updates.
			confirm(true);
			assertRow(activity, i, false);
			assertFalse(Platform.getByName(app, ShareNames.names[i]).isLoggedIn());
		}
		// A second restart shows the sign-out was stored, not only changed in memory.
		restart();
		for (String name : ShareNames.names) {
			assertFalse(Platform.getByName(app, name).isLoggedIn());
		}
	}

	@Test
	public void shareQueuesATaskPerCheckedPlatformAndEachUploadReachesTheStandIn() throws Exception {
		ShareActivity activity = shareScreen(image);
		for (int i = 0; i < ShareNames.names.length; i++) {
			button(activity, i).performClick();
			browse(activity, true);
		}
		// Each successful sign-in also checks its row, so all ten platforms end up selected.
		assertEquals(10, activity.selectedSns.size());
		// The stub names stored records with a millisecond time before a dash. since filters out
		// records from earlier runs, and putting it in the text makes the text unique.
		long since = System.currentTimeMillis();
		activity.descEdit.setText("all ten " + since);
		activity.findViewById(R.id.share_send).performClick();
		confirm(true);
		// One task is queued per checked platform; runQueue first asserts there are exactly ten.
		runQueue(10);
		for (String name : ShareNames.names) {
			assertUploaded(name, since, "all ten " + since);
		}
	}

	@Test
	public void oneShotSharePicksItsPlatformInSettingsSigningInFirst() throws Exception {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.setting_oneshot_parent).performClick();
		// The one-shot row opens a dialog listing the platforms, indexed the same way as
		// getPlatformIndex.
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.setting_dialog_sns_list);
		int tencent = ShareUtils.getPlatformIndex("tencent");
		// performItemClick needs a view, so one is built from the adapter. tencent is not signed
		// in, so the tap starts its sign-in, which browse completes.
		list.performItemClick(list.getAdapter().getView(tencent, null, list), tencent, tencent);
		browse(settings, true);
		// After the sign-in the choice is stored as 1001, and both the one-shot preference and its
		// checkbox are on.
		assertEquals(1001, PreferenceHelper.getInt("oneshot_current_selection", -1));
		assertTrue(PreferenceHelper.getBoolean("oneshot_share_swit", false));
		assertTrue(((CheckBox) settings.findViewById(R.id.setting_oneshot_check)).isChecked());

		long since = System.currentTimeMillis();
		// With one-shot on, OK in the share dialog sends straight to the chosen platform, so
		// runQueue expects exactly one task.
		ShareUtils.showShareDialog(image, settings);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.share_dialog_desc)).setText("one shot " + since);
		dialog.findViewById(R.id.share_dialog_ok).performClick();
		runQueue(1);
		assertUploaded("tencent", since, "one shot " + since);
	}

	@Test
	public void signingInFollowsTheAppsAccount() throws Exception {
		PreferenceHelper.putBoolean("follow_us", true);
		ShareActivity activity = shareScreen(image);
		long since = System.currentTimeMillis();
		button(activity, Arrays.asList(ShareNames.names).indexOf("sina")).performClick();
		browse(activity, true);
		File dir = new File(System.getProperty("stub.uploads", "target/stub-uploads"), "sina");
		// Polls the stub's sina folder for a .txt record made after since whose body starts with
		// the friendships/create POST. await retries until the record appears or 30 seconds pass.
		await(() -> {
			File[] stored = dir.listFiles((d, name) -> name.endsWith(".txt"));
			// listFiles returns null while the folder does not exist, which counts as no record
			// yet.
			for (File txt : stored == null ? new File[0] : stored) {
				try {
					if (Long.parseLong(txt.getName().substring(0, txt.getName().indexOf('-'))) >= since
							&& new String(Files.readAllBytes(txt.toPath()), "UTF-8").startsWith("POST api.weibo.com/2/friendships/create.json")) {
						return true;
					}
				} catch (IOException e) {
					// BooleanSupplier cannot throw checked exceptions, so a read failure is
					// wrapped in an error that fails the test.
					throw new AssertionError(e);
				}
			}
			return false;
		});
	}

	@Test
	public void aRefusedSignInLeavesTheRowSignedOut() throws Exception {
		ShareActivity activity = shareScreen(image);
		int sina = ShareUtils.getPlatformIndex("sina");
		// Checking a platform not signed in starts its sign-in instead.
		CheckBox check = (CheckBox) row(activity, sina).findViewById(R.id.snslist_checkBox);
		// The box is unchecked again, and the sign-in activity started by the tap is the one
		// redirect picks up next.
		check.setChecked(true);
		assertFalse(check.isChecked());
		// The user refuses: the redirect carries an error and no token.
		redirect(activity, Platform.getByName(app, "sina").getProvider().getRedirectUri()
				+ "#error=access_denied&error_code=21330");
		assertRow(activity, sina, false);
		assertEquals(app.getString(R.string.share_error_oauth_failed), ShadowToast.getTextOfLatestToast());

		// OAuth 1: a verifier the stand-in never gave is refused at the access-token step.
		int twitter = ShareUtils.getPlatformIndex("twitter");
		button(activity, twitter).performClick();
		// A dishonest browse replaces the oauth_verifier the stub gave with "forged", so twitter
		// stays signed out.
		browse(activity, false);
		assertRow(activity, twitter, false);
		assertFalse(Platform.getByName(app, "twitter").isLoggedIn());
	}

	@Test
	public void aRowShowsTheStoredSessionWithoutTheNetwork() throws Exception {
		// Tokens whose time has passed: Sina cannot refresh, Netease can (on its next call).
		Bundle expired = new Bundle();
		// An expires_in of -60 puts the stored expiry a minute in the past when handleResult saves
		// it.
		expired.putString("access_token", "expired");
		expired.putString("expires_in", "-60");
		for (String name : new String[] { "sina", "netease" }) {
			Platform.getByName(app, name).getProvider().handleResult(expired);
			// The per-platform flag marks a row as signed in. The test checks that the screen
			// clears the flag wherever no usable session backs it.
			PreferenceHelper.putBoolean(name, true);
		}
		// A flag left from a session that is gone.
		PreferenceHelper.putBoolean("kaixin", true);
		// After a restart the platforms are built from the stored expired tokens, not from the
		// objects just filled in.
		restart();
		ShareActivity activity = shareScreen(image);
		assertRow(activity, ShareUtils.getPlatformIndex("sina"), false);
		assertRow(activity, ShareUtils.getPlatformIndex("kaixin"), false);
		assertFalse(PreferenceHelper.getBoolean("sina", false));
		assertFalse(PreferenceHelper.getBoolean("kaixin", false));
		// netease stays signed in with its expired token, because it can refresh on its next call.
		assertRow(activity, ShareUtils.getPlatformIndex("netease"), true);
	}

	@Test
	public void shareAsksFirstOnlyWhenConfirmIsOnAndNeedsAnImageAndAPlatform() throws Exception {
		// Opened without image_path, so the first send reports that there is no image.
		ShareActivity activity = shareScreen(null);
		View send = activity.findViewById(R.id.share_send);
		send.performClick();
		assertEquals(app.getString(R.string.share_no_image), ShadowToast.getTextOfLatestToast());
		// The picture is picked in the browser, which answers its path.
		activity.findViewById(R.id.share_image).performClick();
		// Tapping the image starts BrowserActivity for a result; receiveResult answers with
		// image_path as the browser would.
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BrowserActivity.class.getName(), pick.getComponent().getClassName());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("image_path", image));
		assertEquals(image, activity.imagePath);
		send.performClick();
		assertEquals(app.getString(R.string.share_no_sns), ShadowToast.getTextOfLatestToast());

		// selectedSns is filled in directly to skip the sign-in; only the checks and the
		// confirmation are under test.
		activity.selectedSns.add("sina");
		send.performClick();
		// Cancel in the confirm dialog queues nothing.
		confirm(false);
		assertEquals(0, ShareTaskManager.getInstance(app).countTasks());
		// With share_confirm off, send queues at once and opens no dialog: the latest dialog is
		// still the cancelled one, compared by identity.
		PreferenceHelper.putBoolean("share_confirm", false);
		Dialog before = ShadowDialog.getLatestDialog();
		send.performClick();
		assertTrue(before == ShadowDialog.getLatestDialog());
		assertEquals(1, ShareTaskManager.getInstance(app).countTasks());
	}

	@Test
	public void anotherAppsImageOpensTheShareScreenAndAOneShotWithNoPlatformOpensItToo() throws Exception {
		// An ACTION_SEND intent with a file URI in EXTRA_STREAM, as another app sends it, must set
		// imagePath to that file's path.
		Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(image)));
		ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
		assertEquals(image, activity.imagePath);

		// No one-shot platform is set in this test, so OK in the share dialog opens ShareActivity
		// with image_path instead of queueing a task.
		ShareUtils.showShareDialog(image, activity);
		ShadowDialog.getLatestDialog().findViewById(R.id.share_dialog_ok).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(image, next.getStringExtra("image_path"));
		assertEquals(0, ShareTaskManager.getInstance(app).countTasks());
	}

	/**
	 * Builds ShareActivity and takes it through setup; a null path leaves out image_path.
	 */
	private ShareActivity shareScreen(String path) {
		Intent intent = new Intent(app, ShareActivity.class);
		if (path != null) intent.putExtra("image_path", path);
		return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
	}

	/**
	 * Builds a fresh row from the adapter instead of reading the ListView's children, so the row
	 * reflects the adapter's state at call time even before the list lays out again.
	 */
	private static View row(ShareActivity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.share_sns_list);
		return list.getAdapter().getView(position, null, list);
	}

	private static Button button(ShareActivity activity, int position) {
		// Because row builds a new view, a click reaches the listener that getView attached to
		// that view.
		return (Button) row(activity, position).findViewById(R.id.snslist_logon);
	}

	/**
	 * Signed in means the button reads logout and the box is checked; signed out means the
	 * reverse.
	 */
	private void assertRow(ShareActivity activity, int position, boolean signedIn) {
		View row = row(activity, position);
		assertEquals(app.getString(signedIn ? R.string.share_logout : R.string.share_login),
				((Button) row.findViewById(R.id.snslist_logon)).getText().toString());
		assertEquals(signedIn, ((CheckBox) row.findViewById(R.id.snslist_checkBox)).isChecked());
	}

	/** The process ends: the platforms are made again from what was stored. */
	private static void restart() throws Exception {
		// Platform caches its instances in a static HashMap named platforms. Clearing it leaves
		// none of the objects from before.
		Field platforms = Platform.class.getDeclaredField("platforms");
		platforms.setAccessible(true);
		((HashMap<?, ?>) platforms.get(null)).clear();
	}

	/**
	 * Plays the browser's part: fetches the page the sign-in screen was given, over HTTPS, from the
	 * stand-in and hands back the redirect it answers (with a verifier of its own when not honest).
	 */
	private void browse(Activity from, boolean honest) throws Exception {
		WebView web = signInScreen(from);
		// The WebView fetches nothing under Robolectric; its last loaded URL is the sign-in page
		// the auth screen chose.
		String page = shadowOf(web).getLastLoadedUrl();
		assertTrue(page, page.startsWith("https://"));
		HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
		// The server answers the sign-in page with a redirect. Following is turned off so the
		// Location header can be read and handed to the client.
		connection.setInstanceFollowRedirects(false);
		String location = connection.getHeaderField("Location");
		connection.disconnect();
		// Only OAuth 1 redirects carry oauth_verifier. For OAuth 2 the pattern finds nothing and
		// the location stays as it is.
		if (!honest) location = location.replaceAll("oauth_verifier=[^&]*", "oauth_verifier=forged");
		finish(web, location);
	}

	private void redirect(Activity from, String location) throws Exception {
		finish(signInScreen(from), location);
	}

	private WebView signInScreen(Activity from) throws Exception {
		// The next activity started by from must be AuthActivity; it is built with that same
		// intent.
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(AuthActivity.class.getName(), started.getComponent().getClassName());
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, started).setup().get();
		// The auth screen's WebView is the first child of android.R.id.content.
		final WebView web = (WebView) ((ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);
		// Waits until the screen has loaded a URL; await idles the main looper between checks.
		await(() -> shadowOf(web).getLastLoadedUrl() != null);
		return web;
	}

	private void finish(WebView web, String location) throws Exception {
		final AuthActivity auth = (AuthActivity) web.getContext();
		// Calls the client as a real WebView would for the redirect. true means the app handled
		// the URL itself; the test then waits for AuthActivity to finish.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location));
		await(() -> auth.isFinishing());
	}

	private static void confirm(boolean ok) {
		// Clicks OK or cancel on the most recent dialog, then idles so work posted by the click
		// runs.
		ShadowDialog.getLatestDialog().findViewById(ok ? R.id.confirm_ok : R.id.confirm_cancel).performClick();
		idle();
	}

	/** Runs the queue's service until the tasks have ended, each of them uploaded. */
	private void runQueue(int count) throws Exception {
		final ShareTaskManager manager = ShareTaskManager.getInstance(app);
		// Requires exactly count tasks. The wait ends once no task is at state 0 or 2, and the
		// loop below then requires state 1 for each. For example, one of ten tasks ending at -1
		// ends the wait but fails, naming that task's platform.
		assertEquals(count, manager.countTasks());
		ServiceController<ShareTaskService> service = Robolectric.buildService(ShareTaskService.class).create();
		await(() -> {
			for (int i = 0; i < count; i++) {
				if (manager.getTask(i).getState() == 0 || manager.getTask(i).getState() == 2) return false;
			}
			return true;
		});
		for (int i = 0; i < count; i++) {
			assertEquals(manager.getTask(i).getSnsName(), 1, manager.getTask(i).getState());
		}
		// The manager is paused and the service destroyed before the worker is joined for up to
		// five seconds, so no thread from this test keeps running into the next.
		manager.pause();
		service.destroy();
		ShareTaskService.shareThread.join(5000);
	}

	/** The stand-in kept this image and the text, sent after since. */
	private void assertUploaded(String platform, long since, String text) throws Exception {
		// The stub keeps one folder per platform under stub.uploads, which defaults to
		// target/stub-uploads.
		File dir = new File(System.getProperty("stub.uploads", "target/stub-uploads"), platform);
		File[] stored = dir.listFiles();
		for (File txt : stored == null ? new File[0] : stored) {
			String name = txt.getName();
			// Only .txt files hold request fields. Other files get empty fields and never match.
			String fields = name.endsWith(".txt") ? new String(Files.readAllBytes(txt.toPath()), "UTF-8") : "";
			if (fields.contains(text) && Long.parseLong(name.substring(0, name.indexOf('-'))) >= since) {
				// Netease posts the text apart, with the address of the image it sent first.
				Matcher address = Pattern.compile("stand-in-uploads/" + platform + "/(\\S+)").matcher(fields);
				// With no address in the text, the image is the .txt name with -pano.jpg in place
				// of .txt; for example 1700-a.txt pairs with 1700-a-pano.jpg.
				File sent = new File(dir, address.find() ? address.group(1) : name.replace(".txt", "-pano.jpg"));
				// The bytes must equal the file on disk, so a re-encoded upload fails here.
				assertArrayEquals(Files.readAllBytes(new File(image).toPath()), Files.readAllBytes(sent.toPath()));
				return;
			}
		}
		// Reached when no record made after since contains the text.
		throw new AssertionError("no upload to " + platform + " with " + text);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms for up to 30 seconds, idling the main looper each turn so callbacks
		// posted from other threads run. The timeout fails through assertTrue.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			idle();
		}
	}
}
