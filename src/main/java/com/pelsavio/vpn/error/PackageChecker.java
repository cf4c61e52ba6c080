/*
 * Decides whether this device can run the VPN, and offers small device, certificate and app
 * queries. isVPNComponentsExist is the entry point: it rejects API levels below 14, checks for the
 * system VPN consent activity before Lollipop, then requires usable external storage, a device not
 * on the block list, the primary user, and no stored detection result of 2 for this module
 * version. The block list starts from static entries and is extended with the list YamatoGlobal
 * stores in the app's files. isTrustedCertExist compares a given PEM root CA with the user CA
 * certificates from TrustedCertificateManager.
 */
package com.pelsavio.vpn.error;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.pelsavio.vpn.common.VersionInfo;
import com.pelsavio.vpn.common.data.PolicyItem;
import com.pelsavio.vpn.global.YamatoGlobal;
import com.pelsavio.vpn.utils.PermissionUtils;

import java.io.File;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.strongswan.android.logic.TrustedCertificateManager;

public class PackageChecker {
    private static final String TAG = "PackageChecker";
    /**
     * Entries have the MANUFACTURER-MODEL form built by getMyDeviceInfo(false). The list is shared
     * by the whole process and only grows, since updateBlockDeviceList adds entries and nothing
     * removes them.
     */
    private static ArrayList<String> blockDeviceList = new ArrayList<String>();

    static {
        blockDeviceList.add("KYOCERA-WX04K");
        blockDeviceList.add("KYOCERA-KYL22");
        blockDeviceList.add("KYOCERA-KYY22");
        blockDeviceList.add("asus-ME371MG");
        blockDeviceList.add("Sony-D2005");
        blockDeviceList.add("Sony-ST26i-16");
        blockDeviceList.add("samsung-SCL24");
    }

    public static boolean isVPNComponentsExist(Context ctx) {
        Log.d(TAG,"API SDK VERSION "+Build.VERSION.SDK_INT);

        // VpnService exists only from API 14, so older devices are rejected before any other
        // check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // API level 14 == Build.VERSION_CODES.ICE_CREAM_SANDWICH
            Log.d(TAG, "API SDK VERSION " + Build.VERSION.SDK_INT + " < 14");


            return false;
        }

        boolean vpnClassExist = true;
        // The consent dialog is looked up only before Lollipop; from Lollipop on vpnClassExist
        // stays true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                // the following packageName can't be deleted, keep it.
                Package vpnPackage = Package.getPackage("com.android.vpndialogs");
                
                // prepare returns null when this app already holds VPN consent, which leaves
                // vpnClassExist true; otherwise its intent leads to the package searched for a
                // ConfirmDialog activity.
                Intent vpnIntent = VpnService.prepare(ctx);
                
