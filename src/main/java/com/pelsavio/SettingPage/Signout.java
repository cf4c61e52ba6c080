package com.pelsavio.SettingPage;

import android.content.Context;
import android.content.Intent;

import com.pelsavio.Login.LoginConsts;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.Log;

/**
 * Signs the user out on this device: the account, auth key and licence kept in preferences are
 * cleared. With notifyUI the logout broadcast goes out too, so that open account pages restart the
 * app through its launch activity; a background job passes false and only clears.
 */
public class Signout {
    private static final String TAG = "Signout";

    public static void signout(Context context, boolean notifyUI) {
        Log.d(TAG, "sign out, notifyUI " + notifyUI);
        PreferenceHelper prefHelper = PreferenceHelper.getInstance(context);
        prefHelper.clearUserAccountLicense();
        prefHelper.setAccount("");
        prefHelper.setAuthKey("");
        if (notifyUI) {
            context.sendBroadcast(new Intent(LoginConsts.LOGOUT_SUCCESS).setPackage(context.getPackageName()));
        }
    }
}
