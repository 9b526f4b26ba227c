/*
 * Backs the photo browser list: each row shows a photo's name, its time and a thumbnail from the
 * activity's photos list, with share and delete buttons unless the activity was opened for
 * sharing. The adapter reads photos, paused, fromShare, deleteShowing and backgroundBitmap
 * straight from the BrowserActivity, so the activity owns the data and the adapter only renders it
 * and turns taps into actions. A row tap opens the gallery, or shares at once in share mode. The
 * share button hands the image file onward, and the delete button opens a confirm dialog whose
 * DeleteConfirmListener does the removal.
 */
package panorama.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.landeza.cache.GifContent;
import com.bravador.util.FileUtils;
import com.bravador.util.MediaStorage;

import java.util.Calendar;

import panorama.activity.share.ShareActivity;
import panorama.dialog.ConfirmDialog;

class BrowserAdapter extends BaseAdapter implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener {
    final BrowserActivity activity;
    private LayoutInflater inflater = null;
    private Calendar calendar = null;
    /**
     * Each button has a normal and a pressed drawable, and onTouch swaps between the two as a
     * finger goes down and up.
     */
    private Drawable shareIcon, deleteIcon, shareTouchIcon, deleteTouchIcon;

    public BrowserAdapter(BrowserActivity browserActivity, Context context) {
        this.activity = browserActivity;
        inflater = (LayoutInflater) browserActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One Calendar instance is reset and reused for every row's time text rather than created
        // per row.
        calendar = Calendar.getInstance();
        shareIcon = browserActivity.getResources().getDrawable(R.drawable.browser_share);
        shareTouchIcon = browserActivity.getResources().getDrawable(R.drawable.browser_share_touch);
        deleteIcon = browserActivity.getResources().getDrawable(R.drawable.browser_delete);
        deleteTouchIcon = browserActivity.getResources().getDrawable(R.drawable.browser_delete_touch);
    }

    final void openGallery(int index){
        // Only the upper bound is checked, so an index past the end of photos starts nothing.
        if(index < activity.photos.size() ){
            Intent intent = new Intent(activity,GalleryActivity.class);
            intent.putExtra("image_position", index);
            activity.startActivity(intent);
        }
    }

    private void shareImage(int index){
        GifContent content = activity.photos.get(index);
        // The path is the panorama directory joined directly with the stored name, and nothing
        // happens if that file is gone.
        String path = MediaStorage.getPanoramaDir()+content.name;
        if(FileUtils.fileExists(path) ){
            Intent data = new Intent();
            data.putExtra("image_path", path);
            // In share mode the path goes back to the caller as RESULT_OK data and the browser
            // closes. Otherwise any ShareActivity still open is finished first, and a new one is
            // started with the same path extra.
            if(activity.fromShare) {
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            } else {
                ActivityStack.finishActivities(ShareActivity.class);
                data.setClass(activity, ShareActivity.class);
                activity.startActivity(data);
            }
        }
    }

    /**
     * activity.deleteShowing is set while the confirm dialog is up and cleared by
     * DeleteConfirmListener, so a second tap cannot open another dialog.
     */
    private void confirmDelete(int index){
        if(!activity.deleteShowing){
            activity.deleteShowing = true;
            ConfirmDialog confirmDialog = new ConfirmDialog(activity,R.style.DialogStyle);
            confirmDialog.setMessage(activity.getResources().getString(R.string.delete_picture));
            confirmDialog.setPositiveButton(R.string.common_ok);
            confirmDialog.setNegativeButton(R.string.cancel);
            confirmDialog.setCallback(new DeleteConfirmListener(this, index));
            confirmDialog.show();
        }
    }

    @Override
    public int getCount() {
         return activity.photos.size();
    }

    @Override
    public Object getItem(int position) {
        return activity.photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Recycled rows are rebound, and a new row is inflated only when none is handed in.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.item_browser, null);
        }
        // While the activity is paused the row is returned without binding, so a recycled row
        // keeps its old content and a fresh one stays as inflated.
        if(!activity.paused) {
            FrameLayout share = (FrameLayout) convertView.findViewById(R.id.layout_share);
            FrameLayout delete = (FrameLayout) convertView.findViewById(R.id.layout_delete);
            TextView name = (TextView)convertView.findViewById(R.id.textview_name);
            TextView time = (TextView)convertView.findViewById(R.id.textview_time);
            ImageView logo = (ImageView)convertView.findViewById(R.id.view_logo);
            if(activity.fromShare){
                share.setVisibility(View.GONE);
                delete.setVisibility(View.GONE);
            }else{
                share.setForeground(shareIcon);
                // The row position is stored as the button's tag, so onClick and the confirm
                // dialog know which photo was tapped without a listener object per row.
                share.setTag(position);
                share.setOnClickListener(this);
                share.setOnTouchListener(this);
                delete.setForeground(deleteIcon);
                delete.setTag(position);
                delete.setOnClickListener(this);
                delete.setOnTouchListener(this);
            }
            GifContent content = activity.photos.get(position);
            name.setText(content.name);
            // content.time is taken as epoch milliseconds and shown in the device locale's
            // date-time format.
            calendar.setTimeInMillis(content.time);
            time.setText(calendar.getTime().toLocaleString());
            // A photo without a loaded thumbnail shows the activity's shared background bitmap
            // instead.
            if (content.thumb != null){
                logo.setImageBitmap(content.thumb);
            }else{
                logo.setImageBitmap(activity.backgroundBitmap);
            }
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Share and delete read the photo index from the tag that getView set on the button.
        switch(v.getId()){
        case R.id.layout_share:
            shareImage((Integer)v.getTag());
            break;
        case R.id.layout_delete:
            confirmDelete((Integer)v.getTag());
            break;
        case R.layout.item_browser:
        case R.id.textview_name:
        case R.id.textview_time:
        case R.id.view_logo:
            openGallery((Integer)v.getTag());
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In share mode a row tap shares straight away, since the share and delete buttons are
        // hidden then.
        if(activity.fromShare) {
            shareImage(position);
        } else {
            openGallery(position);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
                // Both buttons follow the same pattern: pressed drawable on ACTION_DOWN, normal
                // drawable on up, cancel or outside, so an aborted press does not leave the
                // pressed look.
                switch(v.getId()){
        case R.id.layout_share:
            FrameLayout share = (FrameLayout)v;
            switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                share.setForeground(shareTouchIcon);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                share.setForeground(shareIcon);
                break;
            }
            break;
        case R.id.layout_delete:
            FrameLayout delete = (FrameLayout)v;
            switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                delete.setForeground(deleteTouchIcon);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                delete.setForeground(deleteIcon);
                break;
            }
            break;
        }
        // Returning false leaves the event unconsumed, so the button still receives its click and
        // onClick runs.
        return false;
    }
}
