/*
 * Dialog callback that PopularizeActivity creates for one tapped app. It carries that app's item,
 * builds the APK's target path and hands a download task to the shared DownloadManager.
 */
package panorama.activity;

import android.content.DialogInterface;

import com.downloader.DownloadManager;
import com.downloader.DownloadInfo;
import com.bravador.util.MediaStorage;

import panorama.dialog.DialogCallback;
import panorama.apps.AppItem;

/**
 * Starts the APK download for the chosen app when the dialog's positive button is pressed.
 */
class ConfirmDownloadListener
  implements DialogCallback
{
  final PopularizeActivity owner;
  private final AppItem item;

  ConfirmDownloadListener(PopularizeActivity owner, AppItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public void onDialogButton(int which)
  {
    // Any other button leaves the dialog with no download.
    if (which == DialogInterface.BUTTON_POSITIVE) {
      String url = this.item.getUrl();
      String name = this.item.getName();

      // The name is appended directly to the image directory string, so an app named Foo is saved
      // as that directory followed by Foo.apk.
      StringBuilder builder = new StringBuilder();
      String imageDir = MediaStorage.getImageDir();
      builder.append(imageDir);
      builder.append(name).append(".apk");
      String saveTo = builder.toString();
      String iconPath = this.item.getLogoPath();

      DownloadInfo task = new DownloadInfo(url, saveTo, name, iconPath);
      // Uses the application context, so the manager does not hold on to the activity.
      DownloadManager.getInstance(this.owner.getApplicationContext())
        .enqueue(task);
    }
  }
}
