/*
 * Gson request body for registering a seat: the caller gives pid, locale and vid, while device
 * model, app version and package name are read when the object is built.
 */
package com.pelsavio.model.wse.seats

import android.os.Build
import com.google.gson.annotations.SerializedName
import com.pelsavio.wifiprotection.application.AppKeys
import com.pelsavio.wifiprotection.application.Global
import com.pelsavio.vpn.common.VersionInfo

class RegisterSeatBody(
    @SerializedName("pid")
    val pid: String,
    @SerializedName("app_locale")
    val appLocale: String,
    vid: String
) {

    @SerializedName("device_name")
    val deviceName: String = Build.MODEL

    @SerializedName("app_version")
    val appVersion: String = VersionInfo.getFullVerString()

    @SerializedName("app_id")
    val appId: String = Global.get(AppKeys.KeyAppContext).packageName

    /**
     * The vid argument is used only here, so it is serialized inside the nested license object
     * rather than at the top level.
     */
    @SerializedName("license")
    val license = License(vid)
}
