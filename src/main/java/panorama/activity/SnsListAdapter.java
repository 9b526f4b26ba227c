/*
 * Lists the share platforms for the settings dialog, one row per entry of ShareNames.viewNames,
 * each with a logo, a name and a checked or unchecked marker. The marker is recomputed from the
 * "oneshot_current_selection" preference every time a row is bound. After a new choice is saved,
 * the rows show it once they are redrawn.
 */
package panorama.activity;

import static com.bravador.util.PreferenceHelper.getInt;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import panorama.share.platform.ShareNames;
import panorama.share.platform.ShareUtils;

/**
 * Row i shows the display name ShareNames.viewNames[i] with the logo for ShareNames.names[i].
 */
class SnsListAdapter extends BaseAdapter {
    private String[] displayNames = ShareNames.viewNames;
    private String[] platformNames = ShareNames.names;
    final SettingShareDialog owner;

    public SnsListAdapter(SettingShareDialog settingShareDialog) {
        owner = settingShareDialog;
    }

    @Override
    public int getCount() {
        return displayNames.length;
    }

    @Override
    public Object getItem(int position) {
        return displayNames[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(owner.activity).inflate(R.layout.item_setting_dialog_snslist, null);
        }
        // The row's position is kept as its tag.
        convertView.setTag(position);
        ImageView logo = (ImageView) convertView.findViewById(R.id.setting_dialog_sns_item_logo);
        logo.setImageResource(ShareUtils.getSnsLogoResource(platformNames[position]));
        TextView name = (TextView) convertView.findViewById(R.id.setting_dialog_sns_item_name);
        name.setText(displayNames[position]);
        int selection = getInt("oneshot_current_selection", -1);
        // The stored value is a platform id, turned into a list index by name before comparing.
        // Both branches set the marker, so a recycled row never keeps the previous row's state.
        if (position == ShareUtils.getPlatformIndex(ShareUtils.getPlatformName(selection))) {
            ImageView on = (ImageView) convertView.findViewById(R.id.setting_dialog_sns_item_butn);
            on.setBackgroundResource(R.drawable.sns_setting_checked);
        } else {
            ImageView on = (ImageView) convertView.findViewById(R.id.setting_dialog_sns_item_butn);
            on.setBackgroundResource(R.drawable.sns_setting_uncheck);
        }
        return convertView;
    }

}
