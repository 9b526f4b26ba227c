/*
 * Turns PopularizeActivity's apps list into list rows and reads that list through the owner on
 * every call, so it always follows the latest parse. Rows are inflated once with their child views
 * cached in an ItemViewHolder tag, and recycled rows reuse that holder. Each call to getView
 * decodes the app's logo from assets again.
 */
package panorama.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import panorama.apps.AppItem;

class PopularizeAdapter extends BaseAdapter {

	final PopularizeActivity owner;

	PopularizeAdapter(PopularizeActivity owner) {
		this.owner = owner;
	}

	@Override
	public int getCount() {
		// Assumes apps is non-null; the activity attaches this adapter only after a parse has
		// produced a list.
		return this.owner.apps.size();
	}

	@Override
	public Object getItem(int position) {
		return this.owner.apps.get(position);
	}

	@Override
	public long getItemId(int id) {
		// The row position serves as the item ID.
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppItem item = (AppItem) this.owner.apps.get(position);

		ItemViewHolder holder = null;
		if (convertView == null) {
			holder = new ItemViewHolder();

			convertView = LayoutInflater.from(this.owner)
					.inflate(R.layout.item_popularize, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.app_logo);
			holder.name = ((TextView) convertView.findViewById(R.id.app_name));
			holder.description = ((TextView) convertView
					.findViewById(R.id.app_description));

			convertView.setTag(holder);

		} else {
			holder = (ItemViewHolder) convertView.getTag();
		}

		holder.name.setText(item.getName());
		holder.description.setText(item.getDescription());
		try {
			// The logo path is opened as an asset path here.
			InputStream inputstream = this.owner.getAssets().open(
					item.getLogoPath());

			Bitmap bitmap = BitmapFactory.decodeStream(inputstream);
			inputstream.close();
			holder.icon.setImageBitmap(bitmap);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return convertView;
	}
}
