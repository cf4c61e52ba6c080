/*
 * Registers the app for push messaging by sending the C2DM REGISTER intent to the Google services
 * package, carrying the app's identity and the given sender id.
 */
package com.pelsavio.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.pelsavio.util.Log;

public class C2DMRegistrationJob extends NetworkBaseJob {
	
	private String senderID;
	
	public C2DMRegistrationJob(Boolean isRetryWhenPossible, Boolean isSendErrorIntent, Boolean isSendSuccessIntent, String senderID, String jobID) {
		super("com.pelsavio.start.C2DMRegistrationJob", "com.pelsavio.C2DMRegistrationJob.succ",
              "com.pelsavio.C2DMRegistrationJob.erro",
              isRetryWhenPossible, isSendErrorIntent, isSendSuccessIntent, 
              jobID);
		
		this.senderID = senderID;
	}

	@Override
	protected void excute() {
		
		// Locks on the class, so registrations from different job instances run one at a time.
		synchronized(C2DMRegistrationJob.class){
			Context context = serviceDelegate.getApplicationContext();//Retrieve an application context from the current Context.
			Intent registration = new Intent("com.google.android.c2dm.intent.REGISTER");
			registration.setPackage("com.google.android.gsf");
			// The app extra is a broadcast PendingIntent, which lets the receiving service
			// identify the calling package.
			registration.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
			registration.putExtra("sender", senderID);
			try {
				Log.e(TAG, "Start C2DMRegistrationJob");
				context.startService(registration);
				
			} catch (Exception e) {
				// A failure to start the service is only printed, so the exception does not leave
				// excute.
				e.printStackTrace();
			}
		}
	}

}
