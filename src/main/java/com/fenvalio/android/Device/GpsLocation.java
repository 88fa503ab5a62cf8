/*
 * Keeps the latest device location from the GPS and network providers and passes updates to one
 * OnGpsLocationListener. Nothing is requested until enableMyLocation, which registers with both
 * providers and seeds the listener with a last known fix; disableMyLocation removes the
 * registrations and pushes a null location. Accepted fixes go through setLocationChange, which
 * stores them for getLocation before forwarding. Location and status callbacks are dropped while
 * AndroidJni.NaviOnlineIsRun or AndroidJni.GPSFollowIsRun returns true.
 */
package com.fenvalio.android.Device;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.fenvalio.maps.AndroidJni;

public class GpsLocation implements LocationListener,GpsStatus.Listener {

	/**
	 * Adds a callback fired when enableMyLocation turns tracking on and whenever disableMyLocation
	 * is called.
	 */
	public interface OnGpsLocationListener extends LocationListener{
		public void onLocationEnableChange();
	}
	public GpsLocation(Context context,OnGpsLocationListener listener) {
		mManager = ( LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
		mListener = listener;
	}
	
	/**
	 * Stores the location, null included, before forwarding it, so getLocation and the listener
	 * see the same value.
	 */
	public void setLocationChange( Location location ) {
		mLocation = location;
		if ( mListener != null ) {
			mListener.onLocationChanged( location );
		}
	}
	
	public Location getLocation(){
		return mLocation;
	}
	
	//设置允许
	public boolean enableMyLocation() {
		// A second call neither registers again nor notifies the listener; the method returns true
		// in every case.
		if ( mEnable ) {
			return true;
		}
		mEnable = true;
		addGpsListener();
		if ( mListener != null ) {
			mListener.onLocationEnableChange();
		}
		return true;
	}
	
	//禁用GPS定位功能
	public void disableMyLocation() {
		mEnable = false;
		removeGpsListener();
		if ( mListener != null ) {
			mListener.onLocationEnableChange();
		}
	}
	
	public boolean isMyLocationEnable() {
		return mEnable;
	}
	
	private void addGpsListener() {
		Location location = null;
		
		// GPS定位
		String strProvider = LocationManager.GPS_PROVIDER;
		// Each provider has its own try block, so a failure with GPS still lets the network
		// provider register.
		try {
			// Updates are asked for at most every 1000 ms, with a minimum distance of 0.
			mManager.requestLocationUpdates( strProvider, 1000, 0, this );
			location = mManager.getLastKnownLocation( strProvider );
			if ( isSystemGpsOpen() ) {
				// The satellite status listener is added only if GPS is switched on at this
				// moment.
				mManager.addGpsStatusListener( this );
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// 网络定位
		strProvider = LocationManager.NETWORK_PROVIDER;
		try {
			mManager.requestLocationUpdates( strProvider, 1000, 0, this );
			// A GPS last known fix takes precedence; the network one is used only when GPS gave
			// none.
			if ( location == null ) {
				location = mManager.getLastKnownLocation( strProvider );
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if ( location != null ){
			setLocationChange( location );
		}
	}
	
	private void removeGpsListener() {
		if ( mManager != null ) {
			mManager.removeUpdates( this );
			try {
				mManager.removeGpsStatusListener( this );
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		setLocationChange( null );
	}

	public boolean isSystemGpsOpen() {
		return mManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
	}

	@Override
	public void onGpsStatusChanged( int event ) {
        switch (event) {
        case GpsStatus.GPS_EVENT_STARTED:
            break;
        case GpsStatus.GPS_EVENT_STOPPED:
            break;
        case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
        	// On each satellite status report the last known fix is read again, GPS first and
        	// network as fallback, each only from an enabled provider.
        	Location location = null;
    		// GPS定位
    		String strProvider = LocationManager.GPS_PROVIDER;
    		if ( mManager.isProviderEnabled( strProvider )) {
    			location = mManager.getLastKnownLocation( strProvider );
    		}
    		
    		// 网络定位
    		if ( location == null ) {
        		strProvider = LocationManager.NETWORK_PROVIDER;
        		if ( mManager.isProviderEnabled( strProvider )) {
        			location = mManager.getLastKnownLocation( strProvider );
        		}
    		}
    		
    		if ( location != null ){
    			setLocationChange( location );
    		}
            break;
        }
    }

	@Override
	public void onLocationChanged( Location location ) {
		if(AndroidJni.NaviOnlineIsRun() || AndroidJni.GPSFollowIsRun()){
			return ;
		}
		
		if (location == null) {
			return;
		}
		
		setLocationChange( location );
	}

	@Override
	public void onProviderDisabled( String provider ) {
		if ( mListener != null ) {
			mListener.onProviderDisabled( provider );
		}
	}

	@Override
	public void onProviderEnabled( String provider ) {
		if ( mEnable&&( provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER) ) ) {
			enableMyLocation();
		}
		else if ( mEnable&&(provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) ) {
			enableMyLocation();
		}
		
		if ( mListener != null ) {
			mListener.onProviderEnabled(provider);
		}
	}

	@Override
	public void onStatusChanged( String provider, int status, Bundle extras ) {
		if(AndroidJni.NaviOnlineIsRun() || AndroidJni.GPSFollowIsRun()){
			return ;
		}
		if ( mListener != null ) {
			mListener.onStatusChanged( provider, status, extras );
		}
	}

	private OnGpsLocationListener mListener = null;
	private LocationManager mManager = null;
	private boolean mEnable = false;
	private Location mLocation;
}
