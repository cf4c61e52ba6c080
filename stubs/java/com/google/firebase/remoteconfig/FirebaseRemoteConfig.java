/*
 * Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (firebase-config, not
 * served). There is no Remote Config service here: fetch finds nothing new, activate changes
 * nothing, and every value comes from the app's in-app defaults (setDefaultsAsync, the XML
 * resource R.xml.remote_config_defaults) or, for a key without one, Firebase's static defaults
 * ("", false, 0).
 */
package com.google.firebase.remoteconfig;

import android.app.Application;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    private static final Pattern TRUE_REGEX = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);

    private static FirebaseRemoteConfig sInstance;

    private final Map<String, String> mDefaults = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    /**
     * Reads the defaults from an XML resource of the form
     * &lt;defaultsMap&gt;&lt;entry&gt;&lt;key&gt;K&lt;/key&gt;&lt;value&gt;V&lt;/value&gt;&lt;/entry&gt;...
     * and replaces the current ones. The resource is read before this returns.
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Application application = currentApplication();
        if (application == null) {
            return Task.forException(new IllegalStateException("no application to read defaults from"));
        }
        Map<String, String> defaults = new HashMap<>();
        try (XmlResourceParser parser = application.getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            String value = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName())) {
                        if (key != null) {
                            defaults.put(key, value == null ? "" : value);
                        }
                        key = null;
                        value = null;
                    }
                    tag = null;
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                }
                event = parser.next();
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot read defaults", e);
            return Task.forException(e);
        }
        synchronized (mDefaults) {
            mDefaults.clear();
            mDefaults.putAll(defaults);
        }
        return Task.forResult(null);
    }

    /**
     * Succeeds without new values: there is no service to fetch from.
     */
    public Task<Void> fetch() {
        return Task.forResult(null);
    }

    /**
     * Nothing was fetched, so nothing is activated (false).
     */
    public Task<Boolean> activate() {
        return Task.forResult(false);
    }

    public String getString(String key) {
        String value = value(key);
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key) {
        String value = value(key);
        return value != null && TRUE_REGEX.matcher(value).matches();
    }

    public long getLong(String key) {
        String value = value(key);
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            Log.w(TAG, "value of " + key + " is not a long: " + value);
            return 0L;
        }
    }

    private String value(String key) {
        synchronized (mDefaults) {
            return mDefaults.get(key);
        }
    }

    /**
     * Firebase gets the app from FirebaseApp, which its own content provider sets up at start;
     * this stand-in asks the framework for the running application instead.
     */
    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            Log.e(TAG, "no current application", e);
            return null;
        }
    }
}
