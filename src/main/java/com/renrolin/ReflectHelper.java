/*
 * Wraps Java reflection: getMethod and invokeByName print and swallow every exception and return
 * null, while invokeMethod passes invocation errors to its caller.
 */
package com.renrolin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectHelper {
	
	
	public static Object invokeByName(Class cls, Object obj, String methodName, Class[] paramTypes, Object[] params){
		Method method;
		Object ret = null;
		try {
			// Class.getMethod finds only public methods, inherited ones included; a null return
			// also comes from void methods, so it does not by itself mean failure.
			method = cls.getMethod(methodName,paramTypes);
			if (method!=null ) ret = method.invoke(obj, params);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static Object invokeMethod(Method method, Object obj, Object[] params) 
			    throws IllegalAccessException, InvocationTargetException{
		Object ret = null;
		// A null method yields null instead of an exception.
		if (method != null ) ret = method.invoke(obj, params);
		return ret;
	}
	
	    public static Method getMethod(Class cls, String methodName, Class[] paramTypes){
		Method method = null;
		try {
			method = cls.getMethod(methodName, paramTypes);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return method;
	}
	
}
