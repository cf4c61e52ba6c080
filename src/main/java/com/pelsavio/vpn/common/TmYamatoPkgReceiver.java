/*
 * Reacts to a package-replaced broadcast, but only when the VPN components are present. If the
 * replaced package is listed as an enabled product in the VPN database, it marks that product
 * disabled and broadcasts a reload request naming the package. onReceive stores the context in
 * mContext, which disableProduct depends on, so disableProduct must not be called before onReceive
 * has run.
 */
package com.pelsavio.vpn.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelsavio.vpn.error.PackageChecker;

import java.util.ArrayList;

public class TmYamatoPkgReceiver extends BroadcastReceiver {
    private static final String TAG = "YamatoPkgRecv";

    private Context mContext;
    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;

        if( !PackageChecker.isVPNComponentsExist(context)){
            return;
        }

        if (intent == null){
            return;
        }

        String action = intent.getAction();

        if ( null == action){
            return;
        }

        if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {

            String packageName = intent.getDataString();
            // Strips the scheme from the intent data, e.g. "package:com.example.app" becomes
            // "com.example.app".
            packageName = packageName.replace("package:", "").trim();

            Log.e(TAG, "pkg removed or update : " + packageName);
            disableProduct(packageName);
        }
    }

    public void disableProduct(final String pkgName) {
        VpnSqliteAdapter sqliteAdapter = VpnSqliteAdapter.getInstance(mContext);
        if(null == sqliteAdapter){
            Log.e(TAG, "VpnSqliteAdapter is null");
            return;
        }

        boolean needUpdateDB = false;

        // The database write and the broadcast happen only when an enabled entry has exactly this
        // name. A package that is already disabled or not listed causes no change.
        ArrayList<VpnSqliteAdapter.ProductInfo> productInfoList = sqliteAdapter.getProductList();
        if ( productInfoList != null  ) {
            for (final VpnSqliteAdapter.ProductInfo productInfo : productInfoList) {
                if ( productInfo != null && productInfo.productName != null
                        && productInfo.productName.equals(pkgName) && productInfo.isEnable) {
                    needUpdateDB = true;
                    break;
                }
            }
        }

        if ( needUpdateDB ){
            // disable in database

            sqliteAdapter.setEnableProduct2DB(pkgName, false, VersionInfo.getFullVerString());


            // ask for the settings to be reloaded from db

            final String RELOAD_ACTION = "com.pelsavio.vpn.nginx.RELOAD";
            final String KEY_PRODUCT_PKG = "KEY_PRODUCT_PKG";

            // The broadcast is implicit: it sets an action but no target, and carries the package
            // name under KEY_PRODUCT_PKG.
            Intent i = new Intent();
            i.setAction(RELOAD_ACTION);
            i.putExtra(KEY_PRODUCT_PKG, pkgName);
            mContext.sendBroadcast(i);

        }
    }
}
