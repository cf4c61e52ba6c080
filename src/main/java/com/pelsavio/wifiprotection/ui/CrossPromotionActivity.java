/*
 * Opens a promotion URL passed in the GoToUrlKey extra. With a network connection, non-JP builds
 * hand the URL to an external viewer and close at once, while JP builds load it in an in-app
 * WebView. A progress dialog and a five-minute CountDownTimer start first; the page finishing, a
 * load error, or the timer running out ends them, and the timer or a cancelled dialog closes the
 * activity. OnlineHelpClient sends intent: and market: links to an app store, and onDestroy tears
 * down the timer and dialog whichever path ran.
 */
package com.pelsavio.wifiprotection.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelsavio.mainui.ToolbarActivity;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.uicomponent.AlertDialog;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.wifiprotection.us.R;

public class CrossPromotionActivity extends ToolbarActivity {

    /**
     * Dialog id passed to showDialog and matched in onCreateDialog.
     */
    private static final int LOCAL_INTENT_UNAVAILABLE = 1016;
    private static final String LOG_TAG = LogInformation.makeLogTag(CrossPromotionActivity.class);
    /**
     * 300000 ms, which is five minutes before the timer closes the activity.
     */
    private static final int TIME_FOR_OUT = 300000;
    public static final String GoToUrlKey = "go_to_url";

    CountDownTimer mTimer = null;
    ProgressDialog mPDialog = null;

