/*
 * A stoppable thread whose run loop checks mRunning every 10 ms until stopThread clears it;
 * BaseProtocolThread overrides run.
 */
package com.fenvalio.android.core;

public class BaseThread extends Thread {
	protected boolean mRunning = false;
	public void startThread(){
		mRunning=true;
		start();
	}
	public void stopThread(){
		mRunning=false;
	}
	@Override
	public void run() {
		while(mRunning){
			try{  
				sleep( 10 );
		    }catch( Exception e){  
		        e.printStackTrace();
		    }
		}
	}
}
