/*
 * Launches the app's launcher activity under Robolectric after setting the phone state, runs the
 * main looper, draws the window's decor view into a bitmap and writes it as a PNG. The activity is
 * found through the package manager as a home screen would find it, so the manifest decides which
 * one starts.
 */
package panorama.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app the way its host does and saves a screenshot to target/screenshot.png.
 * Not a test: run it by name, `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PhoneState.set(context);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		// Resolves MAIN/LAUNCHER activities in this package. get(0) needs at least one and takes
		// the first if there are several.
		List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(main, 0);
		main.setClassName(context, launchers.get(0).activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launchers.get(0).activityInfo.name);
		// setup() runs create, start, postCreate, resume and visible, so the decor view is laid
		// out and has a size before it is drawn.
		Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
		// Runs main-thread work posted during startup, so the screenshot shows its result.
		ShadowLooper.idleMainLooper();
		View decor = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		File file = new File("target/screenshot.png");
		// The relative path resolves against the working directory. try-with-resources closes the
		// stream even if compress throws.
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
