/*
 * Declares the license operations LicenseManager calls on its adapter: expiry date and state, and
 * fetching, creating and querying a license.
 */
package com.pelsavio.license;

import com.pelsavio.service.NetworkJobManager;

import java.util.Date;

public interface LicensePlugin {
	public Date getExpireDate(NetworkJobManager api);
	public boolean isExpired(boolean strategy);
	public String getLicense();
	public String createLicense(Object... license);
	public Object getLicenseStatus(Object... args);
}
