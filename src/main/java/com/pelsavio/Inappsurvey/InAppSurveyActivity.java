/*
 * Loads a survey page in a WebView, taking its address from the launch intent's "go_to_url" extra.
 * Before anything loads, any stored feedback click URL is sent through NetworkJobManager. The page
 * loads only when a network is connected. Both the offline case and WebView load errors lead to
 * showUnreachable, whose OK button closes the activity.
 */
package com.pelsavio.Inappsurvey;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelsavio.mainui.ToolbarActivity;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.uicomponent.AlertDialog;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.wifiprotection.us.R;

/**
 * Shows the survey page of a PMAC survey notification (extra "go_to_url") in a WebView.
 */
public class InAppSurveyActivity extends ToolbarActivity {
    private static final String LOG_TAG = LogInformation.makeLogTag(InAppSurveyActivity.class);
    public static final String GoToUrlKey = "go_to_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inapp_survey_layout);
        initToolbar(R.id.toolbar);
        setTitle(R.string.inappsurvey_title);

        // The notification was tapped: the stored click URL is reported once and then cleared, as
        // RenewActivity does for its notification.
        String clickUrl = SharedFileControl.getFeedbackClickUrl();
        if (!TextUtils.isEmpty(clickUrl)) {
            NetworkJobManager.getInstance(this).sendResponseUrl(clickUrl);
            SharedFileControl.setFeedbackClickUrl("");
        }

        // A missing extra leaves url empty, and that empty value is still passed to loadUrl when a
        // network is connected.
        String url = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            url = extras.getString(GoToUrlKey, "");
        }
        Log.d(LOG_TAG, "survey url: " + url);

        WebView webView = (WebView) findViewById(R.id.inAppWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links of the survey stay in this page.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                // Returning true after loading the link here marks the navigation as handled, so
                // WebView hands it to no other app.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d(LOG_TAG, "errorCode: " + errorCode + ", description: " + description + ", URL: " + failingUrl);
                // This applies to any load error, including one for a link followed inside the
                // page, not only the first load.
                showUnreachable();
            }
        });
        if (connectedToNetwork()) {
            webView.loadUrl(url);
        } else {
            showUnreachable();
        }
    }

    private boolean connectedToNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no active network, which counts as offline
        // here.
        return ni != null && ni.isConnected();
    }

    /**
     * The survey cannot be shown: OK closes the page.
     */
    private void showUnreachable() {
        // Once OK has called finish, a later load error returns here instead of showing a dialog
        // over the closing activity.
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.unable_contact_tm)
                .setMessage(R.string.unable_connect_internet)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }).create().show();
    }
}
