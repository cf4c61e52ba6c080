/*
 * Keeps product codes for packages and works out which of them the stored feature bitmask enables.
 * addProductCode records a package's code both in the static productMapping, shared by every
 * instance, and in the database. getProductCodeList reads the database rows and keeps those with a
 * nonzero code whose package is installed. It then filters them through shouldEnableProduct
 * against the stored bitmask.
 */
package com.pelsavio.vpn.dryamato.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.pelsavio.vpn.common.VpnSqliteAdapter;
import com.pelsavio.vpn.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProductsGatherer {
    private static final String TAG = ProductsGatherer.class.getSimpleName();

    public static HashMap<String,Integer> productMapping = new HashMap<String,Integer> ();
    private Context context;
    public ProductsGatherer(Context context) {
        this.context = context;
    }

    public void addProductCode(String pkgName, int productCode) {
        Log.d(TAG,"addProductCode:" + pkgName + " code: "+ productCode);
        productMapping.put(pkgName, productCode);
        VpnSqliteAdapter vsa = VpnSqliteAdapter.getInstance(context);
        vsa.updateProductCode(pkgName, productCode);
    }

    /**
     * Codes come back as strings in database order; rows with code 0 are only logged and skipped.
     */
    public ArrayList<String> getProductCodeList(){
        ArrayList<String> enabledProductCodes = new ArrayList<String>();
        VpnSqliteAdapter vsa = VpnSqliteAdapter.getInstance(context);
        ArrayList<VpnSqliteAdapter.ProductInfo> options = vsa.getProductList();
        int dbFeatures = vsa.getCloudFeaures();
        for (VpnSqliteAdapter.ProductInfo p : options) {
            Log.d(TAG, "product : " + p.productName);
            if ( p.productCode != 0 ) {
                if (isAppInstalledDevice(p.productName)) {
                    if (shouldEnableProduct(p.productCode, dbFeatures)) {
                        enabledProductCodes.add(String.valueOf(p.productCode));
                    }
                }
            } else {
                Log.d(TAG, "pkg:"+p.productName+" , productCode:"+ p.productCode);
            }

        }
        Log.d(TAG,"productCodeList length:" + enabledProductCodes.size());

        return enabledProductCodes;
    }

    /**
     * Maps each known product code to its feature bits: 2 to bit 1, 6 to bit 0x10 or 0x20, 7 to
     * bit 0x40, and any other code to false with a warning.
     */
    private boolean shouldEnableProduct(int cp_code, int dbFeatures) {
        boolean rtn = false;
        boolean tmpBool = false;
        switch (cp_code) {
            case 2:
                tmpBool = (dbFeatures & 1) != 0;
                rtn =  tmpBool;
                break;
            // The result then goes through shouldEnableServerCompress: with bit 2 set but the
            // compress preference off, it is enabled only when the network type is 4, so a stored
            // 2 on another network type gives false.
            case 5: // Compress
                tmpBool = (dbFeatures & 2) != 0 || PreferenceUtils.getCompress(context);
                rtn = (FeatureGatherer.shouldEnableServerCompress(context, tmpBool));
                break;
            case 6:
                tmpBool = (dbFeatures & 0x30) != 0; // ad blocking, anti tracking
                rtn = tmpBool;
                break;
            case 7:
                tmpBool = (dbFeatures & 0x40) != 0;
                rtn = tmpBool;
                break;
            default:
                Log.w(TAG, "[shouldEnableProduct] unhandled product code: "+ cp_code);
                break;
        }
        Log.d(TAG,"[shouldEnableProduct] return: "+rtn);
        return rtn;
    }

    private boolean isAppInstalledDevice(String pkgName) {
        boolean rtn = false;
        // Queries the full installed-application list on every call, so getProductCodeList makes
        // one such query for each product with a nonzero code.
        List<ApplicationInfo> mlist = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo ai : mlist) {
            if (ai.packageName != null && ai.packageName.equals(pkgName)) {
                rtn = true;
                break;
            }
        }
        Log.d(TAG, "isAppInstalledDevice pkgName: " + pkgName + " , result:" + rtn);
        return rtn;
    }
}
