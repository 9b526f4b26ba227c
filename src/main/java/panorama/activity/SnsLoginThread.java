/*
 * Calls follow on a share platform account on a background thread; it is started after a
 * successful authorization when following is enabled.
 */
package panorama.activity;

import panorama.share.platform.Platform;

class SnsLoginThread extends Thread {
    final SettingShareDialog owner;

    private final Platform account;

    SnsLoginThread(SettingShareDialog settingShareDialog, Platform account) {
        owner = settingShareDialog;
        this.account = account;
    }

    @Override
    public void run() {
        account.follow();
    }
}
