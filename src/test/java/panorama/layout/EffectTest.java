/*
 * Checks the capture screen's effect controls: the effect panel's grid, the random button and its
 * long press, and EffectUtil's ordering and random pick. setUp stores a launch count of 1 and
 * effect 0, which the first assertion reads as None; each screen test starts capture through
 * CaptureTest.startCapture. One test sweeps a capture and checks that the saved JPEG came out
 * grey.
 */
package panorama.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.bravador.util.PreferenceHelper;
import com.effect.EffectUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import panorama.activity.CaptureActivity;
import panorama.activity.CaptureTest;
import panorama.activity.OnScreenLayoutManager;
import panorama.activity.PhoneState;
import panorama.activity.R;

@RunWith(RobolectricTestRunner.class)
public class EffectTest {
	Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		PhoneState.set(context);
		PreferenceHelper.putInt("capture_launch_count", 1);
		PreferenceHelper.putInt("effect_id", 0);
	}

	private String effectText(CaptureActivity activity) {
		return ((TextView) activity.findViewById(R.id.text_effect)).getText().toString();
	}

	@Test
	public void panelAndRandomButtonChooseTheEffectOfTheSavedPanorama() throws Exception {
		CaptureActivity activity = CaptureTest.startCapture(new Intent());
		assertEquals("None", effectText(activity));
		activity.findViewById(R.id.button_effect).performClick();
		ShadowLooper.idleMainLooper();
		// The panel is reached as the overlay the layout manager is showing, not by view id.
		EffectChooseLayout panel = (EffectChooseLayout) OnScreenLayoutManager.getInstance().getCurrentOverlay();
		assertTrue(panel.isShowing());
		GridView grid = (GridView) activity.findViewById(R.id.effect_gallery);
		// one row of labelled thumbnails side by side
		assertEquals(EffectUtil.getEffectCount(), grid.getChildCount());
		int right = 0;
		for (int i = 0; i < grid.getChildCount(); i++) {
			TextView item = (TextView) grid.getChildAt(i);
			assertEquals(context.getString(EffectUtil.getLabelResId(i)), item.getText().toString());
			// Each item starts at or past the previous item's right edge, so the items run left to
			// right without overlapping.
			assertTrue(item.getLeft() >= right);
			right = item.getRight();
			Bitmap shot = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
			item.draw(new Canvas(shot));
			// Full alpha at this point shows the thumbnail was drawn into the item.
			assertEquals(255, Color.alpha(shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 3)));
			// the frame (effect_normal.png, or effect_touch.png on the selection) covers the edge
			assertEquals(255, Color.alpha(shot.getPixel(1, shot.getHeight() / 2)));
		}

		// tap "Grey"
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		// Moves the main looper clock on by 100 ms so delayed callbacks from the tap run before
		// the label and the panel are checked.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals("Grey", effectText(activity));
		assertEquals(1, PreferenceHelper.getInt("effect_id", -1));
		assertFalse(panel.isShowing());

		// the frames are coloured (see CaptureTest.fillFrame); the saved file is grey
		CaptureTest.sweep(activity);
		byte[] jpeg = Files.readAllBytes(new File(CaptureTest.savedPath(activity)).toPath());
		Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// Every 7th pixel of the middle row must have red, green and blue within 5 of each other,
		// which leaves room for JPEG error; (120, 122, 118) passes, while (40, 120, 200) fails.
		for (int x = 0; x < saved.getWidth(); x += 7) {
			int c = saved.getPixel(x, saved.getHeight() / 2);
			assertTrue(Math.abs(Color.red(c) - Color.blue(c)) < 6 && Math.abs(Color.red(c) - Color.green(c)) < 6);
		}
	}

	@Test
	public void randomButtonChangesLabelAndStoredEffect() throws Exception {
		CaptureActivity activity = CaptureTest.startCapture(new Intent());
		// Effect 2 gives the random pick a known current effect that it must differ from.
		activity.setEffect(2);
		activity.findViewById(R.id.button_random).performClick();
		int random = PreferenceHelper.getInt("effect_id", -1);
		assertNotEquals(2, random);
		assertEquals(context.getString(EffectUtil.getEffectName(random)), effectText(activity));
	}

	@Test
	public void positionOfMirrorsTheAdapterOrderAtTheTop() throws Exception {
		CaptureActivity activity = CaptureTest.startCapture(new Intent());
		// Built directly, so the adapter's views can be queried without showing the panel.
		EffectChooseLayout panel = new EffectChooseLayout(activity, (ViewGroup) activity.findViewById(R.id.layout_select_effect), null);
		GridView grid = new GridView(activity);
		int last = EffectUtil.getEffectCount() - 1;
		for (boolean top : new boolean[] {false, true}) {
			// isTop reverses the adapter order. With top set, index i sits at last minus i, so
			// with 10 effects index 0 sits at position 9.
			panel.isTop = top;
			for (int i = 0; i <= last; i++) {
				int id = EffectUtil.getEffect(i).getId();
				int position = EffectUtil.positionOf(id, top);
				assertEquals(top ? last - i : i, position);
				// The view at that position carries the effect id as its tag, so positionOf and
				// the adapter agree in both orders.
				assertEquals(Integer.valueOf(id), panel.adapter.getView(position, null, grid).getTag());
			}
		}
	}

	@Test
	public void randomEffectIsNeverTheCurrentOne() {
		for (int i = 0; i < EffectUtil.getEffectCount(); i++) {
			int id = EffectUtil.getEffect(i).getId();
			// Fifty draws per effect make a repeat of the current id likely to show if the picker
			// allowed it. Each pick must also be a real id that is found at its own position.
			for (int n = 0; n < 50; n++) {
				int random = EffectUtil.getRandomEffectId(id);
				assertNotEquals(id, random);
				assertEquals(random, EffectUtil.getEffect(EffectUtil.positionOf(random, false)).getId());
			}
		}
	}

	@Test
	public void longPressTogglesBetweenNoneAndTheLastEffect() throws Exception {
		CaptureActivity activity = CaptureTest.startCapture(new Intent());
		View random = activity.findViewById(R.id.button_random);
		activity.setEffect(3);
		// A long press from effect 3 goes to 0, and a second one restores 3, so the last effect is
		// remembered across the toggle.
		random.performLongClick();
		assertEquals("None", effectText(activity));
		assertEquals(0, PreferenceHelper.getInt("effect_id", -1));
		random.performLongClick();
		assertEquals("Negative", effectText(activity));
		assertEquals(3, PreferenceHelper.getInt("effect_id", -1));
	}
}
