/*
 * Keeps a list of app and domain policy items, resolving each app's package name to a UID through
 * the PackageManager and each domain to one IP address string. initialize registers a package
 * add/remove receiver, and updateList only fills the list after that has happened. The receiver
 * keeps app UIDs current: it sets a matching item's UID when a package is installed and sets it to
 * -1 when the package is removed. All list changes run under a lock on the class object, and each
 * one ends by passing the whole list to updatePolicyToVpn.
 */
package com.pelsavio.vpn.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.pelsavio.vpn.common.data.PolicyItem;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class TmVpnPolicyManager {
    private final static String TAG = "PolicyManager";

    /**
     * Static and guarded by the class lock, so it is shared by every instance. Once one instance
     * has registered its receiver, initialize on a second instance returns early without
     * registering its own receiver.
     */
    private static boolean initialized = false;
    private Context context;
    private PackageChangeReceiver receiver;
    static ArrayList<String> adBlockAppList = new ArrayList<>();

    static{
        adBlockAppList.add("flipboard.app");
    }

    /**
     * Rebuilt from scratch by updateList. App items are the caller's own objects, added as they
     * are. Domain items are new objects that hold the resolved address in place of the host name.
     */
    private final  List<PolicyItem> mPolicyList = new ArrayList<>();

    public TmVpnPolicyManager(Context applicationContext) {
        context = applicationContext;
        receiver = new PackageChangeReceiver();
    }

    private void printItem(PolicyItem item) {
        Log.i(TAG, "PolicyItem:" + item);

    }

    /**
     * Linear scan that returns the first item whose name equals the given one, or null if none
     * does. Because domain items store an address, a package name can only match app items.
     */
    private PolicyItem findItem(String name) {
        for (PolicyItem item : mPolicyList) {
            if (name.equals(item.getItem())) {
                printItem(item);
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the first item carrying this UID, or null if none does.
     */
    private PolicyItem findItem(int uid) {
        for (PolicyItem item : mPolicyList) {
            if (uid == item.getUID()) {
                printItem(item);
                return item;
            }
        }
        return null;
    }

    /**
     * On ADDED, the item named after the package takes the new UID. On REMOVED, the item holding
     * that UID gets -1 so it no longer matches any app. Any other action changes nothing, but the
     * list is still pushed.
     */
    private void updateSingleItem(String packageName, int uid, String action) {
        Log.i(TAG, "updateSingleItem package name:" + packageName + ", uid:" + uid);

        synchronized (TmVpnPolicyManager.class) {
            if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                PolicyItem p = findItem(packageName);
                if (p != null) {
                    p.setUID(uid);
                }
            }  else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                PolicyItem p = findItem(uid);
                if (p != null) {
                    p.setUID(-1);
                }
            }

            updatePolicyToVpn(UpdateType.ALL);
        }
    }

    public void initialize() {
        synchronized (TmVpnPolicyManager.class) {
            if (initialized) {
                return;
            }

            Log.i(TAG, "initialize");

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addDataScheme("package");

            context.registerReceiver(receiver, filter);

            initialized = true;
        }
    }

    public void uninitialize() {
        synchronized (TmVpnPolicyManager.class) {
            if (!initialized) {
                return;
            }

            Log.i(TAG, "uninitialize");

            context.unregisterReceiver(receiver);

            initialized = false;
        }
    }

    public boolean validateList(String rawList, String key) {
        return true;
    }

    /**
     * Replaces the entire list, and does nothing if initialize has not run. For example, an
     * AppPolicy item for an installed package gets that package's UID, while one for a package
     * that is not installed is kept with UID -1 so a later ADDED broadcast can fill it in. Items
     * of any type other than AppPolicy or Domain are dropped.
     */
    public void updateList(ArrayList<PolicyItem> policyList) {

        Log.d(TAG, "updateList");
        for (PolicyItem pp : policyList) {
            Log.d(TAG, "[updateList] item group:"+pp.getGroup()+ "Policy:"+pp.getPolicy() + " TYPE:" + pp.getType() + " UID:" + pp.getUID());
        }

        synchronized (TmVpnPolicyManager.class) {
            Log.i(TAG, "updateList initialized:" + initialized);

            if (!initialized) {
                return;
            }

            PackageManager yamatoPkgMgr = context.getApplicationContext().getPackageManager();
            mPolicyList.clear();

            for (PolicyItem item : policyList) {

                // The type is stored as a string, so it is compared against the enum constant's
                // name.
                if (item.getType().equals(PolicyItem.TYPE_E.AppPolicy.toString())) {
                    try {
                        ApplicationInfo userPolicyAppInfo = yamatoPkgMgr.getApplicationInfo(item.getItem(), 0);
                        item.setUID(userPolicyAppInfo.uid);
                        Log.d(TAG, "item name : " + item.getItem() + ", uid : " + userPolicyAppInfo.uid);
                    } catch (PackageManager.NameNotFoundException me) {
                        item.setUID(-1);
                    }

                    mPolicyList.add(item);

                } else if (item.getType().equals(PolicyItem.TYPE_E.Domain.toString())) {

                    try {
                        // Blocks on a host name lookup while the class lock is held. getByName
                        // yields a single address, and a failed lookup drops the item from the
                        // list.
                        InetAddress address = InetAddress.getByName(item.getItem());
                        Log.d(TAG, "item name : " + item.getItem() + ", address : " + address.getHostAddress());

                        PolicyItem onePI = new PolicyItem(item.getType(), item.getGroup(), item.getPolicy(), address.getHostAddress());
                        mPolicyList.add(onePI);
                    } catch (UnknownHostException e) {
                        Log.e(TAG, "item name : " + item.getItem() + ", lookup failed");
                    }
                }
            }

            updatePolicyToVpn(UpdateType.ALL);

        }
    }

    public void appendNUpdateList(ArrayList<PolicyItem> policyList) {

    }

    private enum UpdateType {
        APP_POLICY,
        DOMAIN,
        ALL
    }

    private void updatePolicyToVpn(UpdateType update) {
    }

    /**
     * A REMOVED broadcast with EXTRA_REPLACING set is ignored, because that broadcast belongs to a
     * package update, and the item keeps its UID. ADDED is handled whether or not it is part of an
     * update.
     */
    private final class PackageChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {

                String action = intent.getAction();
                if (action != null) {
                    Log.i(TAG, "onReceive " + action);

                    if (action.equals(Intent.ACTION_PACKAGE_ADDED) ||
                            (action.equals(Intent.ACTION_PACKAGE_REMOVED) &&
                                    !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))) {
                        // Defaults to -1 when the broadcast carries no UID.
                        int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
                        // For a removal, updateSingleItem matches only on the UID, so this name is
                        // used only for ADDED.
                        String name = context.getPackageManager().getNameForUid(uid);

                        updateSingleItem(name, uid, action);
                    }
                }
            }
        }
    }
}
