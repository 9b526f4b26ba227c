/*
 * Reads pointer data from a MotionEvent through methods looked up by reflection when the class
 * loads. A failed lookup leaves its field null; getX and getY then return 0, and getPointerCount
 * falls back to the event's action.
 */
package com.renrolin;

import android.view.MotionEvent;

import java.lang.reflect.Method;

public final class MotionEventHelper {
   private static Method pointerCountMethod = ReflectHelper.getMethod(
		    MotionEvent.class, "getPointerCount", null);

   private static Method getXMethod = ReflectHelper.getMethod(
		    MotionEvent.class, "getX", new Class[] { Integer.TYPE });
   private static Method getYMethod = ReflectHelper.getMethod(
		    MotionEvent.class, "getY", new Class[] { Integer.TYPE });

   /**
    * Any exception from the call is printed and turned into a null result, which the getters treat
    * as missing.
    */
   private static Object invokeSafely(Method method, Object obj,  Object[] args){
		Object ret = null;
		try {
			ret = ReflectHelper.invokeMethod(method,
				obj, args);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
   }
   
   public static float getX(MotionEvent evt, int index){
	   if (getXMethod !=null){
		   Object ret = invokeSafely(getXMethod, evt,
				   new Object[] { new Integer(index) });
		   // getX returns a boxed Float, which is unwrapped here.
		   if (ret !=null ) return ((Float) ret).floatValue();
	   }
	   return 0;
   }
   
   public static float getY(MotionEvent evt, int index){
	   if (getYMethod !=null){
		   Object ret = invokeSafely(getYMethod, evt,
				   new Object[] { new Integer(index) });
		   if (ret !=null ) return ((Float) ret).floatValue();
	   }
	   return 0;
   }
   public static int getPointerCount(MotionEvent evt){
	    if (pointerCountMethod != null){
			Object ret = invokeSafely(pointerCountMethod, evt, null);
			if ( ret != null) 	return ((Integer) ret).intValue();
	    }
	    int action = evt.getAction();
	    // Without the method, a down or move event counts as one pointer and any other action
	    // counts as none.
	    return action== MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE?1:0;
   }
}
