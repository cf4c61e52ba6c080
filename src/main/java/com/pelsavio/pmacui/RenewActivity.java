/*
 * Shows a license renew page in a WebView, loading the URL from the go_to_url extra after logging
 * an analytics event and reporting any pending feedback click URL. A cancelable wait dialog and a
 * five-minute timer run until a page finishes at 50% progress or a load error occurs. If the timer
 * runs out first, it finishes the activity. Errors show a no-connection alert whose OK button
 * finishes the activity.
 */
package com.pelsavio.pmacui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelsavio.mainui.CustomActionBar;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.uicomponent.AlertDialog;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.us.R;

/**
 * Renew flow for license
 *
 */
public class RenewActivity extends CustomActionBar {
    /**
     * 300000 ms, from 5 × 60 × 1000.
     */
    private static final int TIME_FOR_OUT = 5 * 60 * 1000; // 5 minutes
	private static final String LOG_TAG = LogInformation.makeLogTag(RenewActivity.class);
	/**
	 * Intent extra with the URL to load; a missing extra leaves the URL empty.
	 */
	public static final String GoToUrlKey = "go_to_url";
	private static final int LOCAL_INTENT_UNAVAILABLE = 1016;
	private WebView inAppWebView;
	ProgressDialog mPDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Bundle bundle = new Bundle();
        bundle.putString("name","PmacRenewLaunched");
        EventHelper.getInstanse().sendEvent("EV_PMAC_Renew", bundle);

        // A stored feedback click URL is reported once and then cleared, so a later launch does
        // not send it again.
        String messageId = SharedFileControl.getFeedbackClickUrl();
        if (!messageId.equals("")) {
            NetworkJobManager.getInstance(this).sendResponseUrl(SharedFileControl.getFeedbackClickUrl());
            SharedFileControl.setFeedbackClickUrl("");
        }


		textviewTitle.setText(getString(R.string.renew_now_l));

		setContentView(R.layout.renew_layout);

		String url = "";
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			url = extras.getString(GoToUrlKey, "");
		}

		inAppWebView = (WebView) findViewById(R.id.renewPmacWebView);
		showProgressDlg();
		startTimer();
		inAppWebView.getSettings().setJavaScriptEnabled(true);
		Utils.removeJavaScriptInterface(inAppWebView);
		inAppWebView.setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY);
		// Clears the cache, including disk files, so the page is fetched from the network.
		inAppWebView.clearCache(true);
		inAppWebView.setWebViewClient(new OnlineHelpClient());
		// Without a connection nothing is loaded and the no-connection alert shows instead.
		if(connectedToNetwork()) {
			inAppWebView.loadUrl(url);
		} else {
			showDialog(LOCAL_INTENT_UNAVAILABLE);
		}
	}

	/**
	 * No active network gives null, so only an existing, connected network returns true.
	 */
	private boolean connectedToNetwork() {
		ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args){
		Dialog dialog = null;

		switch(id) {
			case LOCAL_INTENT_UNAVAILABLE:
				// notify users that the network cannot be reached
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.unable_contact_tm)
						.setMessage(R.string.unable_connect_internet)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
							}
						}).create();

				break;
			default:
				break;
		}

		return dialog;
	}

	/**
	 * bHasError is set by onReceivedError, then read and cleared by the next onPageFinished.
	 */
	final class OnlineHelpClient extends WebViewClient {
		private boolean bRedirectedHSC = false;
		private boolean bHasError = false;
		private boolean bHasGobackDueError = false;
		private int iPageCount = 0;

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(LOG_TAG, "PageFinished: " + view.getProgress() + ", URL:" + url);
			Log.d(LOG_TAG, "Title: " + view.getTitle() + ", URL:" + url);

			// Pages finished below 50% progress keep the wait dialog and timer running.
			if(view.getProgress() >= 50) {
				dismissProgressDlg();
				cancelTimer();
			}

			iPageCount++;
			// After an error, the next finished page goes back one step if history allows.
			if(bHasError && !bHasGobackDueError) {
				// Failed to load page. Go back to the previous page.
				if(view.canGoBack()) {
					Log.d(LOG_TAG, "Go back in onPageFinished");

					view.goBack();
				}
			}

			bHasError = false;
			bHasGobackDueError = false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			//Close loading status
			dismissProgressDlg();
			cancelTimer();

			//Back to previous page
			bHasError = true;

			//Pop up dialog
			showDialog(LOCAL_INTENT_UNAVAILABLE);

			Log.d(LOG_TAG, "errorCode: " + errorCode + ", description: " + description + ", iPageCount: " + iPageCount + ", bRedirectedHSC: " + bRedirectedHSC + ", view.canGoBack: " + view.canGoBack() + ", URL: " + failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);

			return true;
		}
	}

    CountDownTimer mTimer = null;
    /**
     * Ticks every 500 ms, but only onFinish acts, closing the screen if nothing cancels the timer
     * first.
     */
    private void startTimer() {
        mTimer = new CountDownTimer(TIME_FOR_OUT, 500) {
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                finish();
            }
        };
        mTimer.start();
    }

    /**
     * Nulling mTimer makes repeated calls from page events and onDestroy harmless.
     */
    private void cancelTimer() {
        try {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
        cancelTimer();
        dismissProgressDlg();
    }

	/**
	 * Returns early when a dialog is already showing, so two never stack; cancelling it, such as
	 * with Back, finishes the activity.
	 */
	private void showProgressDlg() {
		if(mPDialog != null) {
			if(mPDialog.isShowing()) {
				return;
			}
		}

		mPDialog = new ProgressDialog(this);
		mPDialog.setMessage(getResources().getString(R.string.wait));
		mPDialog.setIndeterminate(true);
		mPDialog.setCancelable(true);
		mPDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				finish();
			}
		});

		// A failure to show is printed and ignored, and loading goes on.
		try {
			mPDialog.show();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void dismissProgressDlg() {
		if(mPDialog == null)
			return;

		if(mPDialog.isShowing()) {
			try {
				mPDialog.dismiss();
				mPDialog = null;
			} catch (Exception e) {
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The action bar home item closes the screen.
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
