/*
 * Shows help content in a WebView or hands it to an external browser, choosing between online
 * help, bundled offline pages and a browser. onCreate asks NetworkJobManager whether help belongs
 * in the WebView; if it does, it loads the online help URL when a network is connected and the
 * offline asset page otherwise. Online loads start a five-minute timer and a progress dialog, and
 * both are cleared once a page reaches half progress or fails. The inner client keeps per-WebView
 * flags that turn a load error into a step back in history or a switch to offline pages, and it
 * sends links outside an allowed domain to other apps.
 */
package com.pelsavio.SettingPage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.pelsavio.mainui.ToolbarActivity;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.util.CheckAssertsFileExist;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.LangMapping;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.us.R;

/**
 * This Activity show the help info to the user.
 */
public class HelpActivity extends ToolbarActivity {

    private static final String LOG_TAG = LogInformation.makeLogTag(HelpActivity.class);
    private static final String OFFLINE_HELP_BASENAME = "TMMS_Help";
    private static final String OFFLINE_HELP_BASENAME_MUP = "TMMS_Mup_Help";
    private static final String PID_CESSP_STRING = "CESSP";
    private WebView mWebView = null;
    /**
     * Five minutes, 1000 × 60 × 5 = 300000 ms; if the timer is still running then, the screen
     * closes.
     */
    private static final int TIME_FOR_OUT = 1000 * 60 * 5;
    CountDownTimer mTimer = null;
    ProgressDialog mPDialog = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inapp_survey_layout);
        initToolbar(R.id.toolbar);
        setTitle(R.string.help);
        mWebView = (WebView) findViewById(R.id.inAppWebView);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        Utils.removeJavaScriptInterface(mWebView);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.clearCache(true);
        mWebView.setWebViewClient(new OnlineHelpClient());

       if (NetworkJobManager.getInstance(this).isOpenHelpInWebview()){
            if (connectedToNetwork()) {
                showSupport(mWebView);
            } else {
                showOfflineHelp(mWebView);
            }
        } else {
            showInBrowser();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent keyEvent){
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            }
            finish();
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * Tracks load state across callbacks. iPageCount counts finished pages, and bRedirectedHSC
     * marks that offline help has replaced the online page. bHasError and bHasGobackDueError tell
     * onPageFinished whether the error handler already stepped back.
     */
    final class OnlineHelpClient extends WebViewClient {
        private boolean bCleared = false;
        private boolean bRedirectedHSC = false;
        private boolean bHasError = false;
        private boolean bHasGobackDueError = false;
        private int iPageCount = 0;

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(LOG_TAG, "PageFinished: " + view.getProgress() + ", URL:" + url);
            Log.d(LOG_TAG, "Title: " + view.getTitle() + ", URL:" + url);
            // A page at 50 percent progress or more counts as loaded enough to drop the wait
            // dialog and the timeout.
            if (view.getProgress() >= 50) {
                dismissProgressDlg();
                cancelTimer();
            }

            iPageCount++;
            if(bRedirectedHSC == true){
                if(bCleared == false && url.startsWith("file:///")) {
                    view.clearHistory();
                    bCleared = true;
                }
            }else if(bHasError == true && bHasGobackDueError == false && view.canGoBack()) {
                Log.d(LOG_TAG,"Go back in onPageFinished");
                view.goBack();
            }
            bHasError = false;
            bHasGobackDueError = false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            dismissProgressDlg();
            cancelTimer();
            bHasError = true;
            Log.d(LOG_TAG, "errorCode: " + errorCode + ", description: " + description + ", iPageCount: " + iPageCount + ", bRedirectedHSC: " + bRedirectedHSC + ", view.canGoBack: " + view.canGoBack() + ", URL: " + failingUrl);
            // An error before any page has finished means online help never loaded, so offline
            // help takes over. Later errors step back if history allows and otherwise also fall
            // back to offline help.
            if (bRedirectedHSC == false && iPageCount == 0){
                bRedirectedHSC = true;
                showOfflineHelp(view);
            }else if(view.canGoBack()) {
                bHasGobackDueError = true;
                Log.d(LOG_TAG,"Go back in onReceivedError");
                view.goBack();
            }else{
                bRedirectedHSC = true;
                showOfflineHelp(view);
            }
            // The toast shows only while no switch to offline help has happened, which leaves the
            // back-step branch as the only path to it.
            if(bRedirectedHSC == false) {
                Toast.makeText(HelpActivity.this, getString(R.string.download_failure_toast), Toast.LENGTH_LONG ).show();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(@NonNull WebView view, @NonNull String url) {
            Log.e(LOG_TAG, "shouldOverrideUrlLoading , " + url);
            // A link containing "retry_trend_hsc" retries help, online if connected and offline
            // otherwise, and the WebView does not navigate to the link itself.
            if (url.contains("retry_trend_hsc")) {
                Log.e(LOG_TAG, "retry_trend_hsc"+url);
                if (connectedToNetwork()) {
                    showSupport(view);
                } else {
                    showOfflineHelp(view);
                }
                return true;
            }
            // Allowed links load in this WebView. Any other link goes to whatever app handles
            // ACTION_VIEW, and this screen closes.
            if(shouldOpenUrlInWebView(url) == true) {
                Log.e(LOG_TAG, "shouldOpenUrlInWebView"+url);
                view.loadUrl(url);
                return false;
            } else {
                Log.e(LOG_TAG, "open outer APP , " + url);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url));
                HelpActivity.this.startActivity(browserIntent);
                HelpActivity.this.finish();
                return true;
            }
        }
    }

    private boolean connectedToNetwork() {
        // Connected means an active network exists and reports isConnected; having no active
        // network counts as offline.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    private void showOfflineHtml(WebView view, String basename) {
        if (view == null) {
            return;
        }

        String url = "file:///android_asset/" + basename + ".htm";
        String locale = getApplicationContext().getResources().getConfiguration().locale.toString();
        String lang = LangMapping.getMapLang(locale,"_", LangMapping.LangMapFormat.LOWER_UPPER);
        // Any mapped language containing "en" uses the default page. Otherwise basename_lang.htm
        // is looked up in the package's assets; a mapping of "fr_FR" would try TMMS_Help_fr_FR.htm
        // and fall back to the default page when that file is absent.
        if (lang.contains("en")) {
            view.loadUrl(url);
        } else {
            String file = basename + "_" + lang + ".htm";
            CheckAssertsFileExist fileCheck = new CheckAssertsFileExist();
            if (fileCheck.checkExist(getPackageCodePath(), file)) {
                view.loadUrl("file:///android_asset/" + file);
            } else {
                view.loadUrl(url);
            }
        }
    }

    private void showOfflineHelp(WebView view) {
        String basename = OFFLINE_HELP_BASENAME;
        showOfflineHtml(view, basename);
    }

    private static String getUrlDomain(String url) {
        if (url == null) {
            return "";
        }
        String tmp = url;
        String domain = "";
        int domainStartIndex = 0;
        int domainEndIndex = 0;
        int schemeIndex = 0;

        schemeIndex = tmp.indexOf("://");
        if (schemeIndex < 0) {
            schemeIndex = 0;
        } else {
            schemeIndex += 3;
        }
        domainStartIndex = schemeIndex;
        domainEndIndex = tmp.indexOf("/", domainStartIndex);
        if (domainEndIndex >= 0) {
            domain = tmp.substring(domainStartIndex, domainEndIndex);
        } else {
            domain = tmp;
        }
        return domain;
    }

    /**
     * The blocked substrings are checked first against the lowercased full URL, so a match sends
     * the link to an outside app even on an allowed domain. Otherwise only URLs whose host
     * contains the domain literal below stay in the WebView, and null never does.
     */
    private static boolean shouldOpenUrlInWebView(String url) {
        if (url == null) {
            return false;
        }
        final String NOT_OPEN_URL_DOMAIN[] = {
                "en-us/sitesurvey",
                "community.pelsavio.com",
                "home/pages/video-guides",
                "sso1.pelsavio.com",
                "ilostmyandroid",
                "lostdevice",
                "tmqa.jp/vbma_tounan"
        };
        for (int i = 0; i < NOT_OPEN_URL_DOMAIN.length; i++) {
            if (url.toLowerCase().contains(NOT_OPEN_URL_DOMAIN[i])) {
                return false;
            }
        }

        String domain = getUrlDomain(url);
        domain = domain.toLowerCase();
        if (domain.contains("pelsavio.com")) {
            return true;
        } else {
            return false;
        }
    }

    public static final String PARENTAL_CONTROLS_LOGS = "#Parental Controls History";
    public static final String  PARENTAL_CONTROLS_APPROVED_LIST = "#Approved%20Sites%20%28Parental%20Controls%29";

    public static String getShowUrl(Context context) {
        // "6.0".indexOf(".", 2) is -1 because the dot sits at index 1, so the length falls back to
        // 3 and the version becomes "6.0" with the dot removed, which is "60".
        int versionStringLen = "6.0".indexOf(".", 2);
        if(versionStringLen < 0) {
            versionStringLen = 3;
        }
        NetworkJobManager networkJobManager = NetworkJobManager.getInstance(context);
        String version = "6.0".substring(0, versionStringLen).replace(".", "");
        String lang = LangMapping.getMapLang(context.getResources().getConfiguration().locale.toString());
        String vid = networkJobManager.vid();
        NetworkJobManager.getInstance(context).isTrial();
        String pidValue = context.getResources().getString(R.string.url_parameter_PID_value);
        // The help_url resource is a format string, filled in order with "OLH", the version, the
        // product ID, the vid from NetworkJobManager and the mapped language. The product ID is
        // the CESSP constant in ISP builds and a resource value otherwise.
        String url = String.format(context.getResources().getString(R.string.help_url), "OLH", version, GlobalConstraints.isISPVersion()?PID_CESSP_STRING:pidValue, vid, lang);

        Log.e(LOG_TAG,url);
        return url;
    }

    private void showSupport(WebView view) {
        int versionStringLen = "6.0".indexOf(".", 2);
        if(versionStringLen < 0) {
            versionStringLen = 3;
        }
        String lang = LangMapping.getMapLang(getResources().getConfiguration().locale.toString());

        String url = getShowUrl(this);
        // The user agent keeps the dotted version, giving "TMMS-6.0,<lang>", or
        // "TMMS-CESSP-6.0,<lang>" in ISP builds, unlike the "60" used in the URL.
        String userAgent = (GlobalConstraints.isISPVersion()?"TMMS-CESSP-":"TMMS-") + "6.0".substring(0, versionStringLen) + "," + lang;
        Log.e(LOG_TAG, url);
        view.getSettings().setUserAgentString(userAgent);
        // The timeout starts before the load, so a page that never reaches half progress and never
        // reports an error still closes the screen after five minutes.
        startTimer();

        view.loadUrl(url);
        showProgressDlg();
    }

    private void showInBrowser() {
        String url = getShowUrl(this);
        Log.e(LOG_TAG,url);

        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        startActivity(browserIntent);
        // The screen closes right after handing the URL to the browser, so returning from the
        // browser lands on the previous screen.
        this.finish();
    }

    private void startTimer(){
        // Ticks every 500 ms do nothing; only onFinish matters.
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
                // Clearing the field after cancel makes a repeated cancelTimer call a no-op.
                mTimer.cancel();
                mTimer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onDestroy(){
        super.onDestroy();
        // The timer and dialog are cleared here so that neither acts on the screen after it is
        // destroyed.
        cancelTimer();
        dismissProgressDlg();
    }

        private void showProgressDlg() {
        // At most one dialog is shown at a time: a second call while one is showing is ignored.
        if (mPDialog != null && mPDialog.isShowing()) {
            return;
        }
        mPDialog = new ProgressDialog(this);
        mPDialog.setMessage(getResources().getString(R.string.wait));
        mPDialog.setIndeterminate(true);
        mPDialog.setCancelable(true);
        // Cancelling the dialog, for example with back, closes the whole screen rather than
        // leaving a half-loaded page.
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
        // The field is reset only when a showing dialog was dismissed.
        if (mPDialog != null && mPDialog.isShowing()) {
            try {
                mPDialog.dismiss();
                mPDialog = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Launches this activity from the given context; the instance showSupport(WebView) does the
     * actual loading.
     */
    public static void showSupport(Context context) {
        Intent intent = new Intent(context, HelpActivity.class);
        context.startActivity(intent);
    }
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
