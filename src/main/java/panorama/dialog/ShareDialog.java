/*
 * Queues one share of an image to a single named platform, with an editable description prefilled
 * from the given text. When the name maps to no platform index, OK forwards the image to
 * ShareActivity instead. The title shows the platform's display name and logo only for a known
 * name.
 */
package panorama.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import panorama.activity.R;
import panorama.activity.share.ShareActivity;
import panorama.share.platform.ShareNames;
import panorama.share.platform.ShareUtils;

/**
 * One-shot share: a description box and OK that queues the image for one platform. With no
 * platform (none chosen yet) OK opens the share screen instead.
 */
public class ShareDialog extends Dialog implements View.OnClickListener {
	private final Activity activity;
	private final String path;
	private final String text;
	private final String platformName;
	private EditText descEdit;

	public ShareDialog(Activity activity, int theme, String path, String text, String platformName) {
		super(activity, theme);
		this.activity = activity;
		this.path = path;
		this.text = text;
		this.platformName = platformName;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_share);
		int index = ShareUtils.getPlatformIndex(platformName);
		// An unknown name leaves the layout's own title in place.
		if (index > -1) {
			TextView title = (TextView) findViewById(R.id.share_dialog_title);
			title.setText(ShareNames.viewNames[index]);
			title.setCompoundDrawablesWithIntrinsicBounds(ShareUtils.getSnsLogoResource(platformName), 0, 0, 0);
		}
		descEdit = (EditText) findViewById(R.id.share_dialog_desc);
		descEdit.setText(text);
		findViewById(R.id.share_dialog_ok).setOnClickListener(this);
		findViewById(R.id.share_dialog_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The dialog is dismissed for either button; only OK goes on.
		dismiss();
		if (v.getId() != R.id.share_dialog_ok) {
			return;
		}
		if (ShareUtils.getPlatformIndex(platformName) < 0) {
			Intent intent = new Intent(activity, ShareActivity.class);
			// image_path is the extra ShareActivity reads for its image.
			intent.putExtra("image_path", path);
			activity.startActivity(intent);
		} else {
			// A one-element list, because enqueueShareTasks takes a list; it is given the
			// application context, which outlives the activity.
			ArrayList<String> platforms = new ArrayList<String>();
			platforms.add(platformName);
			// Same argument order as ShareDialogListener: the platforms, then the image.
			ShareUtils.enqueueShareTasks(platforms, path, descEdit.getText().toString(),
					activity.getApplicationContext());
		}
	}
}
