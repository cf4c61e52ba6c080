/*
 * Builds the renewal purchase URL by joining resource-defined scheme, host, path and parameter
 * names with values: the network job manager's pid and vid, the device GUID, the caller's auth key
 * and locale, the app version and the SIM country code.
 */
package com.pelsavio.billing;

import android.content.Context;

import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.util.GUIDGenerate;
import com.pelsavio.util.Utils;
import com.pelsavio.vpn.common.VersionInfo;
import com.pelsavio.wifiprotection.us.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class BuyNowURLFactory {

    public static String createBuynowURL(Context context, String subscriptionId, String languageCodeParam, String authKey) {

        String url = null;
        try {
            // Only the auth key is URL-encoded; the locale and the other values are appended as
            // given. If encoding throws, the key stays unencoded.
            authKey = URLEncoder.encode(authKey, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // No separators are added here, so any "?", "&" or "=" has to come from the resource
        // strings themselves. Each name resource is followed directly by its value.
        url = context.getString(R.string.url_protocol_https)
                + context.getString(R.string.url_host_enterAK_renew)
                + context.getString(R.string.url_path_enterAK_renew)
                + context.getString(R.string.url_parameter_SN)
                + context.getString(R.string.url_parameter_SN_value)
                + context.getString(R.string.url_parameter_PID)
                + NetworkJobManager.getInstance(context).pid()
                + context.getString(R.string.url_parameter_VID)
                + NetworkJobManager.getInstance(context).vid()
                + context.getString(R.string.url_parameter_UID)
                + GUIDGenerate.guidGenerate(context)
                + context.getString(R.string.url_parameter_AUTHKEY)
                + authKey
                + context.getString(R.string.url_parameter_LOCALE)
                + languageCodeParam
                + context.getString(R.string.url_parameter_APPVER)
                + VersionInfo.getFullVerString()
                + context.getString(R.string.url_parameter_CID)
                + context.getString(R.string.url_parameter_CID_INAPP_value)
                + context.getString(R.string.url_parameter_SRC)
                + context.getString(R.string.url_parameter_SRC_value)
                + context.getString(R.string.url_parameter_devicecountID)
                + Utils.getCountryCodeFromSimCard(context);

        return url;
    }
}
