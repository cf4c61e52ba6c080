/*
 * One entry of LicenseInfo's used_seats array, which Gson fills from snake_case JSON keys.
 */
package com.pelsavio.model.wse.license

import com.google.gson.annotations.SerializedName

/**
 * Several property names differ from their JSON keys, so renaming a property must keep its
 * SerializedName value.
 */
data class UsedSeat(
    @SerializedName("device_guid")
    val guid: String,
    @SerializedName("pid")
    val pid: String,
    @SerializedName("device_name")
    val deviceName: String,
    @SerializedName("app_version")
    val appVersion: String,
    @SerializedName("app_id")
    val appId: String,
    @SerializedName("app_locale")
    val locale: String,
    @SerializedName("create_date")
    val createDate: Long
)
