/*
 * Answers policy questions about which VPN products and feature bits are on, settles the clash
 * between the local directpass product and cloud features, and edits the stored feature bitmask.
 * Every query goes through one VpnSqliteAdapter held in a static field, so getInstance must run
 * before any other method. In the bitmask, bits 1 and 2 are checked as cloud features and bits 4
 * and 8 as local ones, with 8 tied to directpass. setFeatures and setAllFeatures write it back,
 * inserting the record the first time and updating it afterwards.
 */
package com.pelsavio.vpn.dryamato.helper;

import android.content.Context;
import android.util.Log;

import com.pelsavio.vpn.common.VpnSqliteAdapter;

import java.util.ArrayList;

public class FeaturePolicyHelper {
    private static final String TAG = FeaturePolicyHelper.class.getSimpleName();
    private static Context context;
    private static VpnSqliteAdapter vsa;
    private static FeaturePolicyHelper helper = null;

    /**
     * The adapter and the single helper are created only on the first call; later calls just
     * replace the static context, so all callers share one instance.
     */
    public static FeaturePolicyHelper getInstance(Context ctx) {
        context = ctx;
        if (vsa == null) {
            vsa = VpnSqliteAdapter.getInstance(ctx);
            helper = new FeaturePolicyHelper();
        }
        return helper;
    }

    public boolean isLocalVPNHost() {
        // check if local Host is on
        return vsa.isLocalVPNEnabled();
    }

    public boolean isCloudVPNHost() {
        // check if cloud Host is on
        return vsa.isCloudVPNEnabled();
    }

    /**
     * Masks with 0xc, keeping bits 4 and 8: a stored 0x13 becomes 0 and gives false, while 0x19
     * becomes 8 and gives true.
     */
    public boolean isAnyLocalProducstEnabled() {
        int af = vsa.getCloudFeaures();
        af &= 0xc; // only check local VPN products
        boolean result = af > 0;
        Log.d(TAG, "convertFeature: " + af + "isAnyCloudProductsEnabled:" + result);
        return result;
    }

    /**
     * True as soon as any product row is enabled, whatever its mode; an empty list gives false.
     */
    public boolean isOlderLocalProductEnabled() {
        boolean result = false;
        ArrayList<VpnSqliteAdapter.ProductInfo> prodList = vsa.getProductList();
        for (VpnSqliteAdapter.ProductInfo p : prodList) {
            if(p.isEnable) {
                result = true;
                break;
            }

        }
        return result;
    }

    /**
     * Masks with 3, so only bits 1 and 2 decide: 0x18 gives 0 and false, 0x1a gives 2 and true.
     */
    public boolean isAnyCloudProductsEnabled() {
        int af = vsa.getCloudFeaures();
        af &= 3; // only check cloud VPN products
        boolean result = af > 0;
        Log.d(TAG, "convertFeature: " + af + "isAnyCloudProductsEnabled:" + result);
        return result;
    }

    public ArrayList<VpnSqliteAdapter.ProductInfo> getYamatoProductList() {
        return vsa.getProductList();
    }


    public boolean isSameModeProductFeaturesEneabled() {

        boolean isAnyCloudVPNFeaturesOn = vsa.isAnyVPNModeFeatureEnabled(true); // true cloud mode, false local mode
        boolean isAnyLocalVPNFeaturesOn = vsa.isAnyVPNModeFeatureEnabled(false); // true cloud mode, false local mode
        Log.d(TAG, "isAnyCloudVPNFeaturesOn:" + isAnyCloudVPNFeaturesOn + ", isAnyLocalVPNFeaturesOn:" + isAnyLocalVPNFeaturesOn);

        ArrayList<VpnSqliteAdapter.ProductInfo> cloudPList = vsa.getProductListByVPNMode(true);
        ArrayList<VpnSqliteAdapter.ProductInfo> localPList = vsa.getProductListByVPNMode(false);
        Log.d(TAG,"################################################");
        Log.i(TAG, "Get All Enabled Products !!");
        for( VpnSqliteAdapter.ProductInfo p : cloudPList) {
            Log.d(TAG,"cloud mode product:" + p.productName);
        }
        for( VpnSqliteAdapter.ProductInfo p : localPList) {
            Log.d(TAG,"local mode product:" + p.productName);
        }
        Log.d(TAG,"################################################");
        return false;
    }

