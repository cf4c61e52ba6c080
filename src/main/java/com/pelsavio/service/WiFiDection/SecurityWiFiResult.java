/*
 * Holds one WiFi check result as public fields and converts it to and from a JSONObject. Both
 * conversions use the same key names, including the capitalized "CheckTime", so the output of
 * toJSONObject parses back through convertDetectStringtoSecurityWiFiResult. toString gives a
 * JSON-like summary for logs.
 */
package com.pelsavio.service.WiFiDection;

import com.pelsavio.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SecurityWiFiResult implements Serializable {
    public boolean isSuccessful = false;
    public boolean isWiFiRiskWithoutUnknownWiFi = false;
    public boolean isCaptive = false;
    public boolean isFakeCaptive = false;
    public boolean isSSLStrip = false;
    public boolean isIPSecPort = false;
    public int isWiFiEncrypted = 0;
    public String ssid = "";
    public String bssid = "";
    /**
     * Stays -1 when nothing sets it, including when parsing fails before this key is read.
     */
    public int WiFiAuthType = -1;
    public long checkTime;
    /**
     * One formatter shared by every instance. It keeps only hours, minutes and seconds in the
     * default locale, so toString drops the date part of checkTime.
     */
    private final static SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    @Override
    public String toString() {
        // Uses = between keys and values and leaves ssid and bssid unquoted, so this text is not
        // parseable JSON.
        String result = "{" +
                "\"isSuccessful\"=" + isSuccessful +
                ", \"isWiFiRiskWithoutUnknownWiFi\"=" + isWiFiRiskWithoutUnknownWiFi +
                ", \"isCaptive\"=" + isCaptive +
                ", \"isFakeCaptive\"=" + isFakeCaptive +
                ", \"isSSLStrip\" =" + isSSLStrip +
                ", \"isIPSecPort\" =" + isIPSecPort +
                ", \"isWiFiEncrypted\" =" + isWiFiEncrypted +
                ", \"ssid\" =" + ssid +
                ", \"bssid\" =" + bssid +
                ", \"WiFiAuthType\" =" + WiFiAuthType +
                ", \"checkTime\" = " + sdf.format(new Date(checkTime)) +
                '}';
        return result;
    }

    public JSONObject toJSONObject() {
        JSONObject result = new JSONObject();
        try {
            result.put("isSuccessful", isSuccessful);
            result.put("isWiFiRiskWithoutUnknownWiFi", isWiFiRiskWithoutUnknownWiFi);
            result.put("isCaptive", isCaptive);
            result.put("isFakeCaptive", isFakeCaptive);
            result.put("isSSLStrip", isSSLStrip);
            result.put("isIPSecPort", isIPSecPort);
            result.put("isWiFiEncrypted", isWiFiEncrypted);
            result.put("ssid", ssid);
            result.put("bssid", bssid);
            result.put("WiFiAuthType", WiFiAuthType);
            result.put("CheckTime", checkTime);
            Log.i("SecurityWiFiResult.toJSONObject: [" + result + "]");
        } catch (JSONException e) {
            Log.e("SecurityWiFiResult.toJSONObject encounter JSONException: [" + e.getMessage() + "]");
        }

        // If put throws, the object still comes back, holding only the keys added before the
        // failure.
        return result;
    }

    public static SecurityWiFiResult convertDetectStringtoSecurityWiFiResult(String detection_result) {
        SecurityWiFiResult result = new SecurityWiFiResult();
        try {
            // Every key except isFakeCaptive is required. The first missing or mistyped key
            // throws; fields read before it keep their values and later ones keep their defaults.
            // For example, a missing ssid leaves ssid and bssid empty, WiFiAuthType -1 and
            // checkTime 0.
            JSONObject jsonObject = new JSONObject(detection_result);
            Log.d(jsonObject.toString());
            result.isSuccessful = jsonObject.getBoolean("isSuccessful");
            result.isWiFiRiskWithoutUnknownWiFi = jsonObject.getBoolean("isWiFiRiskWithoutUnknownWiFi");
            result.isCaptive = jsonObject.getBoolean("isCaptive");
            // Optional key; when it is absent isFakeCaptive stays false.
            if (jsonObject.has("isFakeCaptive")) {
                result.isFakeCaptive = jsonObject.getBoolean("isFakeCaptive");
            }
            result.isSSLStrip = jsonObject.getBoolean("isSSLStrip");
            result.isIPSecPort = jsonObject.getBoolean("isIPSecPort");
            result.isWiFiEncrypted = jsonObject.getInt("isWiFiEncrypted");
            result.ssid = jsonObject.getString("ssid");
            result.bssid = jsonObject.getString("bssid");
            result.WiFiAuthType = jsonObject.getInt("WiFiAuthType");
            result.checkTime = jsonObject.getLong("CheckTime");
        } catch (JSONException e) {
            Log.e("WiFiDetectionResultString could not parse malformed JSON: [" + e.getMessage() + "]");
        }
        // Never null; a parse failure is only logged, so callers see defaults with isSuccessful
        // possibly false rather than an exception.
        return result;
    }
}
