package com.pelsavio.vpn.dryamato.helper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Patterns;

/**
 * The e-mail address of the device's first account that has one, used as the VPN account when the
 * product gives none; "" when there is none or the accounts can not be read.
 */
public class DeviceEmailFetcher {

    public static String getEmail(Context context) {
        try {
            for (Account account : AccountManager.get(context).getAccounts()) {
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                    return account.name;
                }
            }
        } catch (SecurityException e) {
            // no permission to read the accounts
        }
        return "";
    }
}
