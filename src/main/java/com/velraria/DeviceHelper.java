/*
 * Computes an integer device id once, when the class loads, by matching Build fields: device name,
 * fingerprint, brand and model. The id is logged in hex. The top byte groups the ids by the
 * matching branch: every id set in the first brand branch starts with 0x2, the second with 0x5,
 * the third with 0x7.
 */
package com.velraria;

import android.os.Build;
import android.util.Log;

public class DeviceHelper {
private final static String TAG = "DeviceHelper";
	
	/**
	 * 0 means no rule matched. The field is public and writable.
	 */
	public static int deviceId = 0;
	
	static {
		// Runs once, at class initialization. The return value is discarded because the method
		// sets the field itself.
		initDeviceId();

		Log.i(TAG, String.format("Device ID = %x", deviceId));
	}
	
	public static int getDeviceType() {
		// Keeps only the top 8 bits. Example: 0x2009300 & ~0xffffff gives 0x2000000, the same
		// value as that branch's fallback id.
		return deviceId & (~0xffffff);
	}

	
	private static int initDeviceId() {
		
		// Matching only happens while the id is 0. If nothing matches, it stays 0.
		if (deviceId == 0) {
			Log.v(TAG, "Device: " + android.os.Build.DEVICE);
			Log.v(TAG, "Boand: " + android.os.Build.BOARD);
			Log.v(TAG, "Brand: " + android.os.Build.BRAND);
			Log.v(TAG, "CPU_abi: " + android.os.Build.CPU_ABI);
			Log.v(TAG, "Display: " + android.os.Build.DISPLAY);
			Log.v(TAG, "Host: " + android.os.Build.HOST);
			Log.v(TAG, "ID: " + android.os.Build.ID);
			Log.v(TAG, "Model: " + android.os.Build.MODEL);
			Log.v(TAG, "Product: " + android.os.Build.PRODUCT);
			Log.v(TAG, "Tags: " + android.os.Build.TAGS);
			Log.v(TAG, "Fingerprint: " + android.os.Build.FINGERPRINT);

			String device = android.os.Build.DEVICE;
			String fingerPrint = android.os.Build.FINGERPRINT;
			String model = android.os.Build.MODEL;
			// Only the brand is lowercased, so the brand checks ignore case. Device name, model
			// and fingerprint checks are case-sensitive, except for the two equalsIgnoreCase
			// device checks.
			String brand = android.os.Build.BRAND.toLowerCase();

			// These two checks stand outside the if/else chain below, so a later match in that
			// chain overwrites the id they set.
			if (device.equalsIgnoreCase("m9") && fingerPrint.contains("meizu_m9")) {
				deviceId = 0x1000009;
			}
			
			if (device.equalsIgnoreCase("mx") && fingerPrint.contains("meizu_mx")) {
				deviceId = 0x100000A;
			}
			
			// Within a brand, the first model string found wins. A model matching none of them
			// gets the base id with the low 24 bits at zero.
			if (brand.contains("samsung")) {
					if (model.contains("GT-I9000")) {
						deviceId = 0x2009000;
					}
					else if (model.contains("GT-I9001")) {
						deviceId = 0x2009001;
					}
					else if (model.contains("GT-I9023")) {
						deviceId = 0x2009023;
					}
					else if (model.contains("GT-I9100")) {
						deviceId = 0x2009100;
					}
					else if (model.contains("GT-I9020")) {
						deviceId = 0x2009020;
					}
					else if (model.contains("GT-I9300")) {
						deviceId = 0x2009300;
					}
					else if (model.contains("GT-P1000")) {
						deviceId = 0x2001000;
					}
					else if (model.contains("GT-P6201")) {
						deviceId = 0x2006201;
					}
					else {
						deviceId = 0x2000000;	// samsung base
					}
			}
			else if (brand.contains("htc")) {
				if (model.contains("HTC Desire")) {
					deviceId = 0x5000007;
				}
				else if (model.contains("HTC EVO 3D")) {
					deviceId = 0x5000040;
				}
				else if (model.contains("HTC Hero")) {
					deviceId = 0x5000003;
				}
				else if (model.contains("HTC Legend")) {
					deviceId = 0x5000006;
				}
				else {
					deviceId = 0x5000000;
				}
			}
			
			else if (brand.contains("moto")) {
				
				if (model.contains("Milestone")) {
					deviceId = 0x7000001;
				}
				else if (model.contains("ME722")) {
					deviceId = 0x7000002;
				}
				else if (model.contains("MB525")) {
					deviceId = 0x7000003;
				}
				else if (model.contains("ME811")) {
					deviceId = 0x7000004;
				}
				else {
					deviceId = 0x7000000;
				}
			}
			
			else if (fingerPrint.contains("U880") && fingerPrint.contains("ZTE")) {
				deviceId = 0x3000880;
			}
			
			else if (device.equals("hwu8860")) {
				deviceId = 0x4008860;
			}
			
			else if (device.equals("U8110")) {
				deviceId = 0x4008110;
			}
			
			else if (brand.contains("xiaomi") && model.contains("MI-ONE Plus")) {
				deviceId = 0x6000000;
			}
			
			else if (model.contains("U9GTS_A")) {
                deviceId = 0x8000001;
            }
			else if(model.contains("LT26i")){
                deviceId = 0x9000001;
            }
			
		}
		// Returns 0 when no rule matched.
		return deviceId;
	}
}
