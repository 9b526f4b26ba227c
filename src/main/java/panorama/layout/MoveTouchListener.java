/*
 * Returns true only for ACTION_MOVE, consuming move events while downs, ups and every other action
 * go on to the view's own handling.
 */
package panorama.layout;

import android.view.MotionEvent;
import android.view.View;

class MoveTouchListener implements View.OnTouchListener {

     final EffectChooseLayout host;

     MoveTouchListener(EffectChooseLayout host) {
          this.host = host;
     }

     public boolean onTouch(View v, MotionEvent event) {
          // swallow move events
          return event.getAction() == MotionEvent.ACTION_MOVE;
     }
}
