/*
 * Receives Wi-Fi broadcasts and fans them out to registered listeners. The constructor registers
 * the receiver at once for Wi-Fi on/off changes and for network connection changes; listeners are
 * kept one per Class key, and stopMonitor unregisters the receiver and drops every listener.
 * Return values from the listener callbacks are not used.
 */
package com.fenvalio.android.Device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;

import java.util.ArrayList;

public class WIFIMonitor extends BroadcastReceiver {     
    public interface StateChangedListener {   
    	public boolean onStateChanged( int wifi_state );
    	public boolean onConnectChanged( NetworkInfo.State state );
    }
    
    /**
     * Pairs a listener with the Class it was registered under; the Class is the lookup key.
     */
    private class WIFIListenerStruct{
    	protected Class<?> mClass;
    	protected StateChangedListener mListener;
    }
    
    private Context mContext;
    private ArrayList<WIFIListenerStruct> mListenerList = null;
    
    public WIFIMonitor( Context con ) { 
    	super(); 
    	mContext = con; 
    	
    	IntentFilter filter = new IntentFilter();   
         filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);//监听wifi状态    
         filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);//监听wifi是打开还是关闭    
         mContext.registerReceiver( this, filter );    
	 } 
    
    
    public void onReceive( Context context, Intent intent ) {    
        // Before any listener is added, or after stopMonitor, broadcasts are ignored.
        if ( mListenerList == null ) {
        	return;
        }
        if ( WifiManager.WIFI_STATE_CHANGED_ACTION.equals( intent.getAction() ) ) {
        	// When the extra is missing the state passed on is 0.
        	int wifi_state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
        	for ( WIFIListenerStruct listener : mListenerList ) {
        		listener.mListener.onStateChanged( wifi_state );
        	}
        }
        if( WifiManager.NETWORK_STATE_CHANGED_ACTION.equals( intent.getAction() ) ) {    
        	Parcelable parcelableExtra = intent.getParcelableExtra( WifiManager.EXTRA_NETWORK_INFO );    
        	// A broadcast without network info is skipped and no listener is called.
        	if ( null != parcelableExtra ) {
        		NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;    
        		NetworkInfo.State state = networkInfo.getState();    
        		for ( WIFIListenerStruct listener : mListenerList ) {
        			listener.mListener.onConnectChanged( state );
        		}
        	}     
        } 
    }

    public void addWIFIStateListener( Class<?> cls, StateChangedListener listener ) {
    	if ( mListenerList != null ) {
    		for ( WIFIListenerStruct tmp : mListenerList ) {
    			// Keys are compared by identity, so registering again with the same Class replaces
    			// its listener instead of adding a second entry.
    			if ( tmp.mClass == cls ) {
    				tmp.mListener = listener;
    				return;
    			}
    		}
    	}
    	else {
    		mListenerList = new ArrayList<WIFIMonitor.WIFIListenerStruct>();
    	}
    	
    	WIFIListenerStruct tmp = new WIFIListenerStruct();
    	tmp.mClass = cls;
    	tmp.mListener = listener;
    	mListenerList.add( tmp );
    }
    
    public void removeListener( Class<?> cls ) {
    	if ( mListenerList == null ) {
    		return;
    	}
    	
    	for ( WIFIListenerStruct tmp : mListenerList ) {
    		if ( tmp.mClass == cls ) {
    			// The loop stops right after removing, so the iterator never steps over the
    			// changed list.
    			mListenerList.remove( tmp );
    			break;
    		}
	 	}
    }
    
    public void stopMonitor() {
    	mContext.unregisterReceiver( this );
    	mListenerList = null;
    }
}
