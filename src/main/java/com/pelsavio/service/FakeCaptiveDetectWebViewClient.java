/*
 * Judges whether a captive-portal page in a WebView is fake by working through a small state
 * machine across successive page loads. On the first finished page it injects a script that fills
 * any password form with a test value and submits it. On the next finished page it reads the body
 * HTML and treats the absence of "password" as meaning the portal accepted the test login. The
 * status field carries progress between onPageFinished calls, and each verdict sets isResultReady
 * and reaches the registered callback, with the page HTML reported through Utils.
 */
package com.pelsavio.service;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelsavio.util.Log;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;

import java.util.HashSet;

public class FakeCaptiveDetectWebViewClient extends WebViewClient {

    /**
     * Progress of the check across page loads: NOT_SIGNED_IN is the starting state, and
     * CHECK_COMPLETED turns every later page load into a no-op.
     */
    enum Status {
        NOT_SIGNED_IN,
        TEST_SIGNED_IN_SUCCESS,
        TEST_SIGNED_IN_FAILED,
        CHECK_COMPLETED,
    }

    /**
     * Receives the verdict, which is true only when the test login was followed by a page whose
     * HTML lacks "password".
     */
    public interface OnCheckCompleteCallback {
        void onComplete(boolean isFakeCaptive);
    }

    private static final String TAG = "FakeCaptiveDetectWebViewClient";

    private static final String TEST_FAKE_CAPTIVE_TYPE1 =
            "(function(){" +
            "   var inputs = document.getElementsByTagName('input');" +
            "   for(var i=0; i<inputs.length; i++){" +
            "       if(inputs[i].getAttribute('type')=='password'){" +
            "           document.getElementById('username').value='';" +
            "           document.getElementById('password').value='twmob@123';" +
            "           document.getElementById('loginBtn').click();" +
            "           return 1;" +
            "       }" +
            "   }" +
            "   return 0;" +
            "})();";

    /**
     * Script used in NOT_SIGNED_IN: if any input has type password it fills the user and password
     * fields, clicks the first button and returns 1; otherwise it returns 0 and leaves the page
     * untouched.
     */
    private static final String TEST_FAKE_CAPTIVE_TYPE2 =
            "(function(){" +
            "   var inputs = document.getElementsByTagName('input');" +
            "   for(var i=0; i<inputs.length; i++){" +
            "       if(inputs[i].getAttribute('type')=='password'){" +
            "           document.getElementById('user').value='test';" +
            "           document.getElementsByName('password')[0].value='twmob@123';" +
            "           document.getElementsByTagName('button')[0].click();" +
            "           return 1;" +
            "       }" +
            "   }" +
            "   return 0;" +
            "})();";

    /**
     * Read on every onPageFinished to pick the next step, and written both there and inside the
     * asynchronous script callbacks.
     */
    private Status status = Status.NOT_SIGNED_IN;

    /**
     * No-op default, so onComplete can be called without a null check when no listener was set.
     */
    private OnCheckCompleteCallback callback = new OnCheckCompleteCallback() {
        @Override
        public void onComplete(boolean isFakeCaptive) {

        }
    };

    /**
     * isResultReady turns true once a verdict exists, and isFakeCaptive then holds that verdict.
     */
    public boolean isResultReady = false;
    public boolean isFakeCaptive = false;
    /**
     * Key for the report cache; on the success path a null or empty value means no report is sent.
     */
    public String bssid;
    public String ssid;

