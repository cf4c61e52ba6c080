/*
 * Carries sign-in results in static fields: beforeSignIn empties them, they are filled in between,
 * and afterSignIn writes the non-empty ones to PreferenceHelper and empties them again. It also
 * builds generated account and password strings, compares and stores PID and VID values, builds
 * the version control URL and counts job calls per hour.
 */
package com.pelsavio.util;

import android.content.Context;
import android.text.TextUtils;

import com.pelsavio.service.JobFactory;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.wifiprotection.us.R;

import java.util.regex.Pattern;

public class ServiceUtil {
	private static final String TAG = "ServiceUtil";
	final private static String ACCOUNT_SUFFIX = "|%s@fakeacct1.example";
	final private static String ACCOUNT_SUFFIX_JP = "|%s@fakeacct1.example";
	final private static Pattern FAKE_EMAIL_PATTERN = Pattern.compile("\\w+\\|\\w{4}@(fakeacct)[a-z0-9]+\\.example", Pattern.CASE_INSENSITIVE);
	public static String authKey = "";
	public static String accountId = "";
	public static String access_token = "";
	public static String token_secret_key = "";
	public static String account = "";
	public static String password = "";
	public static NetworkJobManager.LicenseInformation ls = null;
	public static String superKey = "";
	public static boolean isTransferable = false;
	public static String newPid = null;
	public static String newVid = null;

	/**
	 * Hashes the given data with HashUtil using SHA-256 and lowercases the result; a null hash
	 * gives null.
	 */
	public static String genFakePassword(String immutableData) {
		String newPW = HashUtil.Encrypt(immutableData, "SHA-256");
		if (newPW != null) {
			return newPW.toLowerCase();
		}
		return null;
	}

	public static String genFakeAccount(String ImmutableData, String aPid) {
		String retAccount;
		GlobalConstraints.getConsumerReleaseType();
		retAccount = String.format("%s%s", ImmutableData, String.format(ACCOUNT_SUFFIX , aPid));
		return retAccount;
	}

	public static boolean isFakeAccount(String anAccount) {
		if (FAKE_EMAIL_PATTERN.matcher(anAccount).find()) {
			return true;
		}
		return false;
	}

	/**
	 * A sign-in starts with empty temporary values, so nothing from an earlier attempt is taken
	 * over by afterSignIn.
	 */
	public static void beforeSignIn() {
		// access_token, token_secret_key and password are not reset here.
		authKey = "";
		accountId = "";
		account = "";
		ls = null;
		superKey = "";
		isTransferable = false;
		newPid = null;
		newVid = null;
	}

	/**
	 * The sign-in succeeded: the values its jobs kept in the fields above are written to
	 * preferences, then the fields are reset. Empty values keep what is stored.
	 */
	public static void afterSignIn(PreferenceHelper prefHelper, Context context) {
		Log.d(TAG, "afterSignIn: store the signed-in account");
		if (!TextUtils.isEmpty(authKey)) {
			prefHelper.setAuthKey(authKey);
		}
		if (!TextUtils.isEmpty(accountId)) {
			prefHelper.setHashedAccount(accountId);
		}
		if (!TextUtils.isEmpty(account)) {
			prefHelper.setAccount(account);
		}
		if (!TextUtils.isEmpty(newPid)) {
			prefHelper.setPID(newPid);
		}
		if (!TextUtils.isEmpty(newVid)) {
			prefHelper.setVID(newVid);
		}
		if (ls != null) {
			prefHelper.setLicenseStatus(ls);
		}
		if (!TextUtils.isEmpty(superKey)) {
			prefHelper.setSuperKey(superKey);
		}
		// Written even when false, unlike the fields above.
		prefHelper.setIsTranserable(isTransferable);
		// Clears the fields so a later afterSignIn cannot store these values again.
		beforeSignIn();
	}

	public static boolean pidChange(String originalPid, String newPid) {
		// TextUtils.equals treats two nulls as equal, and null as different from any string.
		return !TextUtils.equals(originalPid, newPid);
	}

	public static boolean pidOrVidChange(String originalPid, String originalVid, String newPid, String newVid) {
		return pidChange(originalPid, newPid) || !TextUtils.equals(originalVid, newVid);
	}

	/**
	 * Stores the new PID and VID (a job may report them without storing them); empty values keep
	 * the stored ones.
	 */
	public static void onPidOrVidChange(String newPid, String newVid, NetworkJobManager manager, Context context,
										boolean isPidChange) {
		Log.d(TAG, "onPidOrVidChange pid: " + newPid + " vid: " + newVid + " pid changed: " + isPidChange);
		PreferenceHelper prefHelper = PreferenceHelper.getInstance(context);
		if (!TextUtils.isEmpty(newPid)) {
			prefHelper.setPID(newPid);
		}
		if (!TextUtils.isEmpty(newVid)) {
			prefHelper.setVID(newVid);
		}
	}

	/**
	 * The new status is already stored by the job; this records the change.
	 */
	public static void onPremiumServiceStatusChange(Context context) {
		Log.d(TAG, "premium service now: " + NetworkJobManager.getInstance(context).isHaveLDPPremiumService());
	}

	public static String genVersionControlURL(Context context, String vid, String pid, String appVersion, String loc){
		String formatStr = context.getResources().
				getString(R.string.version_control_url);
		// Format arguments are filled in the order vid, pid, appVersion, loc.
		return String.format(formatStr, vid, pid, appVersion, loc);
	}

	/**
	 * Synchronized on the class, so two callers cannot both read the same count and write the same
	 * increment.
	 */
	public static synchronized void markRequestExecuteTimes(Context context, String action) {
		String factoryName = JobFactory.extractFactoryNameFromAction(action);
		PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(context);

		// Store the hour of this call and the number of calls within that hour.
		long currentTime = System.currentTimeMillis();
		// Whole hours since the epoch in UTC, with 3,600,000 ms to an hour, so 7,300,000 ms gives
		// hour 2.
		long thisHour = currentTime / 3_600_000L;
		PreferenceHelper.LastJobCallInfo lastJobCallInfo = preferenceHelper.lastJobCallInfo(factoryName);
		// The same hour as the stored one adds 1 to its count; any other hour, earlier or later,
		// restarts the count at 1.
		if (thisHour == lastJobCallInfo.lastJobCallTime) {
			preferenceHelper.setLastJobCallInfo(factoryName, thisHour, lastJobCallInfo.lastJobCallTimes + 1);
		} else {
			preferenceHelper.setLastJobCallInfo(factoryName, thisHour, 1);
		}
	}

}
