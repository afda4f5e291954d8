/*
 * Process-wide holder for one Handler. getInstance lazily creates the single instance under the
 * class lock. setMainHandler stores the handler and getVideoHandler returns it, which is null
 * until set.
 */
package com.cysaza.qditorvix.util;

import android.os.Handler;

public class CommonHandler {

	private Handler mVideoHandler;
	private static CommonHandler mInstance = null;

	private CommonHandler(){
		
	}
	
	public synchronized static CommonHandler getInstance(){
		if(mInstance == null){
			mInstance = new CommonHandler();
		}
		return mInstance;
	}
	
	public Handler getVideoHandler(){
		return mVideoHandler;
	}
	
	public void setMainHandler(Handler handler){
		this.mVideoHandler = handler;
	}
}