    /**
     * Replaces the no-op default; passing null would make every later onComplete call throw.
     */
    public void setCheckFakeCaptiveCallback(OnCheckCompleteCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onPageFinished(final WebView view, String url) {
        super.onPageFinished(view, url);

        Log.d(TAG, "URL = "+view.getUrl());
        Log.d(TAG, "Title = "+view.getTitle());

        Log.d(TAG, "status : "+status);
        switch (status) {
            case NOT_SIGNED_IN:
                // The status changes only inside this asynchronous result, so it is a later
                // onPageFinished that sees TEST_SIGNED_IN_SUCCESS or TEST_SIGNED_IN_FAILED.
                view.evaluateJavascript(TEST_FAKE_CAPTIVE_TYPE2, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        Log.d(TAG, "evaluateJavascript result = "+value);

                        // evaluateJavascript delivers the result JSON-encoded, so the number 1
                        // arrives as "1"; "0" or null counts as no password form found.
                        if (value!=null && value.equalsIgnoreCase("1")) {
                            //sign in success
                            Log.d(TAG, "sign in sucess");
                            status = Status.TEST_SIGNED_IN_SUCCESS;
                        } else {
                            //sign in failed
                            Log.d(TAG, "sign in failed");
                            status = Status.TEST_SIGNED_IN_FAILED;

                            // The not-fake verdict is delivered here at once, without waiting for
                            // another page load.
                            isResultReady = true;
                            callback.onComplete(false);
                        }
                    }
                });

                break;
            case TEST_SIGNED_IN_SUCCESS:
                // Reads the page shown after the test submit, with its body wrapped in html tags.
                view.evaluateJavascript("(function() { return ('<html>'+document.getElementsByTagName('body')[0].innerHTML+'</html>'); })();", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        Log.d(TAG, "evaluateJavascript result = "+value);

                        isResultReady = true;

                        // Example: a page still containing an input of type password yields false;
                        // a page with no "password" text anywhere means a made-up password was
                        // accepted, so the portal is flagged fake.
                        if (!value.contains("password")) {
                            Log.d(TAG, "is fake captive Wi-Fi");
                            isFakeCaptive = true;
                        } else {
                            Log.d(TAG, "is not fake captive Wi-Fi");
                            isFakeCaptive = false;
                        }

                        //Store the bssid which be detected to avoid submit duplicated reports
                        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext));
                        // The cast relies on the helper returning a HashSet; the set is changed in
                        // place and written back below.
                        HashSet<String> bssidCache = (HashSet<String>) preferenceHelper.getCacheFakeCaptiveResult();
                        // Reporting needs both non-empty HTML and a non-empty bssid; the else
                        // branches only log which condition stopped it.
                        if (!value.isEmpty() && bssid != null && !bssid.isEmpty()) {
                            if (!bssidCache.contains(bssid)) {
                                // This null check guards only the cache write; the report on the
                                // next line is still sent.
                                if (Global.get(AppKeys.KeyAppContext) != null) {
                                    Log.d(TAG, "add ssid :" + bssid + " to cache");
                                    bssidCache.add(bssid);
                                    PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext)).setCacheFakeCaptiveResult(bssidCache);
                                }
                                Utils.feedbackCaptiveWiFiToFunctionsWithNetworkInterface(value, FakeCaptiveDetectWebViewClient.this.ssid, bssid, isFakeCaptive);
                            } else {
                                Log.d(TAG, "bssid :" + bssid + " in cache, skip reporting it.");
                            }
                        } else if (value.isEmpty()){
                            Log.d(TAG, "skip reporting with empty html");
                        } else if (bssid == null){
                            Log.d(TAG, "skip reporting with null bssid");
                        } else {
                            Log.d(TAG, "skip reporting with empty bssid");
                        }

                        // Runs for every outcome of this branch, including the ones where no
                        // report was sent.
                        callback.onComplete(isFakeCaptive);
                    }
                });
                // Set synchronously, before the script result arrives, so any page that finishes
                // in between is ignored.
                status = Status.CHECK_COMPLETED;

                break;
            // Reached on a page load after the form script found no password input; the verdict
            // here is always not fake.
            case TEST_SIGNED_IN_FAILED:
                Log.d(TAG, "Cannot find sign in pattern");
                isFakeCaptive = false;
                isResultReady = true;

                // Do not report the connectivity check page itself
                if (url!=null && !url.equalsIgnoreCase("http://connectivitycheck.gstatic.com/generate_204")){
                    // Unlike the success path, this report neither checks nor updates the BSSID
                    // cache.
                    view.evaluateJavascript("(function() { return ('<html>'+document.getElementsByTagName('body')[0].innerHTML+'</html>'); })();", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Log.d(TAG, "evaluateJavascript result = "+value);

                            Utils.feedbackCaptiveWiFiToFunctionsWithNetworkInterface(value, FakeCaptiveDetectWebViewClient.this.ssid, FakeCaptiveDetectWebViewClient.this.bssid, isFakeCaptive);
                        }
                    });
                }
                // Called synchronously, before the asynchronous HTML report has finished.
                callback.onComplete(false);
                status = Status.CHECK_COMPLETED;
                break;
            case CHECK_COMPLETED:
                break;
            default:
                Log.d(TAG, "unknown status : "+status);
        }
    }

}
