package com.pelsavio.service;

import java.io.Serializable;

/**
 * Version control of the app by the server: force upgrade, end of service, maintenance.
 */
public class VersionControl {

	/**
	 * What VersionControlBlockActivity shows, passed to it as the Serializable extra
	 * "VersionControlType". type is one of "force_upgrade", "app_eos_with_alternative_app",
	 * "server_in_maintenance", "cannot_support_new_os_upgraded" and "app_eos"; url, when not
	 * empty, is opened instead of the store listing.
	 */
	public static class VersionControlType implements Serializable {
		private static final long serialVersionUID = 1L;

		public String type = "";
		public String url = "";
	}
}
