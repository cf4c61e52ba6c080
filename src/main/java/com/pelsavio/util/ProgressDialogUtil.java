/*
 * Keeps at most one progress dialog in a static field. A show call while it is visible only
 * replaces the message, and dismiss clears the field, so the next show builds a new dialog from
 * the context passed then.
 */
package com.pelsavio.util;

import android.app.ProgressDialog;
import android.content.Context;

import com.pelsavio.wifiprotection.us.R;

public class ProgressDialogUtil {
	static ProgressDialog mPDialog = null;

	public static void showProgressDlg(Context context) {
		showProgressDlg(context, context.getString(R.string.wait));
	}

	public static void showProgressDlg(Context context, String aDescription) {
		if (mPDialog != null && mPDialog.isShowing()) {
			mPDialog.setMessage(aDescription);
		} else {
			// The static field holds this dialog and its context until dismissed; if show throws,
			// the field still holds it, so isProgressDlgShow reports false and dismiss clears it.
			mPDialog = new ProgressDialog(context);
			mPDialog.setMessage(aDescription);
			mPDialog.setIndeterminate(true);
			mPDialog.setCancelable(false);
			try {
				mPDialog.show();
			} catch (Exception anE) {
				// the window may be gone
			}
		}
	}

	public static void dismissProgressDlg() {
		if (mPDialog != null) {
			try {
				mPDialog.dismiss();
				mPDialog = null;
			} catch (Exception e) {
				// the dialog's window may no longer be attached
				mPDialog = null;
			}
		}
	}

	public static boolean isProgressDlgShow() {
		boolean isShowProgressDlg = false;

		if(mPDialog != null){
			isShowProgressDlg = mPDialog.isShowing();
		}

		return isShowProgressDlg;
	}
}
