/*
 * Watches the accelerometer and reports shakes to one listener with a strength of 100 or 10.
 * Readings are sampled at most every 100 ms, and each accepted sample is compared with the
 * previous one. start registers with the sensor service and stop unregisters.
 */
package com.bravador.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.FloatMath;

public class ShakeDetector implements SensorEventListener {

	private Context context = null;
	private ShakeListener listener = null;
	private SensorManager sensorManager = null;
	private float lastX = 0, lastY = 0, lastZ = 0;
	private long lastTime = 0;
	
	public ShakeDetector(Context context){
		this.context = context ;
	}
	
	public void start(){
		if(sensorManager == null){
			sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
		}
		if(sensorManager != null){
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		// Resetting the time makes the first sample pass the interval check; that sample only sets
		// the baseline values, as the last ones may be zero or stale.
		this.lastTime = 0;
	}
	
	public void setListener(ShakeListener listener){
		this.listener = listener;
	}
	
	public void stop(){
		if(sensorManager != null){
			sensorManager.unregisterListener(this);
		}
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Event timestamps are in nanoseconds, so this converts them to milliseconds for the 100
		// ms throttle.
		long curTime = event.timestamp/1000000;
		long timeInterval = curTime - this.lastTime;
		if(timeInterval < 100){
			return;
		}
		boolean firstSample = this.lastTime == 0;
		this.lastTime = curTime;
		float x = event.values[0]; 
		float y = event.values[1]; 
		float z = event.values[2];  
		float deltaX = x - this.lastX; 
		float deltaY = y - this.lastY; 
		float deltaZ = z - this.lastZ;  
		// Change per millisecond, scaled by 10000. A change of 0.1 on one axis over 200 ms gives
		// 0.1 / 200 × 10000 = 5, which exceeds 0.98 and reports strength 10 when the largest axis
		// value barely moved.
		float acc = FloatMath.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / timeInterval * 10000;
		// Compares only the largest of the three axis values before and after, not the same axis
		// each time.
		float moveDistance = Math.abs(Math.max(Math.max(x, y), z) - Math.max(Math.max(this.lastX, this.lastY), this.lastZ));
		if(this.listener != null && !firstSample){
			if(moveDistance > 2.94){
				this.listener.onShake(100, this);
			}
			else if(acc > 0.98){
				this.listener.onShake(10, this);
			}
		}
		this.lastX = x;
		this.lastY = y;
		this.lastZ = z;
	}
}
