/*
 * Gson request body whose only field is a license object holding the given license_id.
 */
package com.pelsavio.model.wse.seats

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

class UseFullLicenseOnSeatBody(licenseId: String) {
    @SerializedName("license")
    val license = JsonObject().apply { addProperty("license_id", licenseId) }
}
