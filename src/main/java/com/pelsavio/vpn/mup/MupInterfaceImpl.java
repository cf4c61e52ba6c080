/*
 * Implements MupInterface with empty handlers: commands and password syncs are ignored, account
 * info sync returns false, and auth key sync only logs the account ID. The context passed to the
 * constructor is not kept.
 */
package com.pelsavio.vpn.mup;

import android.content.Context;
import android.util.Log;

import com.pelsavio.androidmup.MupInterface;

import java.util.HashMap;

public class MupInterfaceImpl implements MupInterface {
	private static String TAG = "MupInterfaceImpl";
	
	public MupInterfaceImpl(Context context) {
	}
	
	@Override
	public void handleCommand(String command) {
	        
	}
	
	@Override
	public boolean syncAccountInfo(HashMap<String, String> response) {
		return false;
	}

	
	@Override
	public void syncHashedPassowrd(String passWord, String passWordHashed) {
		
	}
	
	@Override
	public void syncAuthkey(String accountID, String authKey) {
	    Log.d(TAG, "syncAuthkey callback - accountID : " + accountID);
	}
}
