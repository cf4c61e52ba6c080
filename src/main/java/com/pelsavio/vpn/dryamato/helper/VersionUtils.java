package com.pelsavio.vpn.dryamato.helper;

import android.content.Context;
import android.util.Log;

import com.pelsavio.vpn.common.VpnSqliteAdapter;

/**
 * Compares a product's VPN module with the one that owns the VPN now.
 */
public class VersionUtils {
    private static final String TAG = "VersionUtils";
    private static VersionUtils sInstance;
    private final Context mContext;

    private VersionUtils(Context context) {
        mContext = context;
    }

    public static synchronized VersionUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VersionUtils(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * True when another product owns the VPN with an older version, so pkgName (at version) is
     * to take it over. Versions compare part by part as numbers ("1.10" is newer than "1.9").
     */
    public boolean compareVpnOwner(String pkgName, String version) {
        VpnSqliteAdapter.ProductInfo owner = VpnSqliteAdapter.getInstance(mContext).getVPNOwner();
        if (owner == null || owner.version == null || pkgName.equals(owner.productName)) {
            return false;
        }
        String[] mine = version.split("\\.");
        String[] theirs = owner.version.split("\\.");
        for (int i = 0; i < Math.min(mine.length, theirs.length); i++) {
            int diff = Integer.parseInt(mine[i]) - Integer.parseInt(theirs[i]);
            if (diff != 0) {
                Log.d(TAG, "owner " + owner.productName + " " + owner.version + ", " + pkgName + " " + version);
                return diff > 0;
            }
        }
        return mine.length > theirs.length;
    }
}
