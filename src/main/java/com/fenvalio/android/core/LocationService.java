/*
 * Fans device location and orientation events out to registered listeners. The constructor makes
 * this object the callback target of one GpsLocation and one orientation DeviceSensor, and each
 * callback it receives is replayed to every listener in the matching list. Enabling, querying and
 * the last fix are handed to those two objects, while the follow flag is stored only here. A
 * listener gets events only after it has been added.
 */
package com.fenvalio.android.core;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.os.Bundle;

import com.fenvalio.android.Device.DeviceSensor;
import com.fenvalio.android.Device.GpsLocation;
import com.fenvalio.android.maps.GeoPoint;
import com.fenvalio.maps.GeoPointEx;

import java.util.ArrayList;

public class LocationService implements GpsLocation.OnGpsLocationListener, SensorEventListener
{
	private GpsLocation mGpsLocation = null;					//手机本身定位器实体
	private DeviceSensor mDeviceSensor = null;				//手机本身方向传感器实体
	/**
	 * Only held and returned here; nothing in this class reads it to move the map.
	 */
	private boolean mFollowFlag = false;			//地图跟随标记
	
	/**
	 * addGpsLocationListener refuses duplicates, so each listener gets one call per event.
	 */
	private ArrayList<GpsLocation.OnGpsLocationListener> mGpsListeners = 		//手机本身定位监听者
			new ArrayList<GpsLocation.OnGpsLocationListener>();				
	private ArrayList<SensorEventListener> mOrientationListeners = 				//手机本身方向传感器监听者
			new ArrayList<SensorEventListener>(); 
	
	/**
	 * Both helpers receive this object as their listener, so their events arrive at the callback
	 * methods below.
	 */
	public LocationService(Context context)
	{
		mGpsLocation = new GpsLocation(context, this);
		mDeviceSensor = new DeviceSensor(context, Sensor.TYPE_ORIENTATION, this);
	}
	
	
	/*****************GPS相关接口*****************/
	public void addGpsLocationListener(GpsLocation.OnGpsLocationListener listener)
	{
		if (mGpsListeners.contains(listener) == false)
		{
			mGpsListeners.add(listener);
		}
	}

	public void removeGpsLocationListener(GpsLocation.OnGpsLocationListener listener)
	{
		if (mGpsListeners.contains(listener))
		{
			mGpsListeners.remove(listener);
		}
	}
	
	public boolean enableMyLocation()
	{
		return mGpsLocation.enableMyLocation();
	}
	
	public void disableMyLocation()
	{
		mGpsLocation.disableMyLocation();
	}
	
	public boolean isMyLocationEnable()
	{
		return mGpsLocation.isMyLocationEnable();
	}
	
	public void setFollowFlag(boolean enable)
	{
		mFollowFlag = enable;
	}
	
	public boolean getFollowFlag()
	{
		return mFollowFlag;
	}
	
	public void setLocationChange(Location loc)
	{
		mGpsLocation.setLocationChange(loc);
	}
	
	public Location getLocation()
	{
		return mGpsLocation.getLocation();
	}
	
	/**
	 * Returns null when there is no fix; longitude is passed before latitude.
	 */
	public GeoPoint getLocationPoint()
	{
		Location loc = mGpsLocation.getLocation();
		if (loc == null)
		{
			return null;
		}
		
		return GeoPointEx.Double2GeoPoint(loc.getLongitude(), loc.getLatitude());
	}
	
	public boolean hasAccuracy()
	{
		Location loc = mGpsLocation.getLocation();
		if (loc != null)
		{
			return loc.hasAccuracy();
		}
		
		return false;
	}
	
	/**
	 * Returns 0 both when there is no fix and when the fix has no accuracy, so callers need
	 * hasAccuracy to tell these cases from a real value.
	 */
	public float getAccuracy()
	{
		Location loc = mGpsLocation.getLocation();
		
		if (loc != null && loc.hasAccuracy())
		{
			return loc.getAccuracy();
		}
		
		return 0;
	}
	
	/**
	 * Walks the list from the end, so a listener that removes itself during its callback shifts
	 * only entries already notified, and none is skipped. Listeners added during the walk wait for
	 * the next event. The later dispatch methods loop the same way.
	 */
	public void onLocationEnableChange()
	{
		int size = mGpsListeners.size();
		GpsLocation.OnGpsLocationListener listener = null;
		for (int i=size-1 ; i>=0 ; i--)
		{
			listener = mGpsListeners.get(i);
			if (listener != null)
			{
				listener.onLocationEnableChange();
			}
		}
	}

	/**
	 * Hands the same Location object to every listener, newest registration first.
	 */
	public void onLocationChanged(Location loc)
	{
		int size = mGpsListeners.size();
		GpsLocation.OnGpsLocationListener listener = null;
		for (int i=size-1 ; i>=0 ; i--)
		{
			listener = mGpsListeners.get(i);
			if (listener != null)
			{
				listener.onLocationChanged(loc);
			}
		}
	}
	
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		int size = mGpsListeners.size();
		GpsLocation.OnGpsLocationListener listener = null;
		for (int i=size-1 ; i>=0 ; i--)
		{
			listener = mGpsListeners.get(i);
			if (listener != null)
			{
				listener.onStatusChanged(provider, status, extras);
			}
		}
	}
	
	public void onProviderDisabled(String provider)
	{
		int size = mGpsListeners.size();
		GpsLocation.OnGpsLocationListener listener = null;
		for (int i=size-1 ; i>=0 ; i--)
		{
			listener = mGpsListeners.get(i);
			if (listener != null)
			{
				listener.onProviderDisabled(provider);
			}
		}
	}
	
	public void onProviderEnabled(String provider)
	{
		int size = mGpsListeners.size();
		GpsLocation.OnGpsLocationListener listener = null;
		for (int i=size-1 ; i>=0 ; i--)
		{
			listener = mGpsListeners.get(i);
			if (listener != null)
			{
				listener.onProviderEnabled(provider);
			}
		}
	}
	
	
	/**********************方向传感器接口***********************/
	public void addOrientationLocationListener(SensorEventListener listener)
	{
		if (mOrientationListeners.contains(listener) == false)
		{
			mOrientationListeners.add(listener);
		}
	}

	public void removeOrientationLocationListener(SensorEventListener listener)
	{
		if (mOrientationListeners.contains(listener))
		{
			mOrientationListeners.remove(listener);
		}
	}
	
	public boolean enableOrientationSensor()
	{
		return mDeviceSensor.enableSensor();
	}

	public void disableOrientationSensor()
	{
		mDeviceSensor.disableSensor();
	}

	public boolean isOrientationEnabled()
	{
		return mDeviceSensor.isEnabled();
	}

	/**
	 * Returns whatever value DeviceSensor keeps from the orientation sensor; its meaning is
	 * defined in that class.
	 */
	public float getOrientation()
	{
		return mDeviceSensor.getValue();
	}
	
	/**
	 * Uses the same reverse walk as the GPS dispatch and gives every orientation listener the same
	 * SensorEvent.
	 */
	public void onSensorChanged(SensorEvent event)
	{
		int size = mOrientationListeners.size();
		SensorEventListener listener = null;
		for (int i=size-1 ; i>=0 ; i--)
		{
			listener = mOrientationListeners.get(i);
			if (listener != null)
			{
				listener.onSensorChanged(event);
			}
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		int size = mOrientationListeners.size();
		SensorEventListener listener = null;
		for (int i=size-1 ; i>=0 ; i--)
		{
			listener = mOrientationListeners.get(i);
			if (listener != null)
			{
				listener.onAccuracyChanged(sensor, accuracy);
			}
		}
	}
	
}