    /**
     * Returns false only when cloud-mode and local-mode features are both on and some enabled
     * product's name contains directpass; every other case counts as compatible.
     */
    public boolean isCloudSupportedLocal() {
        boolean isAnyCloudVPNFeaturesOn = vsa.isAnyVPNModeFeatureEnabled(true); // true cloud mode, false local mode
        boolean isAnyLocalVPNFeaturesOn = vsa.isAnyVPNModeFeatureEnabled(false); // true cloud mode, false local mode

        if(isAnyCloudVPNFeaturesOn && isAnyLocalVPNFeaturesOn) { // 都是on  才考慮是否有衝突
            ArrayList<VpnSqliteAdapter.ProductInfo> localPList = vsa.getProductList();

            for (VpnSqliteAdapter.ProductInfo p : localPList) {
                if (p.productName.contains(FeatureGatherer.DP) && p.isEnable) {
                    return false;
                }
            }
        }
        return true;
    }
    // conflict only when the local feature and a cloud feature are both on
    public boolean isFeaturesConflict() {
        int af = vsa.getCloudFeaures();
        // Example: 9 (bits 8 and 1) is a conflict, while 8 alone or 3 alone is not.
        boolean result = ((af & 8)>0) && ((af & 3)>0);
        return result;
    }

    /**
     * Checks product rows rather than bits: true when any enabled product's name contains
     * directpass.
     */
    public boolean isOlderLocalFeatureConflict() {
        ArrayList<VpnSqliteAdapter.ProductInfo> prodList = vsa.getProductList();
        boolean isConflict = false;
        for(VpnSqliteAdapter.ProductInfo p : prodList) {
            if (p.isEnable && p.productName.contains(FeatureGatherer.DP)) {
                isConflict = true;
            }
        }
        Log.d(TAG,"isOlderLocalFeaturesConflict: "+isConflict);
        return isConflict;
    }


    /**
     * A conflict needs all three: the package name contains directpass, some feature bit is set,
     * and the VPN owner runs in cloud mode; currentPkg must not be null.
     */
    public boolean checkCurrentPkgConflict(String currentPkg) {
        int af = vsa.getCloudFeaures();
        VpnSqliteAdapter.ProductInfo product = vsa.getVPNOwner();
        boolean isCurrentPkgDPInstalled = currentPkg.contains(FeatureGatherer.DP);

        if (!isCurrentPkgDPInstalled) {
            return false;
        }
        if (af > 0 && product != null && product.isCloudMode) {
            Log.d(TAG,"current pkg:" + currentPkg + " , conflict ");
            return true;
        }
        return false;
    }

    public boolean isHostSupportDualVPNMode() {
        VpnSqliteAdapter.ProductInfo owner = vsa.getVPNOwner();
        if(owner == null ) {
            return false;
        }
        boolean result = false;
        // An owner at yamatoVersion 1.5 or above supports dual mode; with no owner the answer is
        // false.
        result = owner.yamatoVersion >= 1.5;
        Log.d(TAG,"owner: " + owner.productName +" yamato version:" + owner.yamatoVersion);
        return result;
    }

    /**
     * Stops at the first enabled directpass product, so the list holds at most one entry.
     */
    private ArrayList<VpnSqliteAdapter.ProductInfo> getConflictProductList() {
        ArrayList<VpnSqliteAdapter.ProductInfo> conflictProductList = new ArrayList<VpnSqliteAdapter.ProductInfo>();
        ArrayList<VpnSqliteAdapter.ProductInfo> options = vsa.getProductList();

        for (VpnSqliteAdapter.ProductInfo p : options) {
            if (p.productName.contains(FeatureGatherer.DP) && p.isEnable) {
                conflictProductList.add(p);
                break;
            }
        }
        return conflictProductList;
    }

