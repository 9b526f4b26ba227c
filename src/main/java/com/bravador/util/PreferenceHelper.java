/*
 * Wraps one private preferences file behind static getters and setters backed by a single
 * instance. init must run with the Application first; until then every put and remove does nothing
 * and every get returns the caller's default. All writes go through one shared editor and commit
 * immediately on the calling thread.
 */
package com.bravador.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {
	private static PreferenceHelper instance = null;
	private SharedPreferences preferences = null;
	private SharedPreferences.Editor editor = null;
	
	public static void init(Application app)
	{
		// Later calls keep the first instance, so a second Application argument is ignored.
		if (PreferenceHelper.instance == null){
			PreferenceHelper.instance = new PreferenceHelper(app);
		}
	}
	
	private PreferenceHelper(Application app)
	{
		initPreferences(app);
	}

	private void initPreferences(Application app)	{
		// MODE_PRIVATE limits the file to this app.
		this.preferences = app.getSharedPreferences("SharePrefs", Context.MODE_PRIVATE);
		this.editor = this.preferences.edit();
	}

	public static void remove(String key) {
		if(PreferenceHelper.instance != null){
			PreferenceHelper.instance.editor.remove(key);
			PreferenceHelper.instance.editor.commit();
		}
	}
	public static void putInt(String key, int value) {
		if(PreferenceHelper.instance != null){
			PreferenceHelper.instance.editor.putInt(key, value);
			PreferenceHelper.instance.editor.commit();
		}
	}
	
	public static void putString(String key, String value) {
		if(PreferenceHelper.instance != null){
			PreferenceHelper.instance.editor.putString(key, value);
			PreferenceHelper.instance.editor.commit();
		}
	}
	
	public static void putBoolean(String key, boolean value) {
		if(PreferenceHelper.instance != null){
			PreferenceHelper.instance.editor.putBoolean(key, value);
			PreferenceHelper.instance.editor.commit();
		}
	}
	
	/**
	 * When the key holds another type, the read throws ClassCastException; the key is then deleted
	 * and the default returned. A value stored as the string 5 therefore yields defValue and is
	 * gone afterwards. getString and getBoolean handle a type clash the same way.
	 */
	public static int getInt(String key, int defValue) {
		int value = defValue;
		if(PreferenceHelper.instance != null){
			try {
				value = PreferenceHelper.instance.preferences.getInt(key, defValue);
			} catch (ClassCastException ce) {
				PreferenceHelper.instance.editor.remove(key);
				PreferenceHelper.instance.editor.commit();
			    Logger.verbose("SharedPrefsUtil", ce.getMessage());
			}
		}
		
		return value;
	}
	
	public static String getString(String key, String defValue) {
		String value = defValue;
		if(PreferenceHelper.instance != null){
			try {
				value = PreferenceHelper.instance.preferences.getString(key, defValue);
			} catch (ClassCastException ce) {
				PreferenceHelper.instance.editor.remove(key);
				PreferenceHelper.instance.editor.commit();
			    Logger.verbose("SharedPrefsUtil", ce.getMessage());
			}
		}
		
		return value;
	}
	
	public static boolean getBoolean(String key, boolean defValue) {
		boolean value = defValue;
		if(PreferenceHelper.instance != null){
			try {
				value = PreferenceHelper.instance.preferences.getBoolean(key, defValue);
			} catch (ClassCastException ce) {
				PreferenceHelper.instance.editor.remove(key);
				PreferenceHelper.instance.editor.commit();
			    Logger.verbose("SharedPrefsUtil", ce.getMessage());
			}
		}
		
		return value;
	}
	
}
