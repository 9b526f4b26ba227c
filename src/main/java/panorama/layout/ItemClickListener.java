/*
 * On a tap, moves the host's selection to that position and refreshes the adapter only if it
 * changed, then applies the effect whose id the adapter stored in the view's tag and calls
 * postShowDelayed(10).
 */
package panorama.layout;

import android.view.View;
import android.widget.AdapterView;

class ItemClickListener implements AdapterView.OnItemClickListener {

     final EffectChooseLayout host;

     ItemClickListener(EffectChooseLayout host) {
          this.host = host;
     }

     public void onItemClick(AdapterView parent, View view, int position, long id) {
          if (host.selectedPosition != position) {
               host.selectedPosition = position;
               host.listView.setSelection(position);
               host.adapter.notifyDataSetChanged();
          }

          host.selectedId = ((Integer) view.getTag()).intValue();
          host.applyEffect(host.selectedId);

          host.postShowDelayed(10);
     }
}
