/*
 * Builds the sharing target list with one row per entry of ShareNames.viewNames, each holding a
 * checkbox and a login button whose events go back to the activity. Every row view, checkbox and
 * button carries the row position as its tag so the activity's listeners can find the platform.
 * Binding also repairs stale state: a selected platform that is no longer logged in is unchecked
 * and dropped from the selection, and a stored login flag whose platform is logged out is removed.
 */
package panorama.activity.share;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;

import com.bravador.util.PreferenceHelper;

import panorama.activity.R;
import panorama.share.platform.Platform;
import panorama.share.platform.ShareNames;
import panorama.share.platform.ShareUtils;

/**
 * 分享目标选择列表的Adapter
 */
class SnsListAdapter extends BaseAdapter {
	final ShareActivity activity;

	/**
	 * snsNames gives the shown label and snsKeys the platform lookup key.
	 */
	private String[] snsNames = ShareNames.viewNames;
	/**
	 * Indexed by the same position as snsNames, so it needs at least as many entries as snsNames,
	 * whose length gives the row count.
	 */
	private String[] snsKeys = ShareNames.names;

	SnsListAdapter(ShareActivity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return snsNames.length;
	}

	@Override
	public Object getItem(int position) {
		return snsNames[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		if (convertView == null)
			convertView = activity.layoutInflater.inflate(R.layout.item_share_snslist, null);

		// Tags are rewritten on every bind because a recycled view still carries the position of
		// the row it showed before.
		convertView.setTag(Integer.valueOf(position));
		CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.snslist_checkBox);
		checkBox.setText(snsNames[position]);
		checkBox.setCompoundDrawablesWithIntrinsicBounds(ShareUtils.getSnsLogoResource(snsKeys[position]), 0, 0, 0);
		checkBox.setTag(Integer.valueOf(position));
		// The listener is attached before setChecked is called, so the activity's callback also
		// fires for the checked-state changes made below.
		checkBox.setOnCheckedChangeListener(activity);
		// Only a platform that is both selected and logged in stays checked, e.g. a selected key
		// whose session has ended is unchecked and removed from selectedSns.
		if (activity.selectedSns.contains(snsKeys[position])) {
			Platform platform = Platform.getByName(activity, snsKeys[position]);
			if (platform.isLoggedIn()) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
				activity.selectedSns.remove(snsKeys[position]);
			}
		} else
			checkBox.setChecked(false);

		Button button = (Button) convertView.findViewById(R.id.snslist_logon);
		button.setTag(Integer.valueOf(position));
		button.setOnClickListener(activity);

		// The stored boolean under the platform key selects the logout button only while the
		// platform also reports being logged in; otherwise the flag is dropped and the login
		// button is shown.
		if (PreferenceHelper.getBoolean(snsKeys[position], false)) {
			Platform platform = Platform.getByName(activity, snsKeys[position]);
			if (!platform.isLoggedIn()) {
				button.setText(R.string.share_login);
				button.setBackgroundResource(R.drawable.butn_bg_sns_logon);
				PreferenceHelper.remove(snsKeys[position]);
			} else {
				button.setText(R.string.share_logout);
				button.setBackgroundResource(R.drawable.butn_bg_sns_logout);
			}
		} else {
			button.setText(R.string.share_login);
			button.setBackgroundResource(R.drawable.butn_bg_sns_logon);
		}
		return convertView;
	}
}
