/*
 * Runs the settings screen's share-account picker. A dialog lists the share platforms, and picking
 * one either makes it the current one-shot share target at once, if already authorized, or starts
 * authorization first, which finishes in onAuthResult. Choices live in preferences: each platform
 * name maps to an authorized flag, "oneshot_current_selection" holds the chosen platform id, and
 * "oneshot_share_swit" holds the on/off switch mirrored by the activity's checkbox.
 */
package panorama.activity;

import static com.bravador.util.PreferenceHelper.getBoolean;
import static com.bravador.util.PreferenceHelper.getInt;
import static com.bravador.util.PreferenceHelper.putBoolean;
import static com.bravador.util.PreferenceHelper.putInt;
import static com.bravador.util.PreferenceHelper.remove;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import panorama.activity.share.ShareAuthCallback;
import panorama.share.platform.Platform;
import panorama.share.platform.ShareNames;
import panorama.share.platform.ShareUtils;

class SettingShareDialog implements View.OnClickListener, AdapterView.OnItemClickListener, ShareAuthCallback {
    private Dialog dialog;
    private Context context;
    private ListView listView;
    private SnsListAdapter adapter;
    final SettingActivity activity;

    public SettingShareDialog(SettingActivity settingActivity, Context context) {
        this.activity = settingActivity;
        this.context = context;
    }

    public void showDialog() {
        // The dialog is built once and reused, but its content view, listeners and list adapter
        // are set again on every show.
        if (dialog == null) {
            dialog = new Dialog(context, R.style.DialogStyle);
        }
        dialog.show();
        dialog.setContentView(R.layout.dialog_oneshot_choose);
        Button cancel = (Button) dialog.findViewById(R.id.setting_dialog_sns_cancel);
        cancel.setOnClickListener(this);
        listView = (ListView) dialog.findViewById(R.id.setting_dialog_sns_list);
        listView.setOnItemClickListener(this);
        adapter = new SnsListAdapter(this);
        listView.setAdapter(adapter);
        Display display = activity.getWindow().getWindowManager().getDefaultDisplay();
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Landscape uses 70% of the width and 80% of the height, portrait 95% and 80%; for
        // example, a 1920 by 1080 display gives 1344 by 864.
        if (display.getWidth() > display.getHeight()) {
            lp.width = (int) (display.getWidth() * 0.7);
            lp.height = (int) (display.getHeight() * 0.8);
        } else {
            lp.width = (int) (display.getWidth() * 0.95);
            lp.height = (int) (display.getHeight() * 0.8);
        }
        dialogWindow.setAttributes(lp);
        dialog.show();
    }

    @Override
    public void onAuthResult(int platform, boolean success) {
        if (success) {
            // platform is a platform id here, turned into the account whose name is flagged as
            // authorized and stored.
            Platform account = Platform.getByType(context.getApplicationContext(),platform);
            boolean follow = getBoolean("follow_us", true);
            // Following defaults to on, and the follow call runs on its own thread.
            if (follow)
                new SnsLoginThread(this,account).start();
            putBoolean(account.getName(), true);
            putInt("oneshot_current_selection", platform);
            // The display name is found by looking up the account name's index in ShareNames.
            String name = ShareNames.viewNames[ShareUtils.getPlatformIndex(account.getName())];
            activity.snsName.setText(name);
            setShareSwitch(true);
            activity.showToast(activity.oneshotOnTip.replace("SNS_NAME", name));
        } else {
            activity.showToast(R.string.share_error_oauth_failed);
        }
    }

    public void setShareSwitch(boolean enabled) {
        putBoolean("oneshot_share_swit", enabled);
        activity.oneshotCheck.setChecked(enabled);
    }

    /**
     * Returns the list index of the chosen platform, or -1. A stored id whose platform is no
     * longer authorized is removed from preferences, so a stale choice is dropped on read.
     */
    public int getCurrentSelection(){
        int id = getInt("oneshot_current_selection", -1);
        if(id == -1
                || !getBoolean(ShareUtils.getPlatformName(id), false)){
            remove("oneshot_current_selection");
            id = -1;
        }else{
            // The stored value is a platform id, converted to a list index through the platform
            // name.
            id = ShareUtils.getPlatformIndex(ShareUtils.getPlatformName(id));
        }
        return id;
    }

    public boolean isShareEnabled(){
        return getBoolean("oneshot_share_swit", false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_dialog_sns_cancel:
                dialog.dismiss();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row positions index ShareNames.names and ShareNames.viewNames in parallel, matching
        // SnsListAdapter.
        String name = ShareNames.names[position];
        dialog.dismiss();
        if (!getBoolean(name, false)) {
            // An unauthorized platform starts authorization with this dialog passed as the
            // callback argument, and nothing is stored until a result comes back.
            mAccount = Platform.getByName(context.getApplicationContext(),name);
            mAccount.share(this, activity);
        } else {
            // An authorized platform is stored by its id, not by its list position.
            putInt("oneshot_current_selection", ShareUtils.getPlatformId(name));
            name = ShareNames.viewNames[position];
            activity.showToast(activity.oneshotOnTip.replace("SNS_NAME", name));
            setShareSwitch(true);
            activity.snsName.setText(name);
        }
    }

    private Platform mAccount;
}
