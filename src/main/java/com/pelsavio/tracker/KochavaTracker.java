/*
 * Forwards named analytics events to a lazily built tracker Feature on a dedicated background
 * thread. Callers set the context with setContext and then call sendEvent. sendEvent checks a
 * string-resource switch and the platform level, packs the name and data into a Bundle and posts
 * it to a HandlerThread started in the static initializer. The handler on that thread creates the
 * Feature on first use and passes each non-empty event to it, so the Feature is only touched from
 * that one thread.
 */
package com.pelsavio.tracker;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.kochava.android.tracker.Feature;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.wifiprotection.us.R;

public class KochavaTracker {
	private static final String KEY_EVENT_NAME="KEY_EVENT_NAME";
	private static final String KEY_EVENT_DATA="KEY_EVENT_DATA";
	private static final int SEND_EVENT=1;

	public static final  String EVENT_LAUNCH ="Launch";
	public final static String EVENT_SALE    ="Sale";
	public static final String EVENT_AGREEMENT="Agreement";
    public static final String DATA_AK = "AK";
	
	/**
	 * Must run before sendEvent: isEnabled and getInstance read resources through this static
	 * context and would dereference null otherwise.
	 */
	public static void setContext(Context ctx){
		mContext=ctx;
	}


	private static Context mContext;
	/**
	 * Returns false below API 11 without reading resources. This matches the static initializer,
	 * which only creates mHandler from API 11 (HONEYCOMB) up, so sendEvent never reaches a null
	 * handler.
	 */
	private static boolean isEnabled(){
		boolean kochava_sdk_integrate=false;
		if(Build.VERSION.SDK_INT <11){
			return kochava_sdk_integrate;
		}
		SharedFileControl.setContext(mContext);
		
		String enableStr= mContext.getResources().getString(R.string.kochava_sdk_integrate);
		// Only the resource text "enable", in any letter case, turns integration on; any other
		// value disables it.
		kochava_sdk_integrate="enable".equalsIgnoreCase(enableStr);
		return kochava_sdk_integrate;
	}
	
	
	private static boolean enableDebug(){
		String enableStr= mContext.getResources().getString(R.string.kochava_debug);
		return  "enable".equalsIgnoreCase(enableStr);
		
	}
	
	
	
	private static Feature kTracker=null;
    /**
     * getInstance is private and called only from handleMessage, so the lazy check-then-create
     * runs on the handler thread alone. Debug logging is switched on once, when the Feature is
     * built.
     */
    private static Feature getInstance(){
    	if(kTracker==null){
    		String appID=mContext.getResources().getString(R.string.kochava_app_id);
            kTracker=new Feature(mContext, appID);
            if(enableDebug()){
            	Feature.enableDebug(true);
            }
        }
    	
    	return kTracker;
    }
    
    
    private static HandlerThread mHandlerThread;
    private static Handler mHandler;
    static{
    	if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.HONEYCOMB){
    	
    	
    	mHandlerThread=new HandlerThread("KochavaThread");
    	mHandlerThread.start();
    	
    	mHandler=new Handler(mHandlerThread.getLooper()){
    		

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				switch (msg.what) {
				case SEND_EVENT:
					Bundle data=msg.getData();
					
					if (data != null) {
						String eventName=data.getString(KEY_EVENT_NAME);
						String eventData=data.getString(KEY_EVENT_DATA);
						
						if(!TextUtils.isEmpty(eventName)){
							KochavaTracker.getInstance().event(eventName, eventData);
						}
						
					}
				
			      break;
				 default:
					 break;
				}
			}
    		
    	};
    }
    }
    
    public static void sendEvent(String eventName,String eventData){
    	if (!isEnabled()||TextUtils.isEmpty(eventName)) {
    		return ;
		}
    	
    	
    	Bundle msgBundle=new Bundle();
    	
    	msgBundle.putString(KEY_EVENT_NAME, eventName);
    	
    	// Null event data is stored as an empty string, so the handler reads a non-null value;
    	// e.g. sendEvent("Sale", null) posts name "Sale" with data "".
    	if(TextUtils.isEmpty(eventData)){
    		msgBundle.putString(KEY_EVENT_DATA, "");
    	}else{
    		msgBundle.putString(KEY_EVENT_DATA, eventData);
    	}
    	
    	
    	Message msg=Message.obtain();
    	msg.what=SEND_EVENT;
    	msg.setData(msgBundle);
    	
    	mHandler.sendMessage(msg);
    }
    
    
    public static void sendEvent(String eventName){
    	sendEvent(eventName, "");
    }
    
    
    
    
}
