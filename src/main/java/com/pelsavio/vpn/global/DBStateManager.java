/*
 * Answers package questions for a given Context and keeps the product table of VpnSqliteAdapter in
 * step with installed apps. resetDBStateByCheckingRunningProcess walks the stored products and
 * disables each enabled one whose package is missing or stopped. isPackageInstalled,
 * getPackageNames and getPackages query the PackageManager directly, the last through
 * getInstalledApps, which fills PInfo records. The Context given to the constructor is used by
 * every instance method.
 */
package com.pelsavio.vpn.global;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Debug;
import android.util.Log;

import com.pelsavio.vpn.common.VpnSqliteAdapter;

import java.util.ArrayList;
import java.util.List;

public class DBStateManager {
	private static final String TAG = "DBStateManager";
	private Context ctx = null;
	
	public DBStateManager(Context ctx){
	  this.ctx = ctx;
	}
    /**
     * Returns true if at least one product row was disabled. Inside the module's own test package
     * the reset is skipped and false is returned.
     */
    public boolean resetDBStateByCheckingRunningProcess(){
        boolean isChanged = false;
        
        String pkgName = ctx.getPackageName();
        if(pkgName.equals("com.pelsavio.vpn.module")){
            Log.d(TAG,"testing app, don't do reset db state");
            return isChanged;
        }

        PackageManager packageManager = ctx.getPackageManager();
        VpnSqliteAdapter mVpnSqliteAdapter = VpnSqliteAdapter.getInstance(ctx);
        ArrayList<VpnSqliteAdapter.ProductInfo> productList = mVpnSqliteAdapter.getProductList();
        if(productList != null && productList.size()>0){
            for(VpnSqliteAdapter.ProductInfo info : productList){
                if(info.isEnable){
                   boolean isRunning = false;                    
                    try {
                        // NameNotFoundException leaves isRunning false, so an enabled product
                        // whose package was uninstalled is disabled as well.
                        ApplicationInfo pkginfo = packageManager.getApplicationInfo(info.productName, 0);
                        // an installed package that is not in the stopped state counts as running
                        if ((pkginfo.flags & ApplicationInfo.FLAG_STOPPED) != ApplicationInfo.FLAG_STOPPED) {
                            isRunning = true;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    if(!isRunning){
                        Log.d(TAG,"not running, set to false pkg : "+info.productName);
                        // Only the enable flag changes; the stored version is written back as it
                        // was.
                        mVpnSqliteAdapter.setEnableProduct2DB(info.productName, false, info.version);
                        isChanged = true;
                    }
                }

            }

        }

        return isChanged;
    }
    
    public boolean isPackageInstalled(String packagename) {
    	// Pss is logged on entry and on each exit to track memory use. A found package returns
    	// true; not-found or any other exception returns false.
    	Log.d(TAG, "[DUMP Enter isPackageInstalled] Pss:" + Debug.getPss());
    	PackageManager pm = ctx.getApplicationContext().getPackageManager();
    	try {
    		@SuppressWarnings("unused")
            ApplicationInfo info = pm.getApplicationInfo(packagename, 0);
    		Log.d(TAG, "[isPackageInstalled] package: " + packagename + "  is installed.");
    		Log.d(TAG, "[DUMP Leave isPackageInstalled] Pss:" + Debug.getPss());
    		return true;
    	} catch (PackageManager.NameNotFoundException e) {
    		Log.d(TAG, "[isPackageInstalled] package: " + packagename + "  is not installed.");
    		Log.d(TAG, "[DUMP Leave isPackageInstalled] Pss:" + Debug.getPss());
    		return false;
    	} catch (Exception e){
    		e.printStackTrace();
    		Log.d(TAG, "[DUMP Leave isPackageInstalled] Pss:" + Debug.getPss());
    		return false;
    	}
        
    }

    public ArrayList<PInfo> getPackages() {
        // Returns the list from getInstalledApps(false), so system packages and those without a
        // versionName are left out.
        ArrayList<PInfo> apps = getInstalledApps(false); /* false = no system packages */
        final int max = apps.size();
        for (int i = 0; i < max; i++) {
        }
        return apps;
    }
    
    public ArrayList<String> getPackageNames() {
    	Log.d(TAG, "[DUMP Enter getPackageNames] Pss:" + Debug.getPss());
        ArrayList<String> apps = new ArrayList<String>();
        final PackageManager pm = ctx.getPackageManager();
        // Keeps only packages that have a launch intent, meaning apps a launcher can start; system
        // apps are included here.
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if (pm.getLaunchIntentForPackage(packageInfo.packageName) != null) {
                apps.add(packageInfo.packageName);
            }
        }

      Log.d(TAG, "[DUMP Leave getPackageNames] Pss:" + Debug.getPss());
      return apps;
    }

    private ArrayList<PInfo> getInstalledApps(boolean getSysPackages) {
        ArrayList<PInfo> res = new ArrayList<PInfo>();        
        List<PackageInfo> packs = ctx.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            // With getSysPackages false, packages without a versionName and those flagged
            // FLAG_SYSTEM are skipped; updated system apps keep FLAG_SYSTEM and are skipped too.
            if (!getSysPackages && (p.versionName == null
                    || (p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)) {
                continue;
            }
            PInfo newInfo;
            // A failure loading the label or icon of one package drops only that package, and the
            // loop goes on.
            try {
                newInfo = new PInfo();
                newInfo.appname = p.applicationInfo.loadLabel(ctx.getPackageManager()).toString();
                newInfo.pname = p.packageName;
                newInfo.versionName = p.versionName;
                newInfo.versionCode = p.versionCode;
                newInfo.icon = p.applicationInfo.loadIcon(ctx.getPackageManager());                
                res.add(newInfo);
            } catch (Exception e) {
                Log.e("DBStateManager", "get info falied");
            }
            
        }
        return res;
    }
    
    /**
     * Plain record of one app; defaults are empty strings, 0 and a null icon, and getInstalledApps
     * sets every field.
     */
    public static class PInfo {
        public String appname = "";
        public String pname = "";
        public String versionName = "";
        public int versionCode = 0;
        public Drawable icon=null;
       
    }
}
