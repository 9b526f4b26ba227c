/*
 * Settings screen for one-shot sharing, the chosen share platform, share confirmation and an About
 * link. A SettingShareDialog holds the one-shot state (the current platform selection and the
 * on/off switch) and shows the platform chooser, while the checkboxes reflect it. onCreate must
 * run setupContent, bindViews and refreshState in that order, because views can be looked up only
 * after setContentView. The share-confirm checkbox writes the share_confirm preference directly
 * whenever it changes.
 */
package panorama.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bravador.util.Logger;
import com.bravador.util.PreferenceHelper;
import com.ui.ButtonView;

import panorama.share.platform.ShareNames;
import panorama.share.platform.ShareUtils;

public class SettingActivity extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	private SettingShareDialog settingsController;

	CheckBox oneshotCheck;
	private CheckBox shareConfirmCheck;
	private ButtonView oneshotParent;
	private ButtonView snsParent;
	private ButtonView shareConfirmParent;
	private ButtonView aboutParent;
	TextView snsName;
	private Resources resources;
	String oneshotOnTip;

	private void refreshState() {
		// A selection of -1 means no platform is chosen, so the one-shot checkbox and platform
		// name keep their layout defaults.
		int selection = this.settingsController.getCurrentSelection();
		if (selection != -1) {
			boolean shareSwit = this.settingsController.isShareEnabled();
			// This only checks the box and never clears it.
			if (shareSwit)
				this.oneshotCheck.setChecked(true);
			TextView snsNameView = (TextView) findViewById(R.id.setting_sns_name);
			// The selection is used directly as an index into the display names.
			snsNameView.setText(ShareNames.viewNames[selection]);
		}

		// Defaults to checked when the preference has never been stored.
		this.shareConfirmCheck.setChecked(PreferenceHelper.getBoolean("share_confirm", true));
	}

	private void setupContent() {
		this.resources = getResources();
		this.oneshotOnTip = this.resources.getString(R.string.setting_oneshot_swit_on_tip);
		this.settingsController = new SettingShareDialog(this, this);
		setContentView(R.layout.activity_setting);
	}

	private void bindViews() {
		findViewById(R.id.back_butn).setOnClickListener(this);

		this.oneshotCheck = ((CheckBox) findViewById(R.id.setting_oneshot_check));
		this.oneshotCheck.setOnCheckedChangeListener(this);
		this.oneshotCheck.setOnClickListener(this);

		this.oneshotParent = ((ButtonView) findViewById(R.id.setting_oneshot_parent));
		this.oneshotParent.setOnClickListener(this);

		this.snsParent = ((ButtonView) findViewById(R.id.setting_sns_parent));
		this.snsParent.setOnClickListener(this);

		this.shareConfirmParent = ((ButtonView) findViewById(R.id.setting_share_confirm_parent));
		this.shareConfirmParent.setOnClickListener(this);

		this.shareConfirmCheck = ((CheckBox) findViewById(R.id.setting_share_confirm_check));
		this.shareConfirmCheck.setOnCheckedChangeListener(this);

		this.aboutParent = ((ButtonView) findViewById(R.id.setting_about_parent));
		this.aboutParent.setOnClickListener(this);

		this.snsName = ((TextView) findViewById(R.id.setting_sns_name));
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
			case R.id.setting_oneshot_check:
				Logger.info("SettingActivity", "set one shot switch to " + isChecked);

				// Maps the stored selection to a platform name and back to an index. If no index
				// is found, it unchecks the box again, which calls this listener with false and
				// does nothing. This branch writes no preference.
				if (isChecked) {
					int currentSelection = PreferenceHelper.getInt("oneshot_current_selection", -1);

					String name = ShareUtils.getPlatformName(currentSelection);

					int platformIndex = ShareUtils.getPlatformIndex(name);
					if (platformIndex != -1) {
						this.snsName.setText(ShareNames.viewNames[platformIndex]);
					} else {
						this.oneshotCheck.setChecked(false);
					}
				}
				break;

			case R.id.setting_share_confirm_check:
				Logger.info("SettingActivity", "set share confirm to be " + isChecked);

				if (isChecked)
					PreferenceHelper.putBoolean("share_confirm", true);
				else
					PreferenceHelper.putBoolean("share_confirm", false);
				break;

			default:
				break;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.back_butn:
				finish();
				break;

			case R.id.setting_oneshot_parent:
			case R.id.setting_oneshot_check:
				// Turns sharing off if it is on; otherwise turns it on when a platform is already
				// chosen, or opens the chooser so one can be picked first.
				if (this.settingsController.isShareEnabled()) {
					this.settingsController.setShareSwitch(false);
				} else if (this.settingsController.getCurrentSelection() != -1) {
					this.settingsController.setShareSwitch(true);
				} else {
					this.settingsController.showDialog();
				}

				break;

			case R.id.setting_sns_parent:
				if (this.settingsController.isShareEnabled())
					this.settingsController.showDialog();
				else
					this.settingsController.showDialog();
				break;

			case R.id.setting_share_confirm_parent:
				// Flips the checkbox, and its change listener then stores the preference.
				this.shareConfirmCheck.setChecked(!this.shareConfirmCheck.isChecked() ? true : false);
				break;

			case R.id.setting_about_parent:
				Intent intent = new Intent(this, AboutActivity.class);
				startActivity(intent);
				break;

			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupContent();
		bindViews();
		refreshState();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