                if (vpnIntent != null) {
                    List<ResolveInfo> actList = getAppActivities(ctx, vpnIntent);
                    vpnClassExist = isActivityExist(actList, "ConfirmDialog");
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure in the lookup, including a throw from prepare, counts as missing
                // components.
                vpnClassExist = false;
            }
        }

        Log.i(TAG, "Class: VPN related class is eixisting (" + String.valueOf(vpnClassExist) + ")");

        boolean result = vpnClassExist;

        if (vpnClassExist) {
            // The && chain short-circuits, so the block-list file is read only after storage
            // passes, and checks after the first failing one are skipped.
            result = isExternalStorageAvailable(ctx) && !isDeviceNotSupport(ctx) && !isUserNotSupport(ctx) 
                    && (isDeviceSupportAfterDetection(ctx));
        }
        return result;
    }

    private static boolean isDeviceNotSupport(Context ctx) {
        boolean isAboveJB = false;
        try {
            // Example: manufacturer Sony and model D2005 give Sony-D2005, which matches a static
            // entry; matching ignores case. An exception leaves the result false, so errors count
            // as not blocked.
            String currentDeviceInfo = getMyDeviceInfo(false);
            Log.d(TAG, "current device info : " + currentDeviceInfo);
            boolean isBlocked = false;
            String blockDeviceName = "";
            // Merging the stored list first means a device written to file by YamatoGlobal is
            // caught on this same call.
            updateBlockDeviceList(ctx);
            for (String item : blockDeviceList) {
                if (item.equalsIgnoreCase(currentDeviceInfo)) {
                    isBlocked = true;
                    blockDeviceName = item;
                }
            }
            if (isBlocked) {
                isAboveJB = true;
                Log.e(TAG, "this device MANUFACTURER and BRAND is in the blocking device list :" + blockDeviceName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAboveJB;
    }

    private static void updateBlockDeviceList(Context ctx) {
        ArrayList<PolicyItem> blockDeviceListFromFile = YamatoGlobal.getDeviceBlockListFromFile(ctx);
        if (blockDeviceListFromFile == null) {
            Log.e(TAG, "block device list is null ");
            return;
        }
        for (PolicyItem item : blockDeviceListFromFile) {
            Log.d(TAG, "block device: " + item.getItem());
            // contains is case sensitive, so an entry differing only in case is added again;
            // matching ignores case anyway.
            if (!blockDeviceList.contains(item.getItem())) {
                blockDeviceList.add(item.getItem());
            }
        }
    }

    /**
     * Returns false only when the stored module string equals the current full version and the
     * stored result is 2. After an update changes the version string, the same stored 2 no longer
     * matches and the method returns true. Missing keys read as an empty string and 0, and a
     * result of 0 alone gives true.
     */
    private static boolean isDeviceSupportAfterDetection(Context ctx) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        String preModule = sharedPref.getString("IS_SUPPORT_VPN_MODULE_KEY", "");
        String currentModule = VersionInfo.getFullVerString();
        Log.d(TAG, "preModule : " + preModule + " currentModule : " + currentModule);
        // not supported only when the current module already detected result 2 for this device
        boolean isSupportVpn = currentModule.equals(preModule)
                && (sharedPref.getInt("IS_SUPPORT_VPN_RESULT_KEY", 0) == 2) ? true : false;

        Log.d(TAG, "isDeviceSupportAfterDetection ? " + !isSupportVpn);
        return !isSupportVpn;
    }

    private static boolean isUserNotSupport(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            UserManager mUserManager = (UserManager) ctx.getSystemService("user");
            if (mUserManager != null) {
                long userSerialNumber = mUserManager.getSerialNumberForUser(android.os.Process.myUserHandle());
                Log.d(TAG, "userSerialNumber = " + userSerialNumber);        
                // A serial number above 0 is taken as a user other than the primary one and
                // rejected; below API 17 no check is made.
                if (userSerialNumber > 0L) {
                    Log.e(TAG, "VPN only support the primary user");
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean isExternalStorageAvailable(Context ctx) {
        File externalFolder = null;
        // Starts true, so the result is true without the permission, and also when an exception
        // leaves externalFolder null.
        boolean isExternalStorageAvailable = true;

        if (PermissionUtils.isGrantedVpnRelatedPermissions(ctx)) {
            try {
                // The result is whether the yamato folder exists after mkdir, which is false when
                // external storage cannot be written.
                String strDirs = Environment.getExternalStorageDirectory() + File.separator + "yamato";
                externalFolder = new File(strDirs);
                if (!externalFolder.exists()) {
                    externalFolder.mkdir();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (externalFolder != null) {
                isExternalStorageAvailable = externalFolder.exists();
            }

            Log.i(TAG, "is External Storage Available  (" + String.valueOf(isExternalStorageAvailable) + ")");
        } else {
            Log.i(TAG, " without permission, always return true");
        }

        return isExternalStorageAvailable;
    }

    /**
     * Resolves the packages that handle the intent, then queries activities with an intent naming
     * only that package. Each loop pass replaces appActivities, so the result belongs to the last
     * resolved package; with none resolved it is null, which isActivityExist treats as no
     * activity.
     */
    private static List<ResolveInfo> getAppActivities(Context ctx, Intent intent) {
        List<ResolveInfo> appActivities = null;
        PackageManager packageManager = ctx.getPackageManager();
        List<ResolveInfo> availables = packageManager.queryIntentActivities(intent, 0);
        final int size = availables.size();
        String pkgName;
        for (int i = 0; i < size; i++) {
            ResolveInfo ri = availables.get(i);
            pkgName = ri.activityInfo.packageName;
            Intent intentByPackage = new Intent();
            intentByPackage.setPackage(pkgName);
            appActivities = packageManager.queryIntentActivities(intentByPackage, 0);
        }

        if (appActivities != null) {
            Log.i(TAG, "activity size:" + appActivities.size());
        }
        return appActivities;
    }

    private static boolean isActivityExist(List<ResolveInfo> actList, String actName) {
        boolean isActExist = false;
        if (actList != null) {
            for (ResolveInfo actInfo : actList) {
                Log.i(TAG, "activity name:" + actInfo.activityInfo.name);
                // Substring match, so a fully qualified class name containing actName counts.
                if (actInfo.activityInfo.name != null && actInfo.activityInfo.name.contains(actName)) {
                    isActExist = true;
                    break;
                }
            }

        } else {
            Log.e(TAG, "activity(" + actName + ") is null");
        }

        return isActExist;
    }

    /**
     * Both sides have all newlines removed, so the caller's PEM may wrap its Base64 at any width
     * but must otherwise match convertToPem's header, footer and text. The caller's bytes are
     * decoded with the platform default charset. A failure reading the store or encoding a
     * certificate ends the search with false.
     */
    public static boolean isTrustedCertExist(byte[] currentDeviceRootCA) {
        Log.d(TAG, "check is trusted yamato rootCA already exist");
        boolean isExist = false;
        try {
            TrustedCertificateManager trustedCertManager = TrustedCertificateManager.getInstance();
            Hashtable<String, X509Certificate> users = trustedCertManager.getUserCACertificates(false);
            Log.d(TAG, "cert size:" + users.size());
            Enumeration<X509Certificate> certs = users.elements();
            try {
                while (certs.hasMoreElements()) {
                    X509Certificate cert = certs.nextElement();
                    String currentCert = new String(currentDeviceRootCA).replace("\n", "");
                    String trustedCert = convertToPem(cert).replace("\n", "");
                    if (currentCert.equals(trustedCert)) {
                        isExist = true;
                        break;
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isExist) {
            Log.d(TAG, "yamato rootCA already exist");
        } else {
            Log.d(TAG, "yamato rootCA not exist");
        }
        return isExist;
    }

    private static String convertToPem(X509Certificate cert) throws CertificateEncodingException {
        byte[] derEncoding = cert.getEncoded();
        // Base64.DEFAULT wraps lines and ends with a newline, which puts the footer on its own
        // line.
        return "-----BEGIN CERTIFICATE-----\n" + new String(Base64.encode(derEncoding, Base64.DEFAULT)) + "-----END CERTIFICATE-----";

    }

    public static boolean isDeviceScreenOn(Context mContext) {
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    /**
     * Production unless a charon.lvl file exists in the yamato folder; YamatoGlobal uses this to
     * pick the policy URL.
     */
    public static boolean isProduction() {
        String filePath = Environment.getExternalStorageDirectory() + File.separator + "yamato" + File.separator + "charon.lvl";
        File localConfigFile = new File(filePath);
        return !localConfigFile.exists();
    }

    public static boolean isAppRunning(Context context, String packageName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = manager.getRunningAppProcesses();
        boolean result = false;
        for (int i = 0; i < runningApps.size(); ++i) {
            // Exact comparison, so a process named with a suffix such as pkg:remote does not
            // count.
            if (runningApps.get(i).processName.equals(packageName)) {
                result = true;
            }
        }
        Log.e(TAG,"is "+packageName+" running:"+String.valueOf(result));
        return result;
    }

    public static String getMyDeviceInfo(boolean isWithSDK) {
        String result = "";
        if (isWithSDK) {
            // Example with SDK: Sony-D2005 | 19-armeabi-v7a; without it only Sony-D2005, the form
            // used for block-list matching.
            result = Build.MANUFACTURER + "-" + Build.MODEL + " | " + Build.VERSION.SDK_INT + "-" + Build.CPU_ABI;
        } else {
            result = Build.MANUFACTURER + "-" + Build.MODEL;
        }
        return result;
    }

  
    public static boolean isPermissionDenied(Context context) {
        // Passes on PermissionUtils.checkPermission's answer for WRITE_EXTERNAL_STORAGE unchanged.
        return PermissionUtils.checkPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    
}