    private WebView inAppWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inapp_survey_layout);
        initToolbar(R.id.toolbar);
        setTitle(R.string.more_tool_title);
        // Stays empty when the intent has no extras or no GoToUrlKey entry.
        String goToUrl = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            goToUrl = extras.getString(GoToUrlKey, "");
        }
        PreferenceHelper.getInstance(this);
        inAppWebView = (WebView) findViewById(R.id.inAppWebView);

        // The dialog and timer start before the branch below, even on the paths that finish
        // immediately; onDestroy is what cleans them up there.
        showProgressDlg();
        startTimer();
        inAppWebView.getSettings().setJavaScriptEnabled(true);
        inAppWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Passing true also clears cached files on disk, so the page is fetched again.
        inAppWebView.clearCache(true);

        inAppWebView.setWebViewClient(new OnlineHelpClient());

        Log.d(LOG_TAG, "goToUrl: " + goToUrl);
        // With no network, nothing is loaded; the error dialog's OK button then closes the
        // activity.
        if (connectedToNetwork()) {
            if (!GlobalConstraints.isJPBuild()) {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(goToUrl));
                // Non-JP builds finish right after handing the URL out, so the WebView setup above
                // is never used on this path.
                startActivity(intent);
                finish();
            } else {
                inAppWebView.loadUrl(goToUrl);
            }
        } else {
            showDialog(LOCAL_INTENT_UNAVAILABLE);
        }
    }

    private boolean connectedToNetwork() {
        final ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline here.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        final boolean connected;
        connected = netInfo != null && netInfo.isConnected();

        return connected;
    }

    @Override
    protected Dialog onCreateDialog(int iId, Bundle args) {
        switch (iId) {
            case LOCAL_INTENT_UNAVAILABLE:
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.unable_contact_tm)
                        .setMessage(R.string.unable_connect_internet)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        }).create();
        }
        return null;
    }

    private void startTimer() {
        // The 500 ms ticks do nothing; only onFinish matters, closing the activity if the page has
        // not got far enough to cancel the timer first.
        mTimer = new CountDownTimer(TIME_FOR_OUT, 500) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                finish();
            }
        }.start();
    }

    private void cancelTimer() {
        try {
            if (mTimer != null) {
                mTimer.cancel();
                // Nulling the field makes later calls, such as the one in onDestroy, a no-op.
                mTimer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without cancelling, onFinish could call finish on an already destroyed activity;
        // dismissing the dialog keeps its window from outliving the activity.
        cancelTimer();
        dismissProgressDlg();
    }

    private void showProgressDlg() {
        // Prevents stacking a second progress dialog on top of one still showing.
        if (mPDialog != null && mPDialog.isShowing()) {
            return;
        }
        mPDialog = new ProgressDialog(CrossPromotionActivity.this);
        mPDialog.setMessage(getResources().getString(R.string.wait));
        mPDialog.setIndeterminate(true);
        // Cancelling with Back or a tap outside closes the whole activity, not just the dialog.
        mPDialog.setCancelable(true);
        mPDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        try {
            mPDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissProgressDlg() {
        // The reference is cleared only when the dialog was showing; a hidden dialog is left in
        // the field.
        if (mPDialog != null && mPDialog.isShowing()) {
            try {
                mPDialog.dismiss();
                mPDialog = null;
            } catch (Exception e) {
                // skip this
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tracks error state across callbacks so that a page finishing after an error steps the
     * WebView back once.
     */
    final class OnlineHelpClient extends WebViewClient {

        private boolean bRedirectedHSC = false, bHasError = false, bHasGobackDueError = false;
        private int iPageCount = 0;

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(LOG_TAG, "PageFinished: " + view.getProgress() + ", URL:" + url);
            Log.d(LOG_TAG, "Title: " + view.getTitle() + ", URL:" + url);

            // Progress runs 0 to 100; the dialog and timer stop only once it reaches 50, so an
            // early finished callback below that leaves the timer running.
            if (view.getProgress() >= 50) {
                dismissProgressDlg();
                cancelTimer();
            }
            iPageCount++;

            // The first page to finish after an error goes back one entry if it can; both flags
            // are then reset, so this happens once per error.
            if (bHasError && !bHasGobackDueError) {
                if (view.canGoBack()) {
                    Log.d(LOG_TAG, "Go back in onPageFinished");
                    view.goBack();
                }
            }
            bHasError = false;
            bHasGobackDueError = false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any load error stops the waiting UI and shows the same no-connection dialog, whose
            // OK button closes the activity.
            dismissProgressDlg();
            cancelTimer();
            bHasError = true;
            showDialog(LOCAL_INTENT_UNAVAILABLE);
            Log.d(LOG_TAG, "errorCode: " + errorCode + ", description: " + description + ", iPageCount: " + iPageCount + ", bRedirectedHSC: " + bRedirectedHSC + ", view.canGoBack: " + view.canGoBack() + ", URL: " + failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("shouldOverrideUrlLoading url : " + url);
            String intentPrefix = "intent";
            String marketPrefix = "market";

            if (Uri.parse(url).getScheme().equals(intentPrefix)) {
                Log.d("shouldOverrideUrlLoading override intent");
                Uri appLinkUri = Uri.parse(url);
                String appLink = appLinkUri.getQueryParameter("link");
                if (appLink == null) {
                    // Returning true with no link drops the navigation and leaves the current page
                    // as it is.
                    return true;
                }

                String marketURI = "market://details?id=" + Uri.parse(appLink).getQueryParameter("id");

                Log.d("shouldOverrideUrlLoading override intent : " + marketURI);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(marketURI));
                try {
                    ((Activity) view.getContext()).startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Log.d("shouldOverrideUrlLoading error");
                    e.printStackTrace();
                    // With no store app installed, the navigation is dropped and the activity
                    // stays open.
                    return true;
                }
                // Only a successful store launch closes this activity.
                finish();
                return true;
            } else if (Uri.parse(url).getScheme().equals(marketPrefix)) {
                try {
                    Log.d("shouldOverrideUrlLoading override market");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    ((Activity) view.getContext()).startActivity(intent);
                    finish();
                    return true;
                } catch (ActivityNotFoundException e) {
                    Log.d("shouldOverrideUrlLoading error");
                    // Could not activate the market:// protocol, load in webview
                    e.printStackTrace();
                    // Falls back to loading the market: URL in the WebView when no app can handle
                    // it.
                    view.loadUrl(url);
                    return false;
                }
            } else {
                // Every other scheme stays inside this WebView rather than going to another app.
                view.loadUrl(url);
                return false;
            }
        }
    }
}
