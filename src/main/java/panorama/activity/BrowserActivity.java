/*
 * Lists saved panorama photos from the image database in a ListView, with a button to start a new
 * capture and one to switch to the gallery view. Each resume runs refreshList, which reloads every
 * record and keeps those whose file exists in the panorama directory. Records without a file are
 * queued in pendingPhotos, and if no photo is left the gallery opens and the activity finishes.
 * Thumbnail work goes through BrowserHandler messages (1201 on pause, 1203 after a refresh) and
 * ImageLoadThread ranges. On destroy, saveAndClose cancels loading, recycles the thumbnails,
 * deletes the queued records when storage is readable and closes the database.
 */
package panorama.activity;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import com.landeza.cache.GifContent;
import com.landeza.cache.ImageDatabaseHelper;
import com.bravador.util.ApplicationUtils;
import com.bravador.util.BitmapUtils;
import com.bravador.util.BrightnessController;
import com.bravador.util.FileUtils;
import com.bravador.util.MediaStorage;
import com.bravador.util.MenuPopup;
import panorama.activity.share.ShareActivity;

public class BrowserActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

	/**
	 * getCallingActivity is non-null only when this screen was started for a result, so the flag
	 * is true only when ShareActivity started it that way.
	 */
	boolean fromShare;
    boolean paused;  
	/**
	 * Cleared while onResume refreshes the list, so the switch button is ignored during a reload.
	 */
	boolean ready;
	
	boolean deleteShowing = false;
	
	/**
	 * Counts database cancels made through cancelThumbnailLoading.
	 */
	Handler handler;
	/**
	 * Counts database cancels made through cancelThumbnailLoading.
	 */
	int reloadCount = 0;
	  
	ImageDatabaseHelper database;
	
    ArrayList<GifContent> photos;
    /**
     * Records whose image file is missing; they pile up across resumes until saveAndClose deletes
     * them from the database.
     */
    private ArrayList<GifContent> pendingPhotos;
    
    BrowserAdapter adapter;
    ListView photoList;
    private MenuPopup menuHelper;
    
    Bitmap backgroundBitmap;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        
        BrightnessController.setBrightness(this, 0.9f);

        ComponentName caller = getCallingActivity();
        if (caller != null) {           
            fromShare = caller.getClassName().equals(ShareActivity.class.getName());
        }        
       
        View btnBack = findViewById(R.id.back_butn);
        View btnNew = findViewById(R.id.button_new);
        View newLayout = findViewById(R.id.layout_new);
       
        btnBack.setOnClickListener(this);
        btnNew.setOnClickListener(this);
        newLayout.setOnClickListener(this);        
        
        // The touch listeners only swap the pressed and normal images; onTouch returns false, so
        // the click listener still receives the tap.
        btnNew.setOnTouchListener(this);
        newLayout.setOnTouchListener(this);
        
        View btnSwitch = findViewById(R.id.switch_butn);
        btnSwitch.setOnClickListener(this);
        
        pendingPhotos = new ArrayList();
		photos = new ArrayList();
        
        adapter = new BrowserAdapter(this, this);
        
        photoList = (ListView) findViewById(R.id.listview_photo);
        photoList.setAdapter(adapter);
        photoList.setOnItemClickListener(adapter);
        photoList.setOnScrollListener(new BrowserScrollListener(this));
        
        Bitmap srcBmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
        // The decoded icon is needed only to make the thumbnail, so it is recycled right away.
        backgroundBitmap = BitmapUtils.toThumbnail(srcBmp);
        BitmapUtils.recycleBitmap(srcBmp);

        handler = new BrowserHandler(this);
        // Paired with releaseDatabase in onDestroy.
        database = ApplicationUtils.acquireDatabase();
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menuHelper = new MenuPopup(this);
		menuHelper.populateMenu(menu);		
		return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onDestroy() {
		// Queued 1201 messages are dropped before saveAndClose closes the database.
		handler.removeMessages(1201);
        saveAndClose();
        ApplicationUtils.releaseDatabase();
        super.onDestroy();
    }
    
    @Override	
	public boolean onMenuOpened(int featureId, Menu menu) {
		return menuHelper.toggle(featureId, menu, 
				findViewById(R.id.layout_root));
	}
	
    @Override
    public void onPause() {
        paused = true;
        // Tells the handler the screen is pausing, with paused already set for any code that reads
        // it.
        handler.sendEmptyMessage(1201);
        if (menuHelper != null) {
        	menuHelper.dismiss();
        }
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        ready = false;
        // The result is not used; the call only shows the storage error toast when storage is
        // missing.
        isStorageMounted();
        refreshList();
        ready = true;
        paused = false;
    }
    
	@Override
	public boolean onTouch(View v, MotionEvent e) {
		int id, action;
		
		action = e.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			id = v.getId();
			switch (id) {
			case R.id.layout_new:
			case R.id.button_new:
				((ImageView) findViewById(R.id.button_new))
						.setImageResource(R.drawable.new_touch);
				findViewById(R.id.layout_new).setBackgroundResource(
						R.drawable.menu_pressed);
				break;
			default:
				break;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_UP:
			id = v.getId();
			switch (id) {
			case R.id.layout_new:
			case R.id.button_new:
				((ImageView) findViewById(R.id.button_new))
						.setImageResource(R.drawable.new_normal);
				findViewById(R.id.layout_new).setBackgroundResource(
						R.drawable.translate_bg);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		return false;
	}
    
    final void refreshList() {
        photos.clear();
        ArrayList loadedList = new ArrayList();
        database.loadAll(loadedList, true);
        String baseDir = MediaStorage.getPanoramaDir();
        for (GifContent p : (ArrayList<GifContent>) loadedList) {
            // The file path is the panorama directory string with the record name appended.
            if (!FileUtils.fileExists(baseDir + p.name)) {
                pendingPhotos.add(p);
            } else {
            	photos.add(p);
            }
        }
        loadedList.clear();
        
        // Only a non-empty list updates the adapter and asks the handler (1203) to load
        // thumbnails; an empty list has already finished the activity.
        if (!finishIfEmpty()) {
        	adapter.notifyDataSetChanged();
    		handler.sendEmptyMessage(1203);        	
        }
    }
    
    final void loadPhotos(int start, int limit) {
    	// The range end is start plus limit, so start 20 with limit 10 asks for 20 to 30.
    	new ImageLoadThread(this, start, start + limit).start();
    }
    
    final boolean finishIfEmpty() {
    	boolean empty = false;
    	if (photos != null && photos.isEmpty()) {
    		// With no photos there is no visible position to pass, so -1 is sent to the gallery.
    		adapter.openGallery(-1);        	
        	finish();
        	empty = true;
        }
    	return empty;
    }
    
    final void saveAndClose() {
    	cancelThumbnailLoading();
    	for (GifContent p : photos) {
    		p.recycleThumb();
    	}
    	photos.clear();
    	
    	// Queued records are deleted only when ActivityStack reports positive free space;
    	// otherwise they are left in the database.
    	if (!pendingPhotos.isEmpty() && ActivityStack.getFreeStorageBytes() > 0) { 
    		database.deleteAll(pendingPhotos);
    		pendingPhotos.clear();
    	}
    	
        database.close();
    	adapter.notifyDataSetChanged();
    }
    
    private void openCapture() {
    	ActivityStack.restartActivity(this, CaptureActivity.class);
    }
    
    final void cancelThumbnailLoading() {
        database.cancel();
        reloadCount++;
    }
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_butn:
			finish();
			break;
		case R.id.button_new:
		case R.id.layout_new:
			openCapture();
			break;
		case R.id.switch_butn:
			// The gallery opens at the first visible row, so the user keeps their place.
			if (ready) {
				adapter.openGallery(photoList.getFirstVisiblePosition());
				finish();
			}
			break;
		default:
			break;
		}
	}
}
