/*
 * Gson request body carrying a pid and a license object.
 */
package com.pelsavio.model.wse.seats

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

class SigninTrialLicenseBody(
    @SerializedName("pid")
    val pid: String,
    caid: String
) {

    @SerializedName("license")
    val license = JsonObject().apply {
        add("sku", JsonObject().apply { addProperty("sku_id", 0) })
        addProperty("consumer_account_id", caid)
    }
}
