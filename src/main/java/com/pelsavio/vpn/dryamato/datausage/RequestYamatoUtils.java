/*
 * Collects data-saving figures and passes them to registered callbacks. Callers register a
 * TatalDataSavingCallback or AppsDataSavingCallback, and an HttpATSpeed task of type 1 delivers
 * its SavingData result to the total-saving callback on the UI thread once its background step
 * finishes. convertStreamToString parses a text statistics stream into a SavingData that holds
 * original bytes, saved bytes and their ratio.
 */
package com.pelsavio.vpn.dryamato.datausage;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class RequestYamatoUtils {

	private Context context;
	private static final String TAG = "RequestYamatoUtils";
	private TatalDataSavingCallback totalDataSavingCb;

	private String pgURL;
	private AppsDataSavingCallback appsSavingCb;
	/**
	 * Static, so the last ratio computed by convertStreamToString is shared by every instance.
	 */
	private static float ratio;

	public void setPgURL(String pgURL) {
		this.pgURL = pgURL;
	}

	public RequestYamatoUtils(Context context) {
		this.context = context;
	}

	public RequestYamatoUtils() {	}


	/**
	 * CB that notify the total data saving
	 */
	public interface TatalDataSavingCallback {
		public void savedData(SavingData savingData);

	}

	/**
	 * Registers the callback for the total data saving
	 * 
	 * @param datacb
	 */
   	public void getAsyncTotalDataSaving(TatalDataSavingCallback datacb) {
		this.totalDataSavingCb = datacb;
	}

	public interface AppsDataSavingCallback {
		public void saveData(List appsSavingData);
	}

	/**
	 * Registers the callback for the app data saving
	 * 
	 * @param appsSavingCb
	 */
	public void getAsyncAppsDataSaving(ArrayList appsUids,
			AppsDataSavingCallback appsSavingCb) {
		this.appsSavingCb = appsSavingCb;
	}

	public void getAsyncAppDataSaving(int uid) {

	}

	public static class SavingData {
		public float original;
		public float saving;
		public float ratio;
		public int status;
	}

	class HttpATSpeed extends AsyncTask<String, Void, RequestYamatoUtils.SavingData> {

		private String pgUrl;
		public int type=0; // type 1: total data saving

		public HttpATSpeed(int type, String pg_url) {
			super();
			this.type = type;
			this.pgUrl = pg_url;
		}

		@Override
		protected RequestYamatoUtils.SavingData doInBackground(String... urls) {

			SavingData sd = new SavingData();

			return sd;
		}

		@Override
		protected void onPostExecute(RequestYamatoUtils.SavingData savedDataJson) {

			// Only type 1 results are delivered, and the callback field is read when the task
			// finishes, so a callback registered any time before completion still receives the
			// result.
			if (this.type == 1) {
				if (totalDataSavingCb != null) {
					totalDataSavingCb.savedData(savedDataJson);
					
				}
			}
		}
	}

	/**
	 * Scans every line; a line containing a key contributes its second whitespace-separated token,
	 * so "image_rewrite_total_bytes_saved: 250" sets saving to 250. When a key appears more than
	 * once the last value wins, and a key that never appears leaves its figure at 0.
	 */
	public static SavingData convertStreamToString(InputStream is) {
		SavingData sd = new SavingData();

		BufferedReader aBufferedReader;

		float original = 0, saving = 0;

		aBufferedReader = new BufferedReader(new InputStreamReader(is));

		StringBuilder aStringBuilder = new StringBuilder();

		String aLine;

		try {

			while ((aLine = aBufferedReader.readLine()) != null) {
				Log.v(TAG, "read>>>> " + aLine);

				if (aLine.contains("image_rewrite_total_bytes_saved:")) {
					String[] str = aLine.trim().split("\\s+");
					Log.v(TAG, "saved:" + str[1]);
					saving = Float.parseFloat(str[1]);
				}

				if (aLine.contains("image_rewrite_total_original_bytes:")) {
					String[] str2 = aLine.trim().split("\\s+");
					Log.v(TAG, "saved:" + str2[1]);
					original = Float.parseFloat(str2[1]);
				}

				aStringBuilder.append(aLine);

			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// a malformed line stops reading
			e.printStackTrace();
		} finally {

			// The caller's stream is closed here even after an error, so it must not be reused
			// afterwards.
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Fraction of the original bytes still transferred: original 1000 and saving 250 give
		// (1000 - 250) / 1000 = 0.75. With original 0 the float division does not throw but yields
		// NaN or negative infinity.
		ratio = ((original - saving) / original);

		Log.v(TAG, "ratio: " + ratio);

		sd.original = original;
		sd.saving = saving;
		sd.ratio = ratio;

		return sd;

	}
}
