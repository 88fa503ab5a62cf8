/*
 * Filters events from one sensor type, adds a screen-rotation correction to the first reading, and
 * forwards the event to a wrapped listener only when the corrected value changes by at least a
 * whole unit and forwarding is on. enableSensor registers this object with the system only on its
 * first successful call; disableSensor just clears the flag, so readings keep updating getValue
 * while forwarding stops.
 */
package com.fenvalio.android.Device;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class DeviceSensor implements SensorEventListener {

	public DeviceSensor ( Context con,int nSensor,SensorEventListener listener ){
		this.mContext = con;
		this.mSensorType = nSensor;
		this.mListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if ( event.sensor.getType() != mSensorType ){
			return;
		}
		float value = event.values[0];
		// The context given to the constructor must be an Activity, or this cast throws
		// ClassCastException.
		Activity activity = (Activity) mContext;
		int rotation = activity.getWindowManager().getDefaultDisplay().getOrientation();
		// compensate for the screen rotation
		value += 90 * rotation;
		// Only integer parts are compared: with rotation 1 a raw 30 becomes 120, and a stored 45.2
		// followed by 45.9 both truncate to 45, so the second event is dropped.
		if ( (int)value == (int)mValue ){
			return;
		}
		mValue = value;
		if ( mEnable&&mListener!=null ){
			// The raw event goes out unchanged; the rotation-corrected value is readable only
			// through getValue.
			mListener.onSensorChanged( event );
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		if ( mEnable&&mListener!=null ){
			mListener.onAccuracyChanged( sensor, accuracy );
		}
	}
	
	public boolean enableSensor(){
		if ( mSensor == null ){
			SensorManager sensorM = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
	        mSensor = sensorM.getDefaultSensor( mSensorType );
	        if ( mSensor != null ){
				sensorM.registerListener( this, mSensor, SensorManager.SENSOR_DELAY_NORMAL );
				mEnable = true;
				return true;
	        }
	        return false;
		}
		mEnable = true;
		return true;
	}
	
	public void disableSensor(){
		mEnable = false;
	}
	
	public boolean isEnabled(){
		if ( mEnable&&(mSensor != null) ){
			return true;
		}
		return false;
	}
	
	public float getValue(){
		return mValue;
	}
	
	private Context mContext = null;
	private int mSensorType = 0;
	private Sensor mSensor = null;
	private boolean mEnable = false;
	private float mValue = 0.0f;
	private SensorEventListener mListener = null;
}
