/*
 * Packs the app's log files into a temporary zip, Base64-encodes it into a JSON payload with
 * device and install identifiers, and PUTs it to an API Gateway endpoint using Cognito
 * credentials. sendFeedbackWithType drives the chain from zipping through encoding and JSON
 * building to sendToAWSServer on the caller's thread, and only the HTTP call runs on a new thread.
 * The Type field carries the current feedback type into every EV_AutoFeedback_SendLog event, and
 * each call overwrites it. A certificate-path failure stores the payload through
 * SharedFileControl, and resendToAWSServer sends such a JSON string through the same path.
 */
package com.pelsavio.autofeedback;

import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory;
import com.amazonaws.mobileconnectors.apigateway.ApiRequest;
import com.amazonaws.mobileconnectors.apigateway.ApiResponse;
import com.amazonaws.regions.Regions;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.Log;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;
import com.pelsavio.vpn.common.VersionInfo;
import com.pelsavio.wifiprotection.us.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class AutoFeedbackModule {
    /**
     * Created on the first getInstance call and shared by all callers after that.
     */
    private static AutoFeedbackModule sInstance = null;
    public static final String TAG = "AutoFeedbackModule";
    public static final String TYPE_TEST = "TestType";

    public static final String TYPE_MANUAL = "Manual";
    public static final String TYPE_AUTO_RENEW = "AutoRenew";
    public static final String TYPE_ACCOUNT = "Account";
    public static final String TYPE_PURCHASE = "Purchase";
    public static final String TYPE_MAIN_THREAD = "MainThread";
    public static final String TYPE_SSL_BUMP = "SSLBump";
    public static final String TYPE_IPSEC_PORT = "IPSecPort";
    public static final String TYPE_EULA = "Eula";
    /**
     * Written by sendFeedbackWithType and read by every result event, including the ones raised
     * later on the request thread.
     */
    String Type = "";

    public static AutoFeedbackModule getInstance() {
        if (sInstance == null) {
            sInstance = new AutoFeedbackModule();
        }
        return sInstance;
    }

    public void sendFeedbackWithType(String type) {
        // Types other than manual need the help-improve setting on. When that setting is off, type
        // must not be null, since equals is called on it.
        if (SharedFileControl.getHelpImproveTMPWP() || type.equals(TYPE_MANUAL)) { // manual feedback is always sent
            Type = type;
            // log
            Log.i(TAG, "uid: " + PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext)).uid());
            Log.i(TAG, "pid: " + PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext)).pid());
            Log.i(TAG, "version: " + VersionInfo.getFullVerString());
            Log.i(TAG, "model: " + Build.MODEL);
            Log.i(TAG, "osVer: " + Build.VERSION.RELEASE);
            Log.i(TAG, "type: " + type);

            // Seconds since the epoch. Its decimal string names both the temporary zip file and
            // the content_name field.
            Long tsLong = System.currentTimeMillis() / 1000;
            String contentName = tsLong.toString();

            byte[] content = getLogFilesContent(tsLong);

            // A null content ends the call without a request. Zip-creation failures have already
            // sent their own event from compress2ZipFile.
            if (content != null) {
                Log.d("[AutoFeedbackModule] log length : " + content.length);
                int Length = content.length;
                // Failures while encoding or setting up the client are reported here as
                // ConvertFail. Network failures happen later on the request thread and are
                // reported there.
                try {
                    String baseStr = convertToBase64(content, Length);
                    JSONObject contentJson = generateJson(type, baseStr, contentName);
                    sendToAWSServer(contentJson);
                } catch (Exception e) {
                    Bundle b = new Bundle();
                    b.putString("feedbackType", Type);
                    b.putString("result", "Fail");
                    b.putString("errDetail", "ConvertFail");
                    EventHelper.getInstanse().sendEvent("EV_AutoFeedback_SendLog", b);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the whole zip into a byte array sized by the file length cast to int. The finally
     * block deletes the zip whether or not the read succeeded.
     */
    private byte[] getLogFilesContent(Long tsLong) {
        Log.d("[AutoFeedbackModule] getLogFilesContent");
        try {
            File[] logFiles = FileLoggingTree.getLogFiles();
            File zipFile = compress2ZipFile(logFiles, tsLong.toString());
            // Null means compression failed and the failure event was already sent.
            if (zipFile == null) {
                return null;
            }
            int size = (int) zipFile.length();
            byte[] content = new byte[size];
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(zipFile));
            try {
                buf.read(content, 0, content.length);
                buf.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                zipFile.delete();
            }
            return content;
        } catch (Exception e) {
            Log.d("[AutoFeedbackModule] get log exception : " + e);
            e.printStackTrace();
            return null;
        }
    }

    private String convertToBase64(byte[] content, int length) {
        // NO_WRAP keeps the output on one line, so the JSON value has no line breaks. Every 3
        // input bytes become 4 characters, so 300 bytes encode to 400.
        String baseStr = Base64.encodeToString(content, 0, length, Base64.NO_WRAP);
        return baseStr;
    }

    /**
     * Returns null instead of throwing when a put fails.
     */
    private JSONObject generateJson(String type, String baseStr, String contentName) {
        try {
            JSONObject json = new JSONObject();
            json.put("uid", PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext)).uid());
            json.put("pid", PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext)).pid());
            json.put("version", VersionInfo.getFullVerString());
            json.put("model", Build.MODEL);
            json.put("osVer", Build.VERSION.RELEASE);
            json.put("type", type);
            json.put("content_name", contentName);
            json.put("content", baseStr);
            return json;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void sendToAWSServer(final JSONObject jsonStr) {
        CognitoCachingCredentialsProvider credentialsProvider = null;
        // A release type of 1 selects AP_NORTHEAST_1 for both the Cognito provider and the API
        // client; any other value selects US_WEST_2. The pool id and endpoint come from string
        // resources.
        if (GlobalConstraints.getConsumerReleaseType() == 1) {
            credentialsProvider = new CognitoCachingCredentialsProvider(
                    Global.get(AppKeys.KeyAppContext),
                    Global.get(AppKeys.KeyAppContext).getResources().getString(R.string.maven_pool_id),
                    Regions.AP_NORTHEAST_1
            );
        } else {
            credentialsProvider = new CognitoCachingCredentialsProvider(
                    Global.get(AppKeys.KeyAppContext),
                    Global.get(AppKeys.KeyAppContext).getResources().getString(R.string.maven_pool_id),
                    Regions.US_WEST_2
            );
        }

        ApiClientFactory builder = new ApiClientFactory().credentialsProvider(credentialsProvider).endpoint(
                Global.get(AppKeys.KeyAppContext).getResources().getString(R.string.maven_endpoint));
        if (GlobalConstraints.getConsumerReleaseType() == 1) {
            builder.region(Regions.AP_NORTHEAST_1.getName());
        } else {
            builder.region(Regions.US_WEST_2.getName());
        }
        final ProdmavenslsClient client = builder.build(ProdmavenslsClient.class);

        // The request runs on its own thread, so this method returns before the outcome is known.
        // The outcome shows up only as an event and in the cache.
        Thread requestThread = new Thread() {
            @Override
            public void run() {
                ApiRequest request = new ApiRequest("AutoFeedbackRequest");
                request.withHttpMethod(HttpMethodName.PUT);
                request.withPath("/api/v1/logrepo");
                request.addHeader("Content-Length", String.valueOf(jsonStr.toString().length()));
                request.addHeader("Content-Type", "application/json");
                request.addHeader("Accept", "application/json");
                request.withBody(jsonStr.toString());

                try {
                    // Whenever execute returns without throwing, success is reported and the
                    // cached payload is cleared, whatever status code gets logged.
                    ApiResponse response = client.execute(request);
                    Log.d("[AutoFeedbackModule] response statusCode : " + response.getStatusCode());
                    Log.d("[AutoFeedbackModule] response statusText : " + response.getStatusText());
                    Bundle b = new Bundle();
                    b.putString("feedbackType", Type);
                    b.putString("result", "Success");
                    EventHelper.getInstanse().sendEvent("EV_AutoFeedback_SendLog", b);
                    SharedFileControl.setAutoFeedbackCacheJson(null);
                } catch (Exception e) {
                    Log.d("[AutoFeedbackModule] Send auto feedback failed : " + e);
                    Bundle b = new Bundle();
                    b.putString("feedbackType", Type);
                    b.putString("result", "Fail");
                    EventHelper.getInstanse().sendEvent("EV_AutoFeedback_SendLog", b);

                    // Only a client exception whose text names CertPathValidatorException keeps
                    // the JSON in the auto-feedback cache. Any other failure leaves the cache as
                    // it was.
                    if ((e instanceof AmazonClientException)
                            && e.toString().contains("java.security.cert.CertPathValidatorException")) {
                        Log.d("[AutoFeedbackModule] Send auto feedback failed : CertPathValidatorException");
                        SharedFileControl.setAutoFeedbackCacheJson(jsonStr.toString());
                    }
                }
            }
        };
        requestThread.start();
    }

    /**
     * A parse error is only logged, and this method does not touch the cache itself.
     */
    public void resendToAWSServer(String json) {
        Log.d("[AutoFeedbackModule] resendToAWSServer");
        try {
            JSONObject jsonObject = new JSONObject(json);
            sendToAWSServer(jsonObject);
        } catch (Exception e) {
            Log.d("[AutoFeedbackModule] resendToAWSServer with exception : " + e);
        }
    }

    /**
     * Encodes the string's bytes in the platform default charset. Closing the gzip stream before
     * toByteArray writes its trailer, so the returned bytes form a complete gzip stream.
     */
    private static byte[] compress(String str) throws IOException {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream(str.length());
        GZIPOutputStream gzipOut = new GZIPOutputStream(byteOut);
        gzipOut.write(str.getBytes());
        gzipOut.close();
        byte[] result = byteOut.toByteArray();
        byteOut.close();
        return result;
    }

    /**
     * Always returns through finally. On failure the result is null and the failure event has
     * already been sent.
     */
    private File compress2ZipFile(File[] files, String contentName) {
        Log.d("[AutoFeedbackModule] compress2ZipFile " + contentName);
        File sFile = null;
        try {
            try {
                // The zip goes into the app's files directory under the timestamp name, replacing
                // any earlier file with that name.
                sFile = new File(Global.get(AppKeys.KeyAppContext).getFilesDir(), contentName);
                if (sFile.exists()) {
                    sFile.delete();
                }
                sFile.createNewFile();
                compress(files, sFile);
            } catch (Exception e) {
                Bundle b = new Bundle();
                b.putString("feedbackType", Type);
                b.putString("result", "Fail");
                b.putString("errDetail", "action_WriteTemp");
                EventHelper.getInstanse().sendEvent("EV_AutoFeedback_SendLog", b);
                e.printStackTrace();
                // Removes the partial file so a failed attempt leaves nothing behind, and the null
                // return tells the caller to stop.
                if (sFile != null) {
                    sFile.delete();
                }
                sFile = null;
            }
        } finally {
            return sFile;
        }
    }

    /**
     * Each entry is named by file name alone, with the directories dropped. Errors are printed and
     * rethrown unchecked.
     */
    private void compress(File[] _files, File zipFileName) {
        Log.d("compress app local log files");
        BufferedInputStream origin = null;
        FileOutputStream dest = null;
        ZipOutputStream out = null;
        try {
            dest = new FileOutputStream(zipFileName);
            out = new ZipOutputStream(new BufferedOutputStream(dest));

            // One 4096-byte buffer is reused for every file.
            byte data[] = new byte[4096];

            for (int i = 0; i < _files.length; i++) {
                Log.v("[AutoFeedbackModule] Adding: " + _files[i].getAbsolutePath());
                FileInputStream fi = new FileInputStream(_files[i].getAbsolutePath());
                origin = new BufferedInputStream(fi, 4096);

                // The entry name is the text after the last slash, so /a/b/app.log becomes
                // app.log. Two inputs with the same name would give duplicate entries, which
                // ZipOutputStream rejects with a ZipException.
                ZipEntry entry = new ZipEntry(_files[i].getAbsolutePath().substring(
                        _files[i].getAbsolutePath().lastIndexOf("/") + 1));

                out.putNextEntry(entry);
                int count;

                // read returns -1 at end of file, and each chunk of up to 4096 bytes goes into the
                // current entry. putNextEntry closes the previous entry before starting the next.
                while ((count = origin.read(data, 0, 4096)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }
            // Closing the zip stream writes the archive's central directory. The quiet closes in
            // finally cover the path where an exception skipped this.
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            // The unchecked wrapper reaches compress2ZipFile's catch, which reports it as the
            // action_WriteTemp failure.
            throw new RuntimeException(e);
        } finally {
            Utils.closeQuietly(origin);
            Utils.closeQuietly(out);
            Utils.closeQuietly(dest);
        }
    }

}
