/*
 * Gson request body with pid and locale from the caller, plus device model, app version and
 * package name read at construction; it has the same fields as RegisterSeatBody but no license.
 */
package com.pelsavio.model.wse.seats

import android.os.Build
import com.google.gson.annotations.SerializedName
import com.pelsavio.wifiprotection.application.AppKeys
import com.pelsavio.wifiprotection.application.Global
import com.pelsavio.vpn.common.VersionInfo

class SyncAppDeviceInfoBody(
    @SerializedName("pid")
    val pid: String,
    @SerializedName("app_locale")
    val appLocale: String
) {

    @SerializedName("device_name")
    val deviceName: String = Build.MODEL

    @SerializedName("app_version")
    val appVersion: String = VersionInfo.getFullVerString()

    @SerializedName("app_id")
    val appId: String = Global.get(AppKeys.KeyAppContext).packageName
}
