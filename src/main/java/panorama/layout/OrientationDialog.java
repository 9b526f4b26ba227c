/*
 * Base dialog that runs the subclass's setup from its constructor and passes results to one
 * DialogListener through notifyResult, which does nothing when no listener is set; cancel disables
 * any orientation listener, cancels, then reports -1.
 */
package panorama.layout;

import android.app.Dialog;
import android.content.Context;
import android.view.OrientationEventListener;
import android.view.Window;

public abstract class OrientationDialog extends Dialog {

     private DialogListener listener;
     private OrientationEventListener orientationListener;

     public OrientationDialog(Context context, int theme) {
          super(context, theme);
          // setup runs before subclass constructor bodies and field initializers, so it can't rely
          // on them.
          setup();
     }

     protected abstract void setup();

     protected void notifyResult(int resultId) {
          if (listener != null) {
               listener.onDialogResult(resultId, this);
          }
     }
     
     public void setWindowSize(int width, int height) {
          Window window = getWindow();
          window.setLayout(width, height);
     }

     public void setListener(DialogListener listener) {
          this.listener = listener;
     }
     
     @Override
     public void cancel() {
          if (orientationListener != null) {
               orientationListener.disable();
               orientationListener = null;
          }
          
          super.cancel();
          
          notifyResult(-1);
     }
}
