/*
 * Builds a list of default app policy items that mark specific installed packages for bypass, each
 * keyed by that package's uid. getInstance keeps one shared helper and replaces the static context
 * on every call. getDefaultPolicyList reads the package manager through that context, so
 * getInstance must have been called before a list is built.
 */
package com.pelsavio.vpn.providers.policy.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.pelsavio.vpn.common.data.PolicyItem;
import com.pelsavio.vpn.providers.policy.PolicyParser;

import java.util.ArrayList;

public class PolicyHelper {

    private final static String TAG="PolicyYamato";
    /**
     * Static and overwritten by each getInstance call, so the most recent caller's context is the
     * one used for package lookups.
     */
    private static Context ctx=null;
    private static PolicyHelper helper=null;

    public static PolicyHelper getInstance(Context c){
        ctx=c;
        if (helper==null)
            helper=new PolicyHelper();
        return helper;
    }

    private ArrayList<PolicyItem> getDefaultPolicyList(){

        ArrayList<PolicyItem> list= new ArrayList<PolicyItem>();
        // Goes through the application context, so the package manager does not depend on which
        // kind of Context was handed to getInstance.
        final PackageManager packageManager=ctx.getApplicationContext().getPackageManager();
        try {
            String pkg="com.whatsapp";
            String type="DirectPass";
            // A package that is not installed throws and is skipped; each package is looked up
            // on its own, so the list holds an item for every package that is installed.
            ApplicationInfo applicationInfo=packageManager.getApplicationInfo(pkg,0);

            int uid=applicationInfo.uid;
            Log.d(TAG,"whatsapp uid:"+uid);
            // Each item is an AppPolicy entry whose policy value is the ordinal of bypass, so
            // reordering ENUM_POLICY would change the number stored here.
            PolicyItem item=new PolicyItem(PolicyItem.TYPE_E.AppPolicy.toString(),type,PolicyParser.ENUM_POLICY.bypass.ordinal(),pkg,uid);
            list.add(item);
        }catch (PackageManager.NameNotFoundException nfe){
            nfe.printStackTrace();
            Log.d(TAG,"whatsapp: "+nfe.toString());
        }
        // The second package gets its own try block, so a failed lookup here keeps the item
        // already added for the first.
        try {
            String type="DirectPass";
            String pkg="com.linkedin.android";
            ApplicationInfo applicationInfo=packageManager.getApplicationInfo(pkg,0);
            Log.d(TAG,"linkedin uid:"+applicationInfo.uid);
            PolicyItem item=new PolicyItem(PolicyItem.TYPE_E.AppPolicy.toString(),type,PolicyParser.ENUM_POLICY.bypass.ordinal(),pkg,applicationInfo.uid);
            list.add(item);
        }catch (PackageManager.NameNotFoundException nfe){
            nfe.printStackTrace();
            Log.d(TAG,"whatsapp: "+nfe.toString());
        }

        return list;
    }

    public void updateDefalut(){

    }

}
