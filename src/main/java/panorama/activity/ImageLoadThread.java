/*
 * Loads thumbnails for a range of browser photos off the main thread and frees the thumbnails
 * outside that range. Each thread takes a generation number from the activity's reloadCount when
 * it is built. Once a newer thread is created the numbers no longer match, so this one posts no
 * redraw and stops freeing.
 */
package panorama.activity;

class ImageLoadThread extends Thread {
    private int generation = 0;
    private int startIndex;
    private int endIndex;
    final BrowserActivity activity;

    public ImageLoadThread(BrowserActivity browserActivity, int start, int end){
        activity = browserActivity;
        startIndex = start;
        endIndex   = end;
        activity.reloadCount++;
        generation = activity.reloadCount;
    }

    @Override
    public void run() {
        // An end past the list is clamped; for example, end 8 with 5 photos becomes 5.
        endIndex = endIndex > activity.photos.size() ? activity.photos.size() : endIndex;
        if(activity.database.loadThumbnails(activity.photos, startIndex, endIndex) > 0){
            // Message 1202 is posted after 10 ms, only when some thumbnail was loaded and no newer
            // thread has been created.
            if(activity.reloadCount == generation)
                activity.handler.sendEmptyMessageDelayed(1202, 10);
        }
        // Stale requests stop releasing thumbnails once a newer load has started
        for(int i=0; i<startIndex && activity.reloadCount == generation; i++){
            activity.photos.get(i).recycleThumb();
        }
        for(int i=endIndex; i<activity.photos.size() && activity.reloadCount == generation; i++){
            activity.photos.get(i).recycleThumb();
        }
    }
}
