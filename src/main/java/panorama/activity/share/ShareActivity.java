/*
 * Collects an image, a description and a set of checked platforms, then hands them to
 * ShareDialogListener, either directly or after a confirm dialog. The checked set, selectedSns,
 * starts from the per-platform sign-in flags in PreferenceHelper and then changes through the row
 * checkboxes, sign-in results and updateSnsItem. Rows are redrawn through snsAdapter after each
 * change and on resume. Sign-in goes through Platform.share with this activity as the
 * ShareAuthCallback, and onAuthResult stores the flag that preselects the platform next time.
 */
package panorama.activity.share;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.bravador.util.PreferenceHelper;

import java.util.ArrayList;

import panorama.activity.BaseActivity;
import panorama.activity.BrowserActivity;
import panorama.activity.R;
import panorama.dialog.ConfirmDialog;
import panorama.share.platform.Platform;
import panorama.share.platform.ShareNames;
import panorama.share.platform.ShareUtils;

/**
 * The share screen: the image (extra "image_path", an ACTION_SEND stream, or one picked in the
 * browser), a description and the platform list; share queues one task per checked platform.
 */
public class ShareActivity extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, ShareAuthCallback {
	/**
	 * Request code for the image picker; onActivityResult ignores every other code.
	 */
	private static final int REQUEST_IMAGE = 1;

	/** Names of the checked platforms; it starts with the signed-in ones. */
	ArrayList<String> selectedSns = new ArrayList<String>();
	/**
	 * Null until an image is set; share stops with a toast while it is null.
	 */
	String imagePath;
	EditText descEdit;
	LayoutInflater layoutInflater;
	private ImageView imageView;
	private SnsListAdapter snsAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		layoutInflater = getLayoutInflater();
		descEdit = (EditText) findViewById(R.id.share_desc);
		imageView = (ImageView) findViewById(R.id.share_image);
		imageView.setOnClickListener(this);
		findViewById(R.id.share_send).setOnClickListener(this);
		// A platform is preselected when its name maps to true in the preferences; onAuthResult
		// writes that flag.
		for (String name : ShareNames.names) {
			if (PreferenceHelper.getBoolean(name, false)) {
				selectedSns.add(name);
			}
		}
		snsAdapter = new SnsListAdapter(this);
		((ListView) findViewById(R.id.share_sns_list)).setAdapter(snsAdapter);

		Intent intent = getIntent();
		// An ACTION_SEND intent gives the file through its stream; otherwise the image_path extra
		// is used, and when it is absent imagePath stays null.
		if (Intent.ACTION_SEND.equals(intent.getAction())) {
			setImage(ShareUtils.getSharedFilePath(intent, this));
		} else {
			setImage(intent.getStringExtra("image_path"));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the rows on return, for example from the sign-in screen.
		snsAdapter.notifyDataSetChanged();
	}

	private void setImage(String path) {
		imagePath = path;
		if (path == null) {
			return;
		}
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		// Subsamples to about 480 pixels wide: a 1920-pixel image gives 4 and decodes near 480,
		// while anything narrower than 960 gives 1 and decodes at full size.
		opt.inSampleSize = Math.max(1, opt.outWidth / 480);
		opt.inJustDecodeBounds = false;
		imageView.setImageBitmap(BitmapFactory.decodeFile(path, opt));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
			setImage(data.getStringExtra("image_path"));
		}
	}

	/** Redraws the row after a sign-in (checked) or sign-out (unchecked). */
	void updateSnsItem(int position, boolean loggedIn) {
		String name = ShareNames.names[position];
		// Removing before adding keeps each name in the list at most once.
		selectedSns.remove(name);
		if (loggedIn) {
			selectedSns.add(name);
		}
		snsAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_image:
			startActivityForResult(new Intent(this, BrowserActivity.class), REQUEST_IMAGE);
			break;
		case R.id.share_send:
			share();
			break;
		case R.id.snslist_logon:
			// The button's tag holds the row position, which indexes ShareNames.names.
			int position = ((Integer) v.getTag()).intValue();
			String name = ShareNames.names[position];
			Platform platform = Platform.getByName(this, name);
			// If the platform is signed in, a confirm dialog runs ShareLoginListener; if not, the
			// sign-in screen opens.
			if (PreferenceHelper.getBoolean(name, false)) {
				ConfirmDialog dialog = new ConfirmDialog(this, R.style.DialogStyle);
				dialog.setMessage(R.string.share_logout_confirm);
				dialog.setOnConfirmListener(new ShareLoginListener(this, platform, name, position));
				dialog.show();
			} else {
				platform.share(this, this);
			}
			break;
		}
	}

	/** A platform not signed in cannot be checked: checking it starts its sign-in. */
	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		String name = ShareNames.names[((Integer) button.getTag()).intValue()];
		// Removed first, so an uncheck or a repeated check never leaves the name in the list
		// twice.
		selectedSns.remove(name);
		if (isChecked) {
			Platform platform = Platform.getByName(this, name);
			if (platform.isLoggedIn()) {
				selectedSns.add(name);
			} else {
				// The box stays unchecked until sign-in succeeds; onAuthResult then adds the name
				// through updateSnsItem.
				button.setChecked(false);
				platform.share(this, this);
			}
		}
	}

	private void share() {
		if (imagePath == null) {
			showToast(R.string.share_no_image);
			return;
		}
		if (selectedSns.isEmpty()) {
			showToast(R.string.share_no_sns);
			return;
		}
		ShareDialogListener listener = new ShareDialogListener(this);
		// The share_confirm preference, true when unset, decides whether a dialog asks first;
		// otherwise the listener is called as if OK had been pressed.
		if (PreferenceHelper.getBoolean("share_confirm", true)) {
			ConfirmDialog dialog = new ConfirmDialog(this, R.style.DialogStyle);
			dialog.setMessage(R.string.share_confirm_message);
			dialog.setOnConfirmListener(listener);
			dialog.show();
		} else {
			listener.onConfirm(DialogInterface.BUTTON_POSITIVE);
		}
	}

	@Override
	public void onAuthResult(int platformId, boolean success) {
		if (success) {
			Platform platform = Platform.getByType(this, platformId);
			// onCreate reads this flag to preselect the platform next time.
			PreferenceHelper.putBoolean(platform.getName(), true);
			// The follow_us preference, true when unset, decides whether LoadLayoutThread starts
			// for the platform.
			if (PreferenceHelper.getBoolean("follow_us", true)) {
				new LoadLayoutThread(this, platform).start();
			}
			updateSnsItem(ShareUtils.getPlatformIndex(platform.getName()), true);
		} else {
			showToast(R.string.share_error_oauth_failed);
		}
	}
}
