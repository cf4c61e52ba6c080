/*
 * Gson reply model pairing a pid with its license details, read from the "license" key.
 */
package com.pelsavio.model.wse.seats

import com.google.gson.annotations.SerializedName
import com.pelsavio.model.wse.license.LicenseInfo

data class SyncAppDeviceInfoResponse(
    @SerializedName("pid")
    val pid: String,
    @SerializedName("license")
    val licenseInfo: LicenseInfo
)