    /**
     * Writes the enabled column as 0 for the product found by getConflictProductList; does nothing
     * when none is enabled.
     */
    public void checkNDisableConflictLocal() {
        ArrayList<VpnSqliteAdapter.ProductInfo> conflictProductList = getConflictProductList();
        for(VpnSqliteAdapter.ProductInfo p : conflictProductList) {
            vsa.updateProductEnable2DB(p.productName,0/*disabled*/,p.version);
        }
    }

    public boolean isUsedCloudFeatures() {
        int cloudProdfeatures = vsa.getCloudFeaures();
        Log.d(TAG, "isUsedCloudFeature, features:" + cloudProdfeatures);
        return cloudProdfeatures > 0;
    }


    private ArrayList<String> getLocalConflictFeaturesPkg() {
        ArrayList<String> conflictFeaturesList = new ArrayList<String>();
        conflictFeaturesList.add("directpass");
        return conflictFeaturesList;
    }

    /**
     * In local mode, disables the first product matching each conflict name and, for directpass,
     * also clears bit 8; in cloud mode it only clears bits 2 and 1, each call rereading and
     * rewriting the bitmask.
     */
    public void setConflictFeaturesDisable(boolean cloudMode) {

        ArrayList<String> conflictFeaturesList = getLocalConflictFeaturesPkg();
        ArrayList<VpnSqliteAdapter.ProductInfo> options = vsa.getProductList();

        if (!cloudMode) {
            for (String name : conflictFeaturesList) {
                for (VpnSqliteAdapter.ProductInfo p : options) {
                    if (p.productName.contains(name)) {
                        vsa.setEnableProduct2DB(p.productName, false/*disabled*/, p.version);
                        if (name.contains(FeatureGatherer.DP)) {
                            Log.d(TAG, "set conflict product: " + p.productName + " off");
                            setFeatures(8, false);
                        }
                        break;
                    }
                }
            }
        } else {
            setFeatures(2, false);
            setFeatures(1, false);
        }
    }

    public synchronized void setFeatures(int commandCode, boolean enabled) {
        Log.d(TAG, "[setFeatures] enabled:"+enabled+" commandCode:"+commandCode);
        int existingFeatures = vsa.getCloudFeaures();
        // Enabling ORs the bits in, disabling clears them: with 11 stored, setFeatures(8, false)
        // writes 3 and setFeatures(0x10, true) writes 27.
        int newFeatures = enabled?existingFeatures | commandCode:existingFeatures & ~commandCode;
        Log.i(TAG, "existing features: "+existingFeatures+", newFeatures:"+newFeatures);

        if (vsa.isCloudFeatuesRecord()) {
            Log.d("YAMATO_1.5", "isCloudFeatures exist");
            vsa.updateCloudFeature(newFeatures);
        } else {
            vsa.insertCloudFeature(newFeatures);
        }
        Log.i(TAG, "updated features: "+newFeatures);
    }

    /**
     * Replaces the whole bitmask with newFeatures instead of merging bits as setFeatures does.
     */
    public void setAllFeatures(int newFeatures) {
        Log.d(TAG, "[setAllFeatures]");
        if (vsa.isCloudFeatuesRecord()) {
            Log.d(TAG, "[setAllFeatures] isCloudFeatures exist");
            vsa.updateCloudFeature(newFeatures);
        } else {
            vsa.insertCloudFeature(newFeatures);
        }
        Log.i(TAG, "[setAllFeatures] set features: "+newFeatures);
    }

    public int getAllFeatures() {
        return vsa.getCloudFeaures();
    }

    /**
     * A missing owner, or any exception while reading it, is treated as not cloud mode.
     */
    public boolean isCloudModeHost() {
        boolean isCloud = false;
        try {
            VpnSqliteAdapter.ProductInfo owner =  vsa.getVPNOwner();
            if(owner != null) {
                isCloud = owner.isCloudMode;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "isCloudModeHost: " + isCloud);
        return isCloud;
    }
    /**
     * Keeps the first two dot-separated parts, so "1.5.3" becomes "1.5"; the version must contain
     * at least one dot or reading split[1] throws.
     */
    public String formattedProductMajorVersion(String version) {
        String[] split = version.split("\\.");
        String obj = split[0]+"."+split[1];
        Log.d(TAG,"formatVersion:" + obj);
        return obj;
    }
}
