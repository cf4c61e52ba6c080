/*
 * Gson model of the license part of a request, built around the caller's vid, with an sku object
 * whose sku_id is fixed at 0.
 */
package com.pelsavio.model.wse.seats

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.pelsavio.util.GlobalConstraints
import java.util.TimeZone

class License(
    @SerializedName("vid")
    val vid: String
) {

    /**
     * Set to Asia/Tokyo when isJPBuild() is true, else the device's default zone ID, read once at
     * construction.
     */
    @SerializedName("expiry_timezone")
    val expiryTimezone: String = if (GlobalConstraints.isJPBuild()) {
        "Asia/Tokyo"
    } else {
        TimeZone.getDefault().id
    }

    @SerializedName("sku")
    val sku = JsonObject().apply { addProperty("sku_id", 0) }
}
