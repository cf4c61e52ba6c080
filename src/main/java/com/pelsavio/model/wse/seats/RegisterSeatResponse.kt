/*
 * Gson model of the reply to seat registration, giving device_guid, pid and device name plus the
 * nested license details as LicenseInfo.
 */
package com.pelsavio.model.wse.seats

import com.google.gson.annotations.SerializedName
import com.pelsavio.model.wse.license.LicenseInfo

data class RegisterSeatResponse(
    @SerializedName("device_guid")
    val deviceGuid: String,
    @SerializedName("pid")
    val pid: String,
    @SerializedName("device_name")
    val deviceName: String,
    @SerializedName("license")
    val license: LicenseInfo
)
