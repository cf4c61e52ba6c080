/*
 * Polls MupAgent for account info every 30 seconds on its own HandlerThread. If the auth key
 * returned differs from the one held when the poll began, it starts TmVpnCommService with
 * VPN_COMMAND 6. startCheck creates the thread and posts START, which posts the first
 * CONTINUE_CHECK; each check then schedules the next. stopCheck removes pending checks and posts
 * STOP, which quits the thread and clears the singleton so the next getInstance builds a fresh
 * task.
 */
package com.pelsavio.vpn.providers.mup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.pelsavio.androidmup.MupAgent;
import com.pelsavio.androidmup.MupNotInstalledException;
import com.pelsavio.androidmup.ResultListener;
import com.pelsavio.vpn.mup.MUPAccount;
import com.pelsavio.vpn.service.TmVpnCommService;

import java.util.HashMap;

/**
 * Check the MUP Account to update config file
 *
 */
public class CheckMupAccountTask {
	/**
	 * Message codes handled by the handler created in startCheck.
	 */
	static final int START = 0;
	static final int CONTINUE_CHECK = 1;
	static final int STOP = 2;
	
	private static final String TAG = "CheckMupAccountTask";
	private static CheckMupAccountTask task = null;
	private Handler handler = null;
	private HandlerThread ht = null;
	private Context context  = null;
	
	/**
	 * Not synchronized; the context from the first call is kept, and later contexts are ignored
	 * until STOP clears the instance.
	 */
	public static CheckMupAccountTask getInstance(Context context) {
		if (task == null) {
			task = new CheckMupAccountTask(context);
		}
		
		return task;
	}
		
	private CheckMupAccountTask(Context context) {
		this.context = context;
	}
	
	public void stopCheck() {
		if (handler == null) {
			return;			
		} 

		// Pending delayed checks are removed first, so a queued CONTINUE_CHECK does not run after
		// STOP.
		handler.removeMessages(CONTINUE_CHECK);
		handler.sendEmptyMessage(STOP);
	}
	
	private void clean() {
		task = null;
		ht = null;
	}
	
	public void startCheck() {
		// Quitting an existing thread first keeps repeated startCheck calls from leaving two
		// polling loops running.
		if (ht != null) {
			ht.quit();
			ht = null;
		}
							
		ht = new HandlerThread("CheckMupAccountTask");
		ht.start();
		handler = new Handler(ht.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case START:
					sendEmptyMessage(CONTINUE_CHECK);
					break;
				case CONTINUE_CHECK:
					regularUpdate();
					break;
				case STOP:
					ht.quit();
					clean();
					break;
				}
			}
		};
		
		handler.sendEmptyMessage(START);
	}
	
	private void regularUpdate(){
		Log.d(TAG, "regular update mup account ");
		// Captured before the asynchronous call, so the listener compares the new key against the
		// key held when this poll started.
		final String preAuthKey = MUPAccount.authKey;
		
		try {
			MupAgent.getAccountInfo(new ResultListener() {
				@Override
				public void onResult(HashMap<String, String> result) {	
					
					Log.d(TAG, "getAccountInfo() ReturnCode = " + (String)result.get("ReturnCode"));
					String returnCode = (String)result.get("ReturnCode");
					// Only ReturnCode "0" counts as success; any other code, or a missing one,
					// leaves MUPAccount unchanged.
					if (returnCode != null && returnCode.equals("0")){
						MUPAccount.authKey = result.get("AuthKey");
						MUPAccount.accountID = result.get("AccountID");
						MUPAccount.pID = result.get("PID");
						Log.d(TAG, "current account id : " + MUPAccount.accountID + " pid : " + MUPAccount.pID);

						if(!preAuthKey.equals(MUPAccount.authKey)) { // Check if we need to update if Auth key is changed
							Log.d(TAG, "MUPAccount is updated, need to update config !!");
							Intent i = new Intent(context, TmVpnCommService.class);
						    Bundle b = new Bundle();
						    b.putInt("VPN_COMMAND", 6);
						    i.putExtras(b);
						    context.startService(i);
						}
					}
				}
			});
		} catch (MupNotInstalledException e) {
            // This exception will be thrown when MUP is not installed yet!
            Log.e(TAG, "MUP is not installed, startActivation() failed.");
            e.printStackTrace();
        } catch (Exception e) {
            // MUP is not enable!
            Log.e(TAG, "MUP is not enabled.");
        }
		// Rescheduled whether or not MupAgent threw, so polling continues until stopCheck removes
		// it.
		handler.sendEmptyMessageDelayed(CONTINUE_CHECK, 30000L);

	}
}
