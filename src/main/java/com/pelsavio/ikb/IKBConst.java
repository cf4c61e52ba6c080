/*
 * Holds target and function-ID codes for building help-page URLs, and formats such a URL from a
 * string-resource template. generateIKBUrl maps the device locale to a language code with
 * LangMapping. It then fills the template's placeholders with target, function ID and language, in
 * that order. generateIKBUrlForMup returns the same result.
 */
package com.pelsavio.ikb;

import android.content.Context;

import com.pelsavio.util.LangMapping;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.wifiprotection.us.R;

@Deprecated
public class IKBConst {

	public static final String LOG_TAG = LogInformation
			.makeLogTag(IKBConst.class);

	public static final String TARGET_PATTERN_UPDATE = "PatternUpdate";
	public static final String TARGET_PRODUCT_UPDATE = "ProductUpdate";
	public static final String TARGET_MUP = "Full";
	public static final String TARGET_GC = "GC";
	public static final String TARGET_SERVICE = "Service";
	public static final String TARGET_SUPPORT = "Support";
	public static final String TARGET_SIGNIN = "SignIn";
	public static final String TARGET_C2DM = "C2DM";
	public static final String TARGET_SCAN = "Scan";
	public static final String TARGET_AC_ERROR = "ACError";

	public static final String FUNID_PAU1 = "PaU1";
	public static final String FUNID_PAU2 = "PaU2";
	public static final String FUNID_PAU3 = "PaU3";
	public static final String FUNID_PAU4 = "PaU4";
	public static final String FUNID_PAU5 = "PaU5";
	public static final String FUNID_PAU6 = "PaU6";

	public static final String FUNID_ProU1 = "ProU1";
	public static final String FUNID_COMMUNITY = "Community";

	public static final String FUNID_SV1 = "SV1";

	public static final String FUNID_SI1 = "SI1";
	public static final String FUNID_SI2 = "SI2";
	public static final String FUNID_SI3 = "SI3";
	public static final String FUNID_SI4 = "SI4";

	public static final String FUNID_GC1 = "GC1";
	public static final String FUNID_GC2 = "GC2";
	public static final String FUNID_GC3 = "GC3";

	public static final String FUNID_C2DM1 = "C2DM1";
	public static final String FUNID_C2DM2 = "C2DM2";
	public static final String FUNID_C2DM3 = "C2DM3";
	public static final String FUNID_C2DM4 = "C2DM4";
	public static final String FUNID_C2DM5 = "C2DM5";
	public static final String FUNID_C2DM6 = "C2DM6";

	public static final String FUNID_AC_ERROR1 = "ACERROR1";
	public static final String FUNID_AC_ERROR2 = "ACERROR2";
	public static final String FUNID_SCAN1 = "Scan1";

	public static final String PID_TMMS25 = "TMMS25";

	public static String generateIKBUrlForMup(Context context, String target,
			String FunID) {
		String searchURl = IKBConst.generateIKBUrl(context, target, FunID);
		return searchURl;
	}

	public static String generateIKBUrl(Context context, String target,
			String FunID) {
		// LangMapping receives the locale's string form, such as en_US, and its mapped form
		// becomes the third template argument.
		String lang = LangMapping.getMapLang(context.getResources()
				.getConfiguration().locale.toString());
		String origUrl = context.getString(R.string.url_ikb);
		// A missing template yields an empty URL rather than null.
		if (origUrl == null)
			return "";
		// String.format throws if the template holds a malformed format specifier; arguments
		// beyond those the template uses are ignored.
		String url = String.format(origUrl, target, FunID, lang);
		Log.d(LOG_TAG, "formatted url:" + url);
		return url;
	}
}
