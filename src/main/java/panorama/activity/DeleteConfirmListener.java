/*
 * Completes a browser delete once the user confirms it. The photo at the captured position is
 * removed from the list, the database, the disk and the media store. The list then redraws and
 * reloads thumbnails for the visible rows.
 */
package panorama.activity;

import android.content.DialogInterface;

import com.landeza.cache.GifContent;
import com.landeza.cache.MediaStoreUtils;
import com.bravador.util.FileUtils;
import com.bravador.util.MediaStorage;

import panorama.dialog.DialogCallback;

class DeleteConfirmListener implements DialogCallback {
    final BrowserAdapter adapter;

    DeleteConfirmListener(BrowserAdapter browserAdapter, int position) {
        adapter = browserAdapter;
        // The index is fixed when the dialog opens, so it must still match photos when the button
        // is pressed.
        this.position = position;
    }

    private final int position;
    @Override
    
    public void onDialogButton(int which) {
        switch(which){
        case DialogInterface.BUTTON_POSITIVE:
            GifContent content = adapter.activity.photos.remove(position);
            adapter.activity.database.deleteByName(content.name);
            String path = MediaStorage.getPanoramaDir() + content.name;
            FileUtils.deleteRecursively(path);
            MediaStoreUtils.deleteImageFromMediaStore(adapter.activity, path);
            if(!adapter.activity.finishIfEmpty()){
                adapter.activity.adapter.notifyDataSetChanged();
                int start = adapter.activity.photoList.getFirstVisiblePosition();
                int end = adapter.activity.photoList.getLastVisiblePosition();
                // The second argument is the number of visible rows; for example, first 2 and last
                // 6 load 5.
                adapter.activity.loadPhotos(start, end-start+1);
            }
            break;
        }
        // Runs for every button, so cancelling also lets a new confirm dialog open.
        adapter.activity.deleteShowing = false;
    }
}
