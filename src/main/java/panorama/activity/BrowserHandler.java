/*
 * Runs browser work on the main thread by message number. 1200 refreshes the list and marks the
 * activity ready, and 1201 saves and closes. 1202 redraws the list unless the activity finished
 * for being empty, and 1203 loads thumbnails for the rows now on screen.
 */
package panorama.activity;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.bravador.util.ApplicationUtils;

class BrowserHandler extends Handler {
    final BrowserActivity activity;

    BrowserHandler(BrowserActivity browserActivity) {
        activity = browserActivity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch(msg.what){
        case 1200:
            activity.refreshList();
            activity.ready = true;
            break;
        case 1201:
            activity.saveAndClose();
            break;
        case 1202:
            if(!activity.finishIfEmpty()){
                activity.adapter.notifyDataSetChanged();
            }
            break;
        case 1203:
            if(activity.photoList.getVisibility() == View.VISIBLE && activity.photoList.getCount() > 0){
                int first = activity.photoList.getFirstVisiblePosition();
                int last  = activity.photoList.getLastVisiblePosition();
                // A negative last position means no rows are laid out yet, so the count is
                // estimated from the screen height. Otherwise it is the visible span; for example,
                // first 3 and last 8 give 6 rows.
                if(last < 0){
                    last  = ApplicationUtils.getScreenHeight()/ApplicationUtils.toPixels(60);
                }else{
                    last = last - first + 1;
                }
                activity.loadPhotos(first,last);
            }
            break;
        }
    }
}
