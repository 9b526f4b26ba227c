/*
 * Caches one list row's icon, name and description views so PopularizeAdapter can reuse them
 * through the row's tag.
 */
package panorama.activity;

import android.widget.ImageView;
import android.widget.TextView;

class ItemViewHolder
{
  ImageView icon;
  TextView description;
  TextView name;
}
