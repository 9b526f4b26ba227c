/*
 * Fills four text views from one GifContent (file name, timestamp, width and height with file
 * size, and full path), then shows the dialog; OK only dismisses it.
 */
package panorama.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.bravador.util.FileUtils;
import com.bravador.util.MediaStorage;
import com.landeza.cache.GifContent;

import java.text.DateFormat;
import java.util.Date;

import panorama.activity.R;

/**
 * Shows a saved image's name, date, size and path; OK closes it.
 */
public class ImageInfoDialog extends Dialog implements View.OnClickListener {

	public ImageInfoDialog(Context context, int theme) {
		super(context, theme);
		// The layout is set in the constructor, so showInfo can find and fill its views before the
		// first show.
		setContentView(R.layout.dialog_image_info);
		findViewById(R.id.info_ok).setOnClickListener(this);
	}

	public void showInfo(GifContent image) {
		Resources res = getContext().getResources();
		String path = MediaStorage.getPanoramaDir() + image.name;
		// The file length is shown in whole kilobytes, rounded down.
		long kb = FileUtils.getFileLength(path) / 1024;
		// image.time is read as milliseconds and formatted in the default locale's date-time
		// style.
		String date = DateFormat.getDateTimeInstance().format(new Date(image.time));
		((TextView) findViewById(R.id.info_name)).setText(res.getString(R.string.image_info_name, image.name));
		((TextView) findViewById(R.id.info_date)).setText(res.getString(R.string.image_info_date, date));
		((TextView) findViewById(R.id.info_size)).setText(res.getString(R.string.image_info_size,
				image.width, image.height, kb));
		((TextView) findViewById(R.id.info_path)).setText(res.getString(R.string.image_info_path, path));
		// Shown only after filling; for example, a 150000-byte file reads as 146 KB.
		show();
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}
}
