/*
 * Lists apps described in a bundled JSON asset and offers to download the one tapped. Each
 * onResume re-reads popularize/apps.json and parses it for the current locale into apps, which
 * PopularizeAdapter reads through this activity. The adapter is attached only when parsing
 * produced a list. Tapping a row opens a confirm dialog whose ConfirmDownloadListener queues the
 * download.
 */
package panorama.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bravador.util.FileUtils;

import java.io.IOException;
import java.util.ArrayList;

import panorama.dialog.ConfirmDialog;
import panorama.apps.AppItem;
import panorama.apps.AppListParser;

public class PopularizeActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView listView;
	private ListAdapter adapter;

	/**
	 * Null until a parse succeeds; the adapter and onItemClick index into it directly.
	 */
	ArrayList apps = null;

	private void initViews() {
		this.listView = ((ListView) findViewById(R.id.popularize_list));
		this.listView.setOnItemClickListener(this);
		this.adapter = new PopularizeAdapter(this);

		findViewById(R.id.back_butn).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.back_butn:
				finish();
				break;

			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popularize);

		initViews();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int index, long id) {
		// The row position indexes apps directly, because the adapter shows apps in list order.
		AppItem item = (AppItem) this.apps.get(index);

		ConfirmDialog dialog = new ConfirmDialog(this, R.style.DialogStyle);
		dialog.setMessage(R.string.popularize_down_msg);
		dialog.setCallback(new ConfirmDownloadListener(this, item));
		dialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// On a read failure, apps keeps whatever an earlier resume parsed.
			String appsJson = FileUtils.readStreamToString(getAssets().open("popularize/apps.json"));
			this.apps = AppListParser.parseApps(appsJson, getResources().getConfiguration().locale);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (this.apps != null) this.listView.setAdapter(this.adapter);
	}
}
