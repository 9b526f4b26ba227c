/*
 * Keeps a single Toast for the process and reuses it, so repeated calls replace the text and
 * duration of one toast instead of queuing several. The context is used only when a new toast is
 * created, and cancel drops the toast so the next show builds a fresh one.
 */
package com.bravador.util;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
	private Toast toast = null;
	private static ToastHelper instance = null;
	
	public static ToastHelper getInstance(){
		if(ToastHelper.instance == null){
			ToastHelper.instance = new ToastHelper();
		}
		return ToastHelper.instance;
	}
	private ToastHelper(){
		
	}
	public void show(Context context, int resId, int duration){
		if (this.toast != null) {
			this.toast.setText(resId);
			this.toast.setDuration(duration);
		}
		else {
			this.toast = Toast.makeText(context, resId, duration);
		}
		this.toast.show();
	}
	public void show(Context context, String text, int duration){
		if (this.toast != null) {
			this.toast.setText(text);
			this.toast.setDuration(duration);
		}
		else {
			this.toast = Toast.makeText(context, text, duration);
		}
		this.toast.show();
	}
	public void cancel(){
		if(this.toast != null){
			this.toast.cancel();
			this.toast = null;
		}
	}
}
