package com.pelsavio.util;

import android.content.Context;
import android.os.Build;

import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.vpn.common.VersionInfo;
import com.pelsavio.wifiprotection.us.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends telemetry records (a category, an action and their parameters) as JSON to the telemetry
 * service named by R.string.telemetry_url. Records go out one at a time on a worker thread; a
 * record that fails is logged and dropped.
 */
public class TelemetryCollector {
    private static final String TAG = "TelemetryCollector";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private static TelemetryCollector sInstance;

    private final Context mContext;
    private final String mUrl;
    private final OkHttpClient mClient = new OkHttpClient();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(runnable -> {
        // A daemon, so records still waiting never keep the process from ending.
        Thread thread = new Thread(runnable, "TelemetryCollector");
        thread.setDaemon(true);
        return thread;
    });

    private TelemetryCollector(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mUrl = mContext.getString(R.string.telemetry_url);
    }

    /**
     * The first call, from the application, keeps its context; later contexts are ignored.
     */
    public static synchronized TelemetryCollector getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TelemetryCollector(context);
        }
        return sInstance;
    }

    /**
     * The application context once the collector exists, else null.
     */
    static synchronized Context getAppContext() {
        return sInstance == null ? null : sInstance.mContext;
    }

    private void post(final JSONObject record) {
        mExecutor.execute(() -> {
            Request request = new Request.Builder()
                    .url(mUrl)
                    .post(RequestBody.create(record.toString(), JSON))
                    .build();
            try (Response response = mClient.newCall(request).execute()) {
                Log.d(TAG, "sent " + record.optString("category") + "/" + record.optString("action")
                        + ": " + response.code());
            } catch (IOException e) {
                Log.w(TAG, "send " + record.optString("category") + "/" + record.optString("action")
                        + " failed: " + e);
            }
        });
    }

    /**
     * One record: new ParamBuilder(context, category, action), optionally setBasicInfo() and
     * addAdditionalInfo(...), then send().
     */
    public static class ParamBuilder {
        private final Context mContext;
        private final JSONObject mRecord = new JSONObject();
        private final JSONObject mParams = new JSONObject();

        public ParamBuilder(Context context, String category, String action) {
            mContext = context;
            put(mRecord, "category", category);
            put(mRecord, "action", action);
            put(mRecord, "timestamp", System.currentTimeMillis());
        }

        /**
         * Adds who and what sends it: device id, product and vendor ids, app and OS version,
         * model and locale.
         */
        public ParamBuilder setBasicInfo() {
            PreferenceHelper prefHelper = PreferenceHelper.getInstance(mContext);
            put(mRecord, "guid", GUIDGenerate.guidGenerate(mContext));
            put(mRecord, "pid", prefHelper.pid());
            put(mRecord, "vid", prefHelper.vid());
            put(mRecord, "app_version", VersionInfo.getFullVerString());
            put(mRecord, "os_version", Build.VERSION.RELEASE);
            put(mRecord, "model", Build.MODEL);
            put(mRecord, "locale", Locale.getDefault().toString());
            return this;
        }

        public ParamBuilder addAdditionalInfo(String key, String value) {
            put(mParams, key, value == null ? "" : value);
            return this;
        }

        public void send() {
            put(mRecord, "params", mParams);
            TelemetryCollector.getInstance(mContext).post(mRecord);
        }

        private static void put(JSONObject object, String key, Object value) {
            try {
                object.put(key, value);
            } catch (JSONException e) {
                // Only a null key or a non-finite number fails here; the entry is left out.
                Log.w(TAG, "skip " + key + ": " + e);
            }
        }
    }
}
