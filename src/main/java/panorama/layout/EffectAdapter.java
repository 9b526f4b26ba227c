/*
 * Supplies effect items to either a ListView or a GridView of an EffectChooseLayout host, keeping
 * one prebuilt BitmapTextView per effect for each parent type instead of using convertView. Each
 * getView restyles its view from the host's current rotation, padding, sizes, selection, visible
 * range and isTop flag, so a notifyDataSetChanged from the host redraws them. Thumbnails are
 * decoded lazily for visible positions and cached per effect until release, which also frees the
 * shared normal and touch bitmaps.
 */
package panorama.layout;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;

import com.effect.EffectItem;
import com.effect.EffectUtil;
import com.bravador.util.BitmapUtils;
import com.calnodor.BitmapTextView;

import java.io.File;

class EffectAdapter extends BaseAdapter {

     final EffectChooseLayout host;

     private Bitmap normalBitmap = null;
     private Bitmap touchBitmap = null;

     private int itemCount = 0;

     private BitmapTextView[] listItems;
     private BitmapTextView[] gridItems;
     private Bitmap[] thumbnails;

     public EffectAdapter(EffectChooseLayout host) {
          this.host = host;

          BitmapUtils.recycleBitmap(normalBitmap);
          BitmapUtils.recycleBitmap(touchBitmap);

          normalBitmap = host.decodeThumbnail("effect/effect_normal.png");
          touchBitmap = host.decodeThumbnail("effect/effect_touch.png");

          // The item count is read once; all three arrays are sized to it, and getView returns
          // convertView unchanged for any position past it.
          itemCount = EffectUtil.getEffectCount();

          listItems = new BitmapTextView[itemCount];
          gridItems = new BitmapTextView[itemCount];
          thumbnails = new Bitmap[itemCount];

          for (int i = 0; i < itemCount; i++) {
               listItems[i] = new BitmapTextView(host.activity);
               gridItems[i] = new BitmapTextView(host.activity);

               listItems[i].setGravity(Gravity.BOTTOM);
               gridItems[i].setGravity(Gravity.BOTTOM);

               int resId = EffectUtil.getLabelResId(i);
               listItems[i].setText(resId);
               gridItems[i].setText(resId);

               // host.scale is applied directly as a pixel text size.
               listItems[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, host.scale);
               gridItems[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, host.scale);

               listItems[i].setTextColor(Color.WHITE);
               gridItems[i].setTextColor(Color.WHITE);

               listItems[i].setOverlayBitmap(normalBitmap);
               gridItems[i].setOverlayBitmap(normalBitmap);
          }
     }

     public void release() {
          // The item views stay for reuse; only their bitmaps are cleared, and each thumbnail slot
          // is nulled so getView would decode it again.
          for (int i = 0; i < this.thumbnails.length; i++) {
               listItems[i].clearBitmaps();
               gridItems[i].clearBitmaps();
               BitmapUtils.recycleBitmap(this.thumbnails[i]);
               this.thumbnails[i] = null;
          }

          BitmapUtils.recycleBitmap(touchBitmap);
          BitmapUtils.recycleBitmap(normalBitmap);
          normalBitmap = null;
          touchBitmap = null;
     }

     public int getCount() {
          return itemCount;
     }

     public Object getItem(int position) {
          return position;
     }

     public long getItemId(int position) {
          return position;
     }

     public View getView(int position, View convertView, ViewGroup parent) {
          BitmapTextView txtView = null;
          boolean visible = false;
          boolean selected = false;

          if (position < listItems.length) {
               if (parent instanceof ListView) {
                    txtView = listItems[position];
                    // List items take itemHeight as width and itemWidth as height, the grid the
                    // reverse; the list also sets the host's visible range to every item, so each
                    // list position loads its thumbnail, and that range holds for the grid until
                    // the host changes it.
                    txtView.setLayoutParams(new AbsListView.LayoutParams(host.itemHeight, host.itemWidth));
                    host.firstVisible = 0;
                    host.lastVisible = itemCount;
               } else if (parent instanceof GridView) {
                    txtView = gridItems[position];
                    txtView.setLayoutParams(new AbsListView.LayoutParams(host.itemWidth, host.itemHeight));
               }

               // parent must be a ListView or GridView, since txtView is set only in those two
               // branches.
               txtView.setRotationDegrees(host.rotation);
               txtView.setPadding(host.padding, host.padding, host.padding, host.padding);

               // Visibility and selection use the adapter position before the isTop reversal
               // below.
               visible = (position >= host.firstVisible) && (position < host.lastVisible);
               selected = (host.selectedPosition == position);

               if (host.isTop) {
                    // With isTop and 5 effects, position 0 shows effect 4 and position 4 shows
                    // effect 0; the thumbnail cache is indexed by this reversed effect index.
                    position = getCount() - 1 - position;
               }

               EffectItem item = EffectUtil.getEffect(position);
               int id = item.getId();
               txtView.setText(item.getName());
               txtView.setOverlayBitmap(normalBitmap);
               txtView.setFrameBitmap(selected ? touchBitmap : null);
               // The tag carries the effect id, which ItemClickListener reads back to apply the
               // effect.
               txtView.setTag(Integer.valueOf(id));

               // Only visible positions decode a thumbnail, once per effect; others keep whatever
               // background bitmap the view already had.
               if (visible) {
                    Bitmap bitmap = this.thumbnails[position];
                    if (bitmap == null) {
                         String file = "effect" + File.separator + item.getFileName();
                         bitmap = host.loadFullBitmap(file);
                         thumbnails[position] = bitmap;
                    }
                    txtView.setBackgroundBitmap(bitmap);
               }

               convertView = txtView;
          }

          return convertView;
     }
}
