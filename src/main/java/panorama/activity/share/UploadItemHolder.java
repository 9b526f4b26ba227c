/*
 * Holds the child views of one upload list row; UploadListAdapter stores it as the row view's tag
 * so recycled rows skip the lookups.
 */
package panorama.activity.share;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

class UploadItemHolder {
	Button retryButton;
	Button deleteButton;

	ImageView thumb;
	ImageView indicator;

	ProgressBar progressBar;

	TextView nameText;
	TextView siteText;
	TextView sizeText;
}
