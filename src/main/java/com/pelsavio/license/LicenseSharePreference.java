/*
 * Names the preferences file and key that hold the device id, and the "N/A" value that means no id
 * is stored.
 */
package com.pelsavio.license;

public class LicenseSharePreference {
	public static final String LICENSE_SHARED = "LICENSE_SHARED";
	public static final String KEY_IMEI_VALUE = "KEY_IMEI_VALUE";
	public static final String DEFAULT_VALUE = "N/A";
}
