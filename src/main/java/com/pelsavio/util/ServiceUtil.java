package com.pelsavio.util;

import android.content.Context;

import com.pelsavio.service.JobFactory;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.wifiprotection.us.R;

import java.util.regex.Pattern;

public class ServiceUtil {
	final private static String ACCOUNT_SUFFIX = "|%s@fakeacct1.example";
	final private static String ACCOUNT_SUFFIX_JP = "|%s@fakeacct1.example";
	/**
	 * Case-insensitive, found anywhere in the string: word characters, a pipe, exactly four word
	 * characters, then the fakeacct domain. Only four-character pids from genFakeAccount match:
	 * abc with A1B2 gives abc|A1B2@ plus the suffix domain.
	 */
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
	 * Lowercases the SHA-256 result from HashUtil.Encrypt; a null result is returned as null.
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

	public static String genVersionControlURL(Context context, String vid, String pid, String appVersion, String loc){
		String formatStr = context.getResources().
				getString(R.string.version_control_url);
		return String.format(formatStr, vid, pid, appVersion, loc);
	}

	/**
	 * Synchronized on the class so concurrent callers cannot lose a read-modify-write of the
	 * count; each factory name keeps its own count.
	 */
	public static synchronized void markRequestExecuteTimes(Context context, String action) {
		String factoryName = JobFactory.extractFactoryNameFromAction(action);
		PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(context);

		// Store the hour of this call and the number of calls within that hour.
		long currentTime = System.currentTimeMillis();
		// Hour index since the epoch in UTC: 7,200,000 ms gives 2. A call in the same hour adds
		// one to the stored count; any other hour restarts it at 1.
		long thisHour = currentTime / 3_600_000L;
		PreferenceHelper.LastJobCallInfo lastJobCallInfo = preferenceHelper.lastJobCallInfo(factoryName);
		if (thisHour == lastJobCallInfo.lastJobCallTime) {
			preferenceHelper.setLastJobCallInfo(factoryName, thisHour, lastJobCallInfo.lastJobCallTimes + 1);
		} else {
			preferenceHelper.setLastJobCallInfo(factoryName, thisHour, 1);
		}
	}

}
