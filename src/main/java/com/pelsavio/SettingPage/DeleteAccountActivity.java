/*
 * Hosts an account-deletion web flow in a WebView and reports its outcome to the launching screen
 * as an activity result. onCreate sets up the WebView, installs a client that inspects every
 * resource request URL, and loads the page named by a string resource. A URL containing both
 * "success" and "rtbf" ends the screen with RESULT_OK, and one containing "logout" ends it with
 * RESULT_CANCELED. The back key and back press first walk the WebView history and leave the screen
 * only when no earlier page remains.
 */
package com.pelsavio.SettingPage;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.pelsavio.mainui.ToolbarActivity;
import com.pelsavio.util.Log;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.us.R;

public class DeleteAccountActivity extends ToolbarActivity {

    private WebView mWebView = null;
    private static final String TAG = "DeleteAccountActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_delete_account);
        initToolbar(R.id.toolbar);
        setTitle(R.string.account_delete);
        mWebView = (WebView) findViewById(R.id.wv_delete_account);
        WebSettings webSettings = mWebView.getSettings();
        // The hosted pages get JavaScript and DOM storage; clearing the cache below makes each
        // visit fetch the flow again rather than reuse stored copies.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        Utils.removeJavaScriptInterface(mWebView);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.clearCache(true);
        mWebView.setWebViewClient(new WebViewClient() {
            // Both flags are sticky for the life of this client: once one is set, every later
            // intercepted request repeats setResult and finish.
            boolean isDeleteAccountSuccess = false;
            boolean isLogout = false;
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String currentUrl = request.getUrl().toString();
                // Both substrings may appear anywhere in the URL, so a URL with only "success"
                // does not count; if a URL also contains "logout", the success branch wins.
                if (currentUrl.contains("success") && currentUrl.contains("rtbf") ) {
                    isDeleteAccountSuccess = true;
                    Log.d(TAG, "delete account success " + currentUrl);
                } else if (currentUrl.contains("logout")) {
                    isLogout = true;
                    Log.d(TAG, "user click cancel, return to app");
                }

                if (isDeleteAccountSuccess) {
                    Log.d(TAG, "isDeleteAccountSuccess " + isDeleteAccountSuccess);
                    setResult(Activity.RESULT_OK);
                    finish();
                }   else if (isLogout) {
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                }

                // Returning null lets the WebView fetch the request normally, so this hook only
                // observes URLs.
                return null;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(TAG, "Page finished loading: " + url); // Log the finished URL
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d(TAG, "onReceivedError " + errorCode + ", " + description);
            }
        });

        mWebView.loadUrl(getString(R.string.delete_account_url));
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        // Stepping back through page history keeps the user inside the flow; the screen is left
        // only from its first page.
        if(mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent keyEvent){
        Log.d(TAG, "onKeyDown");
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            }
            // At the first page the back key closes the screen without setting a result, which the
            // caller receives as canceled.
            finish();
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected");
        // The toolbar's up arrow closes the screen at once, skipping the WebView history.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        Log.d(TAG, "finish");
        super.finish();
    }
}
