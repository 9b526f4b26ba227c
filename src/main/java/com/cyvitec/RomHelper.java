/*
 * Classifies the device's system build into a numeric code in romType, once, when the class loads,
 * and logs it.
 */
package com.cyvitec;

import android.util.Log;

public class RomHelper {
	public static int romType;
	static{
		detectRom();
		Log.i("RomHelper", String.format("The Rom Of This Device is %d", romType));
	}
	
	private static void detectRom(){
		String romInfo =android.os.Build.DISPLAY.toLowerCase();
		// Checks run in order and the first match wins, ending at 0.
		if(romInfo.split("-").length==2){
			romType = 536870913;
		}else if(romInfo.split("\\.").length==5){
			romType = 805306369;
		}else if(romInfo.contains("miui") ){
			romType = 268435457;
		}else if("FROYO.ZCKA3".equalsIgnoreCase(romInfo)){
			romType = 1073741825;
		}else if( android.os.Build.VERSION.INCREMENTAL.split("\\.").length==3){
			romType = 268435457;
		}
		else romType= 0;
		
	}
}
