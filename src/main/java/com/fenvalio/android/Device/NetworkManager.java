/*
 * Static helpers that report connectivity through ConnectivityManager; setContext must be called
 * first, since both checks return false while the stored context is null.
 */
package com.fenvalio.android.Device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkManager {
	
	private static Context mContext = null;
	
	//初始化
	public static void setContext( Context con ) {
		mContext = con;
	}
	//wifi是否打开
    public static boolean isWIFIOpen(){
    	if ( mContext == null ) {
    		return false;
    	}
		ConnectivityManager manger=(ConnectivityManager)mContext.getSystemService( Context.CONNECTIVITY_SERVICE);
		// Only the CONNECTED state counts; a connecting or disconnected Wi-Fi network gives false.
		NetworkInfo.State wifi=manger.getNetworkInfo( ConnectivityManager.TYPE_WIFI).getState();
		if(wifi== NetworkInfo.State.CONNECTED) {
			return true;
		}
		else
		{
		   return false;
		}
    }
    
    //网络是否打开
    public static boolean isNetConnect() {
    	if ( mContext == null ){
    		return false;
    	}
    	// Any exception from the connectivity service is reported as no connection instead of
    	// being thrown.
    	try{
	        ConnectivityManager manger=(ConnectivityManager)mContext.getSystemService( Context.CONNECTIVITY_SERVICE);
	        NetworkInfo activeNetwork=manger.getActiveNetworkInfo();
	        if(activeNetwork!=null && activeNetwork.isConnected()) {
	            return true;
	        }
	        else
	        {
	            return false;
	        }
	    }
		catch (Exception e){
			return false;
		}
    }
  
}
