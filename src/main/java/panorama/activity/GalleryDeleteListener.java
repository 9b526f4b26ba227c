/*
 * Completes a gallery delete once the user confirms it. The selected image is removed from the
 * gallery lists, the store, the disk and the media store, and the preview bitmap is released. The
 * screen then either switches to the empty layout, or posts message 1903 and refreshes the
 * position counter.
 */
package panorama.activity;

import android.content.DialogInterface;
import android.view.View;

import com.landeza.cache.GifContent;
import com.landeza.cache.MediaStoreUtils;
import com.bravador.util.BitmapUtils;
import com.bravador.util.FileUtils;
import com.bravador.util.MediaStorage;

import panorama.dialog.DialogCallback;

class GalleryDeleteListener implements DialogCallback {
    final GalleryActivity activity;

    GalleryDeleteListener(GalleryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDialogButton(int which) {
        switch(which){
        case DialogInterface.BUTTON_POSITIVE:
            activity.incrementPauseCount();
            int position =  activity.gallery.getSelectedItemPosition();
            // imageViews can be shorter than images, so it is only trimmed when it holds the
            // selected position.
            if(position<activity.imageViews.size()){
                activity.imageViews.remove(position);
            }
            GifContent content = activity.images.remove(position);
            activity.imageStore.deleteByName(content.name);
            String path = MediaStorage.getPanoramaDir()+content.name;
            FileUtils.deleteRecursively(path);
            MediaStoreUtils.deleteImageFromMediaStore(activity, path);
            activity.adapter.notifyDataSetChanged();

            // The preview belonged to the deleted image, so it is recycled and cleared.
            BitmapUtils.recycleBitmap(activity.previewBitmap);
            activity.previewBitmap = null;
            if(activity.images.size() == 0){
                activity.imagesLayout.setVisibility(View.GONE);
                activity.noneLayout.setVisibility(View.VISIBLE);
            }else{
                activity.handler.sendEmptyMessage(1903);
                // The counter uses the gallery's selection as read again after the removal.
                activity.updateCountText(activity.gallery.getSelectedItemPosition(), activity.images.size());
            }
            break;
        }
        // Cleared for any button, so a later delete can open a new dialog.
        activity.deleteShowing = false;
    }

}
