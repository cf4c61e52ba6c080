/*
 * Builds a help page URL by filling the url_ikb string resource with a target, a function ID and
 * the device locale mapped through LangMapping, then opens it with a browsable ACTION_VIEW intent.
 * The overloads without a target use SERVICE.
 */
package com.pelsavio.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelsavio.wifiprotection.us.R;

public class MoreDetailsUtil {

	public static final String TARGET_FULL = "Full";

	public static final String FUNID_IAPHELP = "IAPhelp";
	public static final String TARGET_IAPTips = "IAPTips";

	public static final String FUNID_WIFI_CHECKER = "WIFICHECKER";

	public static final String TARGET_VOAiKB = "VOAiKB";

	public static final String FUNID_PRIVACY_POLICY = "PrivacyPolicy";

	public static final String FUNID_VPN = "VPN";
	public static final String FUNID_VPN1 = "VPN1";

	public static final String TARGET_EULA = "EULA";

	public static final String FunID_WRS1 = "WRS1";
	public static final String FunID_MARS1 = "MARS1";

	private static final String TARGET = "SERVICE";

	public static String geneMoreDetailsUrl(Context context, String FunID){
		return geneMoreDetailsUrl(context, MoreDetailsUtil.TARGET, FunID);
	}
	public static String geneMoreDetailsUrl(Context context, String target, String FunID){
		String formattedUrl;
		// Uses the configuration locale's toString form, such as en_US, before mapping.
		String locale = context.getResources().getConfiguration().locale.toString();
		String mappingLocale = LangMapping.getMapLang(locale);
		String formatStr = context.getString(R.string.url_ikb);
		if (formatStr != null) {
			// The arguments fill the format's specifiers in the order target, function ID, mapped
			// locale.
			formattedUrl = String.format(formatStr, target, FunID, mappingLocale);
		} else {
			formattedUrl = "";
		}
		Log.d("more detail formatted url:" + formattedUrl);

		return formattedUrl;
	}

	public static void openMoreDetailsPage(Context context, String target, String FunID){
		Intent aIntent = new Intent(Intent.ACTION_VIEW);
		aIntent.addCategory(Intent.CATEGORY_BROWSABLE);
		aIntent.setData(Uri.parse(MoreDetailsUtil.geneMoreDetailsUrl(context, target, FunID)));
		// An ActivityNotFoundException from a device with no app for the URL is not caught here
		// and reaches the caller.
		context.startActivity(aIntent);
	}

	public static void openMoreDetailsPage(Context context, String FunID){
		Intent aIntent = new Intent(Intent.ACTION_VIEW);
		aIntent.addCategory(Intent.CATEGORY_BROWSABLE);
		aIntent.setData(Uri.parse(MoreDetailsUtil.geneMoreDetailsUrl(context, FunID)));
		context.startActivity(aIntent);
	}
}
