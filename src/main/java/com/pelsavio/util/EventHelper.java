package com.pelsavio.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pelsavio.tracker.GaTracker;
import com.pelsavio.tracker.KochavaTracker;
import com.pelsavio.vpn.cloud.utils.SSIDManager;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's analytics events. Every event and screen is written to the log; when the user shares
 * usage data (SharedFileControl.getHelpImproveTMPWP), events go on to KochavaTracker and screens
 * to GaTracker, which map and send them.
 */
public class EventHelper {
    private static final String TAG = "EventHelper";

    private static EventHelper sInstance;

    private EventHelper() {
    }

    public static synchronized EventHelper getInstanse() {
        if (sInstance == null) {
            sInstance = new EventHelper();
        }
        return sInstance;
    }

    public void sendEvent(String eventName) {
        sendEvent(eventName, null);
    }

    public void sendEvent(String eventName, Bundle params) {
        Log.d(TAG, "event " + eventName + " " + Utils.dumpBundle2String(params));
        Context context = Global.get(AppKeys.KeyAppContext);
        if (context == null) {
            return;
        }
        SharedFileControl.setContext(context);
        if (!SharedFileControl.getHelpImproveTMPWP()) {
            return;
        }
        KochavaTracker.setContext(context);
        KochavaTracker.sendEvent(eventName, toJson(params));
    }

    /**
     * GaTracker knows screens by their class name; screenName is the name the screen shows under
     * in the log.
     */
    public void sendScreenName(Activity activity, String screenName) {
        Log.d(TAG, "screen " + screenName + " (" + activity.getClass().getSimpleName() + ")");
        GaTracker.setContext(activity);
        GaTracker.trackActivityStart(activity.getClass().getSimpleName());
    }

    public void sendScreenName(Fragment fragment, String screenName) {
        Log.d(TAG, "screen " + screenName + " (" + fragment.getClass().getSimpleName() + ")");
        Context context = fragment.getContext();
        if (context == null) {
            return;
        }
        GaTracker.setContext(context);
        GaTracker.trackActivityStart(fragment.getClass().getSimpleName());
    }

    /**
     * A survey step, sent as EV_Survey with its name.
     */
    public void sendSurveyEvent(String name) {
        Bundle params = new Bundle();
        params.putString("name", name);
        sendEvent("EV_Survey", params);
    }

    /**
     * method is TMPWPApplication.VPN_METHOD, protocol a VPN_PROTOCOL value; retryInfo's entries
     * are added as they are.
     */
    public static void sendVPNConnectedEvent(Context context, String region, int method, int protocol, Bundle retryInfo) {
        Bundle params = new Bundle();
        params.putString("region", region);
        params.putInt("method", method);
        params.putString("protocol", Utils.runningType2String(protocol));
        addAll(params, retryInfo);
        getInstanse().sendEvent("EV_VPN_Connected", params);
    }

    public static void sendVPNDisconnectedEvent(Context context, String region, int errorCode, String message,
                                                Bundle retryInfo) {
        Bundle params = new Bundle();
        params.putString("region", region);
        params.putInt("error_code", errorCode);
        params.putString("message", message == null ? "" : message);
        addAll(params, retryInfo);
        getInstanse().sendEvent("EV_VPN_Disconnected", params);
    }

    /**
     * The VPN is about to connect for this network. Only its security type and whether it is the
     * mobile network are sent, not its name or address.
     */
    public static void sendVPNIntendedEvent(Context context, SSIDManager.WiFiInfoObject network, int method,
                                            int protocol, Bundle retryInfo) {
        Bundle params = new Bundle();
        if (network != null) {
            params.putInt("auth_type", network.authType);
            params.putBoolean("mobile", network.isMobile());
        }
        params.putInt("method", method);
        params.putString("protocol", Utils.runningType2String(protocol));
        addAll(params, retryInfo);
        getInstanse().sendEvent("EV_VPN_Intended", params);
    }

    private static void addAll(Bundle params, Bundle extra) {
        if (extra != null) {
            params.putAll(extra);
        }
    }

    private static String toJson(Bundle params) {
        if (params == null) {
            return "";
        }
        JSONObject json = new JSONObject();
        for (String key : params.keySet()) {
            try {
                json.put(key, JSONObject.wrap(params.get(key)));
            } catch (JSONException e) {
                Log.w(TAG, "skip " + key + ": " + e);
            }
        }
        return json.toString();
    }
}
