/*
 * Keeps a device policy list current by fetching a signed JSON policy on its own background thread
 * every six hours, and uses a built-in default when the body is empty or fails validation. All
 * work runs as messages on one Handler: START initializes the policy manager and triggers the
 * first fetch, CONTINUE_CHECK fetches and reschedules itself, FORCE_UPDATE reparses the last
 * accepted JSON, and STOP tears everything down. Parsed items go through PolicyParser, are pushed
 * to TmVpnPolicyManager and saved by PolicyPersistanceHelper. The accepted version is stored in
 * preferences, so a list whose version string sorts below the saved one is discarded. stopCheck
 * and forceUpdate do nothing until startCheck has run.
 */
package com.pelsavio.vpn.providers.policy;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.pelsavio.vpn.common.TmVpnPolicyManager;
import com.pelsavio.vpn.common.data.PolicyItem;
import com.pelsavio.vpn.global.YamatoGlobal;
import com.pelsavio.vpn.providers.policy.helper.PolicyHelper;
import com.pelsavio.vpn.utils.PreferenceUtils;
import com.pelsavio.vpn.utils.TMHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CheckPolicyTask {
    private final static String TAG = "CheckPolicyTask";
    /**
     * Static singleton: the first context passed to getInstance is kept, and later calls return
     * the same object and ignore their argument.
     */
    private static CheckPolicyTask task = null;

    /**
     * Message codes for the handler. START runs once per startCheck and queues CONTINUE_CHECK.
     * CONTINUE_CHECK fetches and then requeues itself after the interval. FORCE_UPDATE only
     * reparses the stored whitelistResult without any network access. STOP quits the thread.
     */
    final static int START = 0;
    final static int CONTINUE_CHECK = 1;
    final static int STOP = 2;
    final static int FORCE_UPDATE = 3;

    // 6 hours
    private final static long CHECK_POLICY_INTERVAL = 21600000L;

    /**
     * Recreated by every startCheck and set to null by STOP, so a null handler means the check
     * loop is not running.
     */
    private HandlerThread ht;
    private Handler handler;

    /* System */
    private Context context;

    /**
     * Starts empty, so the first request sends an empty If-Modified-Since. It is then replaced by
     * the Last-Modified header of each response.
     */
    private String httpReqHeaderifModifySince = "";
    /**
     * Resolved once in the constructor and handed to every PolicyParser, which may add it as a
     * DirectPass proxy item.
     */
    private String systemBrowserPackageName = "";
    /**
     * Last policy JSON accepted by updatePolicyList, or the default one. It stays empty until the
     * first fetch completes, which makes FORCE_UPDATE a no-op until then, and clean() empties it
     * again on STOP.
     */
    private String whitelistResult = "";
    private TmVpnPolicyManager mPolicyManager;

    /**
     * Order matters here: context is assigned first because getSystemBrowserPackageName queries
     * its PackageManager.
     */
    public CheckPolicyTask(Context context) {
        this.context = context;
        mPolicyManager = new TmVpnPolicyManager(this.context);
        systemBrowserPackageName = getSystemBrowserPackageName();
    }

    public static CheckPolicyTask getInstance(Context context) {
        if (task == null) {
            task = new CheckPolicyTask(context);
        }
        return task;
    }

    public void stopCheck() {
        // The handler is copied to a local so a concurrent STOP that nulls the field cannot cause
        // a null dereference between the check and the send.
        Handler h = handler;
        if (h == null) {
            return;
        }
        // Drops any pending delayed fetch so none runs after the stop. STOP itself still waits
        // behind messages already at the head of the queue, such as a queued FORCE_UPDATE.
        h.removeMessages(CONTINUE_CHECK);
        h.sendEmptyMessage(STOP);
    }

    private void clean() {
        Log.d(TAG, "clean the ht and handler");

        // Nulling handler stops regularUpdate from scheduling again, and makes stopCheck and
        // forceUpdate return early until the next startCheck.
        ht = null;
        handler = null;
        whitelistResult = "";
    }

    public void startCheck() {
        Log.d(TAG, "[startCheck] startCheck!");

        // Quitting the previous looper drops its queued messages, so only one thread keeps
        // fetching after a restart.
        if (ht != null) {
            ht.quit();
            ht = null;
        }

        ht = new HandlerThread("CheckPolicyTask");
        ht.start();
        // All messages run serially on the new thread's looper. This keeps network waits off the
        // caller's thread and means each fetch and parse finishes before the next message is
        // handled.
        handler = new Handler(ht.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Log.d(TAG, "[startCheck] msg.what:" + msg.what);
                switch (msg.what) {
                    case START: {
                        initPolicyReceiver();
                        sendEmptyMessage(CONTINUE_CHECK);
                        break;
                    }
                    case CONTINUE_CHECK: {
                        regularUpdate();
                        break;
                    }
                    // quit() returns at once and only stops the looper after this message is
                    // handled, so clean() and uninitialize still run here on the handler thread.
                    case STOP:
                        ht.quit();
                        clean();
                        uninitPolicyReceiver();
                        break;
                    case FORCE_UPDATE:
                        parseResultAndUpdatePolicy();
                        break;
                }
            }
        };

        // START kicks off the cycle: manager initialization, then an immediate first fetch.
        handler.sendEmptyMessage(START);
    }

    private void initPolicyReceiver() {
        mPolicyManager.initialize();
    }

    private void uninitPolicyReceiver() {
        mPolicyManager.uninitialize();
    }

    /**
     * Each run blocks the handler thread for the five-second pause plus the HTTP request. The next
     * run is queued only afterwards, so runs are spaced six hours after completion rather than
     * start.
     */
    private void regularUpdate() {
        updatePolicyList(YamatoGlobal.getPolicyUrl());
        if (handler != null) {
            handler.sendEmptyMessageDelayed(CONTINUE_CHECK, CHECK_POLICY_INTERVAL);
            Log.d(TAG, "do regular update - delay : " + CHECK_POLICY_INTERVAL);
        }
    }

    public void forceUpdate() {
        Handler h = handler;
        if (h == null) {
            return;
        }
        Log.d(TAG, "do force update");
        h.sendEmptyMessage(FORCE_UPDATE);
    }

    /**
     * Queries activities that can VIEW the policy URL. It returns the package of the first system
     * app whose package name contains "browser". If none matches or the query throws, it returns
     * an empty string, and the parser then appends nothing.
     */
    public String getSystemBrowserPackageName() {
        String browserPackageName = "";
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(YamatoGlobal.getPolicyUrl()));
            List<ResolveInfo> resInfos = this.context.getPackageManager().queryIntentActivities(intent, 0);
            for (int i = 0; i < resInfos.size(); i++) {
                ApplicationInfo ai = resInfos.get(i).activityInfo.applicationInfo;
                // Bit 1 of ApplicationInfo.flags is FLAG_SYSTEM, so only preinstalled system apps
                // qualify.
                if ((ai.flags & 1) == 1) {
                    if (ai.packageName.contains("browser")) {
                        browserPackageName = ai.packageName;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "get system browser package name " + browserPackageName);
        return browserPackageName;
    }

    private void parseResultAndUpdatePolicy() {
        Log.d(TAG, "parseResultAndUpdatePolicy");

        // Guards FORCE_UPDATE arriving before any fetch has filled whitelistResult.
        if (whitelistResult.length() == 0) {
            Log.d(TAG, "[parseResultAndUpdatePolicy] white list is empty");
            return;
        }

        PolicyParser psParser = new PolicyParser();
        psParser.setSysteBrowserPackageName(systemBrowserPackageName);
        // Full parse (isOnlyDeviceList false), so product group filtering and the system browser
        // append both apply.
        ArrayList<PolicyItem> policyList = psParser.parsePolicyList(context, whitelistResult, false);
        // Yields "" if the JSON has no Version. The default JSON's numeric 1000001 is read as the
        // string "1000001".
        String policyListVersion = psParser.parsePolicyVersion(whitelistResult);
        String savedPolicyListVersion = PreferenceUtils.getPolicyVersion(context);

        // Versions compare as strings, not numbers. Example: saved "1000002" against new "1000001"
        // gives a positive result, so the new list is dropped. With no saved version, any list is
        // accepted.
        if (null != savedPolicyListVersion && savedPolicyListVersion.compareTo(policyListVersion) > 0) {
            /*
            * If the new version is less than our saved policy list version,
            * discard the new list.
            * */
            Log.w(TAG, "[parseResultAndUpdatePolicy] this version: "+policyListVersion+", is older than the version we have saved: "+savedPolicyListVersion+". Ignore this policy list!");
            return;
        }

        Log.d(TAG, "[parseResultAndUpdatePolicy] policy version:" + policyListVersion + ", policyList:" + policyList);
        // The version is stored before the list is checked, so even an empty parsed list advances
        // the saved version.
        PreferenceUtils.setPolicyVersion(context, policyListVersion);
        YamatoGlobal.writePolicyListVersion(context, policyListVersion);
        // A non-empty list replaces the manager's list and the persisted copy. Otherwise the
        // manager is reloaded from the persisted copy, if one exists, so an empty parse never
        // clears active policy.
        if (policyList != null && policyList.size() > 0) {
            // update policy list to policy manager
            mPolicyManager.updateList(policyList);
            PolicyPersistanceHelper.getInstance(context).savePolicy(policyList);
        } else {
            PolicyPersistanceHelper policyPersistanceHelper = PolicyPersistanceHelper.getInstance(context);
            if (policyPersistanceHelper != null && policyPersistanceHelper.getPolicy() != null && policyPersistanceHelper.getPolicy().size() > 0) {
                // parsed policy list is null or empty:
                // update policy list from file to policy manager
                mPolicyManager.updateList(policyPersistanceHelper.getPolicy());
            }
        }

        // 更新復帰中のSaas通信設定
        PolicyHelper.getInstance(context).updateDefalut();
    }

    /**
     * Fetches the policy, replaces an empty body with the built-in default, checks the body
     * against the sign header, and then parses whichever JSON was accepted. A null fetch result
     * leaves whitelistResult untouched and skips parsing entirely.
     */
    private void updatePolicyList(String url) {
        Log.d(TAG, "updatePolicyList");

        TMHttpClient.ResponseData resData = getPolicyResult(url);

        if (resData == null) {
            return;
        }

        Log.d(TAG, "result:" + resData.message);
        // An empty or null body falls back to a default policy with no domains and four AppPolicy
        // groups (Global, DirectPass, TMMS, Ehime), each item mapped to bypass or proxy. The
        // default carries Version 1000001.
        if (resData.message == null || resData.message.length() == 0) {
            Log.e(TAG, "whitelist get from server failed, use default");
            String jsonString = "{\"Domain\": {},"
                    + "\"AppPolicy\": {"
                    + "\"Global\": {"
                    + "\"com.whatsapp\": {"
                    + "\"action\": \"bypass\""
                    + "}, "
                    + "\"com.google.android.youtube\": {"
                    + "\"action\": \"bypass\""
                    + "}, "
                    + "\"com.facebook.orca\": {"
                    + "\"action\": \"bypass\""
                    + "}, "
                    + "\"jp.naver.line.android\": {"
                    + "\"action\": \"bypass\""
                    + "}"
                    + "}, "
                    + "\"DirectPass\": {"
                    + "\"com.android.chrome\" : { "
                    + "\"action\": \"proxy\""
                    + " },"
                    + "\"com.android.browser\" : { "
                    + "\"action\": \"proxy\""
                    + " }"
                    + "},"
                    + "\"TMMS\": {"
                    + "\"com.android.vending\" : { "
                    + "\"action\": \"proxy\""
                    + " },"
                    + "\"com.android.providers.media\" : { "
                    + "\"action\": \"proxy\""
                    + " }"
                    + "},"
                    + "\"Ehime\": {"
                    + "\"tv.abema\" : { "
                    + "\"action\": \"bypass\""
                    + " },"
                    + "\"jp.nicovideo.android\" : { "
                    + "\"action\": \"bypass\""
                    + " }, "
                    + "\"jp.co.granks.clipbox4Gp\" : { "
                    + "\"action\": \"bypass\""
                    + " },"
                    + "\"jp.co.nttdocomo.videostoresc\" : { "
                    + "\"action\": \"bypass\""
                    + " },"
                    + "\"jp.co.yahoo.gyao.android.app\" : { "
                    + "\"action\": \"bypass\""
                    + " },"
                    + "\"com.linecorp.linelive\" : { "
                    + "\"action\": \"bypass\""
                    + " },"
                    + "\"jp.hamitv.hamiand1\" : { "
                    + "\"action\": \"bypass\""
                    + " },"
                    + "\"jp.linecorp.linemusic.android\" : { "
                    + "\"action\": \"bypass\""
                    + " },"
                    + "\"com.mobirocket.musictubee2\" : { "
                    + "\"action\": \"bypass\""
                    + " }"
                    + "}"
                    + "},"
                    + "\"NextCheck\": 86400,"
                    + "\"Version\": 1000001"
                    + "}";
            resData.message = jsonString;
        }

        //get sign from response headers
        String resultKey = resData.responseHeaders.get("x-amz-meta-sign");
        Log.d(TAG, "resultKey:" + resultKey);
        // The body and the sign header are passed to the policy manager for validation. If it
        // rejects them, the same default JSON as above is used instead, so whitelistResult always
        // ends up non-empty.
        if (isValidResult(resData.message, resultKey)) {
            // result is correct
            Log.d(TAG, "cloud policy");
            whitelistResult = resData.message;
        } else {
            // use default whitelist
            String jsonString = "{\"Domain\": {},"
                    + "\"AppPolicy\": {"
                    + "\"Global\": {"
                    + "\"com.whatsapp\": {"
                    + "\"action\": \"bypass\""
                    + "}, "
                    + "\"com.google.android.youtube\": {"
                    + "\"action\": \"bypass\""
                    + "}, "
                    + "\"com.facebook.orca\": {"
                    + "\"action\": \"bypass\""
                    + "}, "
                    + "\"jp.naver.line.android\": {"
                    + "\"action\": \"bypass\""
                    + "}"
                    + "}, "
                    + "\"DirectPass\": {"
                    + "\"com.android.chrome\" : { "
                    + "\"action\": \"proxy\""
                    + " },"
                    + "\"com.android.browser\" : { "
                    + "\"action\": \"proxy\""
                    + " }"
                    + "},"
                    + "\"TMMS\": {"
                    + "\"com.android.vending\" : { "
                    + "\"action\": \"proxy\""
                    + " },"
                    + "\"com.android.providers.media\" : { "
                    + "\"action\": \"proxy\""
                    + " }"
                    + "},"
                    + "\"Ehime\": {"
                    + "\"tv.abema\" : { "
                    + "\"action\": \"bypass\""
                    + " },"
                    + "\"jp.nicovideo.android\" : { "
                    + "\"action\": \"bypass\""
                    + " }, "
                    + "\"jp.co.granks.clipbox4Gp\" : { "
                    + "\"action\": \"bypass\""
                    + " },"
                    + "\"jp.co.nttdocomo.videostoresc\" : { "
                    + "\"action\": \"bypass\""
                    + " },"
                    + "\"jp.co.yahoo.gyao.android.app\" : { "
                    + "\"action\": \"bypass\""
                    + " },"
                    + "\"com.linecorp.linelive\" : { "
                    + "\"action\": \"bypass\""
                    + " },"
                    + "\"jp.hamitv.hamiand1\" : { "
                    + "\"action\": \"bypass\""
                    + " },"
                    + "\"jp.linecorp.linemusic.android\" : { "
                    + "\"action\": \"bypass\""
                    + " },"
                    + "\"com.mobirocket.musictubee2\" : { "
                    + "\"action\": \"bypass\""
                    + " }"
                    + "}"
                    + "},"
                    + "\"NextCheck\": 86400,"
                    + "\"Version\": 1000001"
                    + "}";
            whitelistResult = jsonString;
            Log.d(TAG, "default policy");
        }
        // Reached on both the validated path and the default path, so each completed fetch is
        // followed by a parse and a manager update.
        parseResultAndUpdatePolicy();
    }

    private TMHttpClient.ResponseData getPolicyResult(String url) {
        try {
            TMHttpClient.ResponseData resData = null;

            // Wait 5 second, here
            Thread.sleep(5 * 1000);

            // The current millisecond timestamp is appended as a t query parameter, so each
            // request URL is distinct, e.g. url?t=1700000000000.
            String urlForGet = url+"?t="+ System.currentTimeMillis();

            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("If-Modified-Since", httpReqHeaderifModifySince);
            resData = TMHttpClient.httpGet(urlForGet, headers, 30 * 1000);

            // save httpReqHeaderifModifySince
            httpReqHeaderifModifySince = resData.responseHeaders.get("Last-Modified");
            // Any exception, including a null response or the interrupted five-second sleep, is
            // caught below, and null is returned so updatePolicyList keeps its previous result.
            Log.i(TAG, " Header [Last-Modified:" + httpReqHeaderifModifySince + "]");
            return resData;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Delegates signature checking entirely to TmVpnPolicyManager with the raw body and the header
     * value.
     */
    private boolean isValidResult(String data, String resultKey) {
        return mPolicyManager.validateList(data, resultKey);
    }

}
