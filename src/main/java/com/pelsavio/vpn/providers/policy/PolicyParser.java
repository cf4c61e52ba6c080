/*
 * Converts policy JSON into a flat list of PolicyItem records of type key, group key, policy
 * ordinal and item key. It walks the AppPolicy, Domain and Device sections, then each group, then
 * each item, and maps the item's action string to an ENUM_POLICY ordinal. AppPolicy groups are
 * filtered by the TMMS and DirectPass product flags held statically in NginxConfigureTask, and the
 * system browser may be appended as a DirectPass proxy item. Parse errors are caught, so callers
 * get whatever items were collected before the failure. The Version value is read separately.
 */
package com.pelsavio.vpn.providers.policy;

import android.content.Context;
import android.util.Log;

import com.pelsavio.proxy.nginx.NginxConfigureTask;
import com.pelsavio.vpn.common.data.PolicyItem;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PolicyParser {
    /**
     * Items store the ordinal, so bypass is 0, proxy 1 and block 2. Reordering these constants
     * changes the stored policy values. The parser assigns only the first three.
     */
    public enum ENUM_POLICY {
        bypass,   /* 直接接続 */
        proxy,    /* 経由通信 */
        block,    /* 遮断 */
        default_policy
    }

    private static final String TAG = "PolicyParser";

    /**
     * An empty name disables the browser append.
     */
    private String systeBrowserPackageName = "";

    public void setSysteBrowserPackageName(String _systeBrowserPackageName) {
        this.systeBrowserPackageName = _systeBrowserPackageName;
    }

    /**
     * With isOnlyDeviceList true, only the Device section is read and no browser is appended.
     * Example: {"AppPolicy":{"Global":{"a.b":{"action":"bypass"}}}} yields one item
     * ("AppPolicy","Global",0,"a.b"), plus the browser item when enabled. On a JSON error, items
     * parsed before it are kept and returned.
     */
    public ArrayList<PolicyItem> parsePolicyList(Context context, String jsonObj, boolean isOnlyDeviceList) {
        Log.d("PolicyManager", "parsePolicyList: jsonObj:"+jsonObj+" isOnlyDeviceList: "+isOnlyDeviceList);

        Log.d(TAG, "is only update device list : " + isOnlyDeviceList);
        ArrayList<PolicyItem> policyItemList = new ArrayList<>();
        try {
            JSONObject policyListJSONObj = new JSONObject(jsonObj);

            Iterator<String> keysIter = policyListJSONObj.keys();

            if(!isOnlyDeviceList) {
                Log.d(TAG, "enable TMMS : " + NginxConfigureTask.enableTMMS + " enable DP : " + NginxConfigureTask.enableDP);
            }

            while (keysIter.hasNext()) {
                // an unknown action keeps the last policy seen under this type key
                int policy = -1;
                // policy resets to -1 for each type key, so an unknown action on the first item of
                // a section produces -1.
                String typeKey = keysIter.next();
                Log.d(TAG, "typeKey : " +typeKey);
                // Any other top-level key, such as Version or NextCheck, is skipped.
                if (typeKey.equals("AppPolicy") || typeKey.equals("Domain") || typeKey.equals("Device")) {
                    if(isOnlyDeviceList && !typeKey.equals("Device")) {
                        continue;
                    }
                    // getJSONObject throws if the value is not an object. That ends the whole
                    // parse, including the browser append.
                    JSONObject typeKeyPolicyListJSONObj = policyListJSONObj.getJSONObject(typeKey);

                    Iterator<String> groupKeysIter = typeKeyPolicyListJSONObj.keys();
                    while (groupKeysIter.hasNext()) {
                        String groupKey = groupKeysIter.next();
                        Log.d(TAG, "groupkey : " + groupKey);
                        boolean ifNeedToApply = checkIfNeedApplyByProduct(context, typeKey, groupKey);
                        if (!ifNeedToApply) {
                            // filter according to whether the product need to do this
                            continue;
                        }

                        // parse policy items
                        JSONObject groupKeyPolicyListJSONObj = typeKeyPolicyListJSONObj.getJSONObject(groupKey);

                        Iterator<String> itemKeysIter = groupKeyPolicyListJSONObj.keys();
                        while (itemKeysIter.hasNext()) {
                            String itemKey = itemKeysIter.next();
                            Log.d(TAG, "itemKey:" + itemKey);

                            // A missing action field or a non-object item throws JSONException and
                            // stops parsing the remaining items.
                            String actionString = groupKeyPolicyListJSONObj.getJSONObject(itemKey).getString("action");
                            if (actionString.equals(ENUM_POLICY.bypass.toString())) {
                                // bypass
                                policy = ENUM_POLICY.bypass.ordinal();
                            } else if (actionString.equals(ENUM_POLICY.proxy.toString())) {
                                // proxy
                                policy = ENUM_POLICY.proxy.ordinal();
                            } else if (actionString.equals(ENUM_POLICY.block.toString())) {
                                // block
                                policy = ENUM_POLICY.block.ordinal();
                            }
                            policyItemList.add(new PolicyItem(typeKey, groupKey, policy, itemKey));
                        }
                    }
                }
            }
            // Runs only after every section parsed without error, because an exception skips
            // straight to the catch.
            if(!isOnlyDeviceList) {
                policyItemList = appendSystemBrowser(policyItemList);
                Log.d(TAG, "parsePolicyList : " + policyItemList.size());
            }

        } catch (JSONException e) {
            /* printStackTrace():情報を標準エラー出力に書き込む。getMessage():エラー情報を返す*/
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return policyItemList;
    }

    /**
     * Returns "" when the text is not valid JSON or has no Version key. Numeric versions are
     * converted to their string form.
     */
    public String parsePolicyVersion(String jsonObj) {
        String version = "";
        try {
            JSONObject policyListJSONObj = new JSONObject(jsonObj);
            version = policyListJSONObj.getString("Version");
        } catch (JSONException e) {
            /* printStackTrace():情報を標準エラー出力に書き込む。getMessage():エラー情報を返す*/
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Only AppPolicy groups are filtered. TMMS needs enableTMMS and DirectPass needs enableDP,
     * while every other AppPolicy group and all Domain and Device groups pass.
     */
    private boolean checkIfNeedApplyByProduct(Context context, String typeKey, String groupKey) {
        boolean ifNeedToApply = true;
        if (typeKey.equals("AppPolicy")) {
            if (groupKey.equals("TMMS")) {
                if (!NginxConfigureTask.enableTMMS) {
                    ifNeedToApply = false;
                }
            } else if (groupKey.equals("DirectPass")) {
                if (!NginxConfigureTask.enableDP) {
                    ifNeedToApply = false;
                }
            } else if (groupKey.equals("Global")) {
                // always applied
            } else if (groupKey.equals("Ehime")) {
                // the package check does not change the result; the group is always applied
                context.getApplicationContext().getPackageName().contains("ehime");
            }
            Log.d(TAG, groupKey + " ifNeedToApply : " + ifNeedToApply);
        }
        return ifNeedToApply;
    }

    private ArrayList<PolicyItem> appendSystemBrowser(ArrayList<PolicyItem> policyItemList) {
        // The browser is appended only when its name is known and DirectPass is enabled.
        if(!(systeBrowserPackageName.length() > 0 && NginxConfigureTask.enableDP)) {
            return policyItemList;
        }

        boolean exist = false;
        // A match on the item key in any group counts as present. For example, a browser already
        // listed under Global is not added again under DirectPass.
        for (PolicyItem item : policyItemList) {
            if (item.getItem().equals(systeBrowserPackageName)) {
                exist = true;
                break;
            }
        }

        if (exist == false) {
            Log.d(TAG, "need to append system browser : " + systeBrowserPackageName);
            policyItemList.add(new PolicyItem("AppPolicy",
                    "DirectPass",
                    PolicyParser.ENUM_POLICY.proxy.ordinal(),
                    systeBrowserPackageName));
        }

        return policyItemList;
    }

}
