package com.pelsavio.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.vpn.cloud.data.YamatoCloudVpnConstatnts;
import com.pelsavio.wifiprotection.us.R;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Utils {
    private static final String TAG = "Utils";

    private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

    /**
     * The values PreferenceHelper stores encrypted in its "NETWORK_PREF" file.
     */
    private static final String[] ENCRYPTED_PREF_KEYS = {
            "ENCRYPT_PASSWORD", "LICENSE_ID", "LICENSE_KEY", "LICENSE_STATUS", "BIZ_TYPE",
            "EXPIREDATE", "AUTORENEW", "REMAINING_DAYS", "EXPIRY_TIMEZONE", "REF_KEY"
    };

    /**
     * RFC 2104 HMAC-SHA1 of data under key, Base64 without line breaks. Both strings are taken as
     * UTF-8. Returns "" if the platform lacks the algorithm.
     */
    public static String calculateRFC2104HMAC(String key, String data) {
        try {
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), HMAC_SHA1_ALGORITHM);
            Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return android.util.Base64.encodeToString(rawHmac, android.util.Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "calculateRFC2104HMAC failed", e);
            return "";
        }
    }

    /**
     * Called when the stored encrypted values can no longer be decrypted (the key changed): they
     * are dropped, so the app reads them as never stored instead of failing on every read.
     */
    public static void clearKeys(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : ENCRYPTED_PREF_KEYS) {
            editor.remove(key);
        }
        editor.commit();
        Log.w(TAG, "encrypted values cleared");
    }

    /**
     * The expiry date as a Date: expiryDate is a license's expiry_date, milliseconds since the epoch
     * (as the license service sends it), read in the license's expiry timezone (GMT when empty). A
     * value that is not a number gives the epoch.
     */
    public static Date TransfreExpireDate(String expiryDate, String expiryTimezone) {
        Calendar calendar;
        if (TextUtils.isEmpty(expiryTimezone)) {
            calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
        } else {
            calendar = Calendar.getInstance(TimeZone.getTimeZone(expiryTimezone), Locale.US);
        }
        try {
            calendar.setTimeInMillis(Long.parseLong(expiryDate));
        } catch (NumberFormatException e) {
            calendar.setTimeInMillis(0);
        }
        return calendar.getTime();
    }

    /**
     * True when the expiry date (seconds since the epoch) has passed. A missing or unreadable date
     * counts as expired.
     */
    public static boolean isExpired(String expireDate) {
        try {
            return System.currentTimeMillis() >= Long.parseLong(expireDate) * 1000;
        } catch (NumberFormatException e) {
            Log.w(TAG, "isExpired: unreadable expire date " + expireDate);
            return true;
        }
    }

    /**
     * The date with the month written out, in the order the device locale uses, e.g.
     * "March 5, 2025" in English.
     */
    public static String formatDateWithFullMonth(Date date) {
        Locale locale = Locale.getDefault();
        String pattern = android.text.format.DateFormat.getBestDateTimePattern(locale, "MMMMdyyyy");
        return new SimpleDateFormat(pattern, locale).format(date);
    }

    public static float convertPixelToDp(int px, Context context) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * "{key=value, ...}" for logs; "null" for a null bundle.
     */
    public static String dumpBundle2String(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (String key : bundle.keySet()) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            sb.append(key).append('=').append(bundle.get(key));
        }
        return sb.append('}').toString();
    }

    /**
     * Reports a captive portal's login page, as the detector read it, through the telemetry
     * channel, with the network it belongs to and whether the portal took a test password.
     */
    public static void feedbackCaptiveWiFiToFunctionsWithNetworkInterface(String html, String ssid, String bssid,
                                                                          boolean isFakeCaptive) {
        Context context = TelemetryCollector.getAppContext();
        if (context == null) {
            Log.w(TAG, "feedbackCaptiveWiFi: no telemetry yet, report dropped");
            return;
        }
        new TelemetryCollector.ParamBuilder(context, "wifi", "captive_portal")
                .setBasicInfo()
                .addAdditionalInfo("ssid", ssid)
                .addAdditionalInfo("bssid", bssid)
                .addAdditionalInfo("is_fake_captive", String.valueOf(isFakeCaptive))
                .addAdditionalInfo("html", html)
                .send();
    }

    /**
     * For logs, a token is cut to its first and last four characters unless the remote setting
     * TOKEN_PRINT asks for full tokens.
     */
    public static String formatAccessToken(Context context, String token) {
        if (token == null) {
            return "null";
        }
        if (PreferenceHelper.getInstance(context).printToken() || token.length() <= 8) {
            return token;
        }
        return token.substring(0, 4) + "..." + token.substring(token.length() - 4) + " (" + token.length() + ")";
    }

    /**
     * An event-name part from button text: each word capitalized, the rest dropped, cut to
     * maxLen; "Remind me later" gives "RemindMeLater".
     */
    public static String genEventNameBySentence(String sentence, int maxLen) {
        if (sentence == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String word : sentence.split("[^\\p{L}\\p{N}]+")) {
            if (word.isEmpty()) {
                continue;
            }
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.length() > maxLen ? sb.substring(0, maxLen) : sb.toString();
    }

    /**
     * The SIM's country (ISO 3166 code as the SIM gives it); "" without a SIM.
     */
    public static String getCountryCodeFromSimCard(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm == null ? null : tm.getSimCountryIso();
        return iso == null ? "" : iso;
    }

    /**
     * The drawable resource with this name, or 0 when the app has none.
     */
    public static int getDrawableResource(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * (height, width) the view's drawable is drawn at: its intrinsic size scaled by the image
     * matrix; (0, 0) without a drawable.
     */
    public static Pair<Integer, Integer> getDrawableSize(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return new Pair<>(0, 0);
        }
        float[] values = new float[9];
        imageView.getImageMatrix().getValues(values);
        int width = Math.round(drawable.getIntrinsicWidth() * values[android.graphics.Matrix.MSCALE_X]);
        int height = Math.round(drawable.getIntrinsicHeight() * values[android.graphics.Matrix.MSCALE_Y]);
        return new Pair<>(height, width);
    }

    /**
     * The first number of a version string: "6.1.0.1234" gives 6. Null when there is none.
     */
    public static Integer getMainVersion(String version) {
        if (TextUtils.isEmpty(version)) {
            return null;
        }
        try {
            return Integer.valueOf(version.split("\\.")[0].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String getPlatform() {
        return "Android";
    }

    /**
     * The string resource named by key; the key itself when there is no such resource.
     */
    public static CharSequence getStringResourceByKey(Context context, String key) {
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id == 0 ? key : context.getText(id);
    }

    /**
     * The string with the product name (app_name) put in for its placeholder.
     */
    public static CharSequence getStringWithProductName(Context context, int resId) {
        return context.getString(resId, context.getString(R.string.app_name));
    }

    /**
     * The install source stored from the install referrer; "" when none.
     */
    public static String getUtmSource(Context context) {
        String source = PreferenceHelper.getInstance(context).getUtmSource();
        return source == null ? "" : source;
    }

    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isIntentResolved(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static boolean isNetAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Large and extra-large screens count as tablets.
     */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The text with characters start..end (end excluded) drawn in color.
     */
    public static SpannableString makeColorSpan(String text, int color, int start, int end) {
        SpannableString span = new SpannableString(text);
        span.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * Opens the URL in the browser; without one that can, it is only logged.
     */
    public static void openURL(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no activity to open " + url, e);
        }
    }

    /**
     * A JSON array into a list of clazz, through Gson; an empty list for null or empty text.
     */
    public static <T> List<T> parseJsonToList(String json, Class<T> clazz) {
        if (TextUtils.isEmpty(json)) {
            return new ArrayList<>();
        }
        List<T> list = new Gson().fromJson(json, TypeToken.getParameterized(List.class, clazz).getType());
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * Removes the interfaces older WebViews add by themselves, which pages could otherwise reach
     * from JavaScript.
     */
    public static void removeJavaScriptInterface(WebView webView) {
        if (webView == null) {
            return;
        }
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
    }

    /**
     * Phones stay in portrait; tablets may rotate.
     */
    public static void requestPortraitForPhoneOnly(Activity activity) {
        if (!isTablet(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * The VPN protocol name for a VPN_PROTOCOL value, for logs.
     */
    public static String runningType2String(int protocolType) {
        switch (protocolType) {
            case YamatoCloudVpnConstatnts.VPN_PROTOCOL_OVPN:
                return "OpenVPN";
            case YamatoCloudVpnConstatnts.VPN_PROTOCOL_WG:
                return "WireGuard";
            default:
                return "Unknown(" + protocolType + ")";
        }
    }

    /**
     * Starts the service; when Android refuses a background start (API 26+), starts it as a
     * foreground service instead.
     */
    public static void startServiceWrapper(Context context, Intent intent) {
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.w(TAG, "background start refused, starting in foreground: " + intent);
                context.startForegroundService(intent);
            } else {
                throw e;
            }
        }
    }

    /**
     * Android 12 requires every PendingIntent to state its mutability; these are immutable.
     */
    public static int updatePendingIntentFlag(int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return flags | PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }

    /**
     * Sets title (when given), text and tap action of the notification.
     */
    public static NotificationCompat.Builder wrapLatestEventInfo(NotificationCompat.Builder builder, CharSequence title,
                                                                 CharSequence text, PendingIntent contentIntent) {
        if (title != null) {
            builder.setContentTitle(title);
        }
        return builder.setContentText(text).setContentIntent(contentIntent);
    }

    /** Closes c unless it is null; a failure to close is only printed. */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
