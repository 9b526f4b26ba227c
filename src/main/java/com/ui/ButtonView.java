/*
 * Layout that swaps its background between two drawables named by custom XML attributes. It shows
 * the pressed drawable on finger down and the normal one on up, cancel or outside touches.
 */
package com.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class ButtonView extends RelativeLayout implements View.OnTouchListener {
  
   private static final String ATTR_NORMAL_DRAWABLE = "normal";
   private static final String ATTR_PRESSED_DRAWABLE = "pressed";
   private int normal_drawable_id;
   private int pressed_drawable_id;
   private AttributeSet attrs;
   /**
    * Both drawable attributes are looked up in this namespace; an attribute that is absent yields
    * resource id 0.
    */
   private final static String NAME_SPACE = "http://www.powercam.us";
  
   public ButtonView(Context context,AttributeSet attrs){
      super(context,attrs);
      this.attrs = attrs;
      // attrs must be stored before init runs, because init reads both drawable ids from it.
      init();
   }
   
   private void init(){
      this.setOnTouchListener(this);
      
      normal_drawable_id = attrs.getAttributeResourceValue(NAME_SPACE, ATTR_NORMAL_DRAWABLE, 0);
      this.setBackgroundResource(normal_drawable_id);
      pressed_drawable_id = attrs.getAttributeResourceValue(NAME_SPACE, ATTR_PRESSED_DRAWABLE, 0);
      
   }

   @Override
   public boolean onTouch(View v, MotionEvent event) {
      switch(event.getAction()){
         case MotionEvent.ACTION_DOWN:
            this.setBackgroundResource(pressed_drawable_id);
            break;
         case MotionEvent.ACTION_UP:
         case MotionEvent.ACTION_CANCEL:
         case MotionEvent.ACTION_OUTSIDE:
            this.setBackgroundResource(normal_drawable_id);
            break;
      }
      // Returning false leaves the event unconsumed, so the view's own touch and click handling
      // still runs after the background swap.
      return false;
   }

}
