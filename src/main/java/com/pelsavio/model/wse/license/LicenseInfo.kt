/*
 * Gson reads one license JSON object into this record, building the nested UsedSeat array and Sku
 * in the same pass, with snake_case keys mapped by SerializedName.
 */
package com.pelsavio.model.wse.license

import com.google.gson.annotations.SerializedName
import com.pelsavio.model.wse.seats.Sku

/**
 * Gson sets fields by reflection, so a key absent from the JSON leaves that non-null property null
 * or zero despite its Kotlin type.
 */
data class LicenseInfo(
    @SerializedName("license_id")
    val licenseId: String,
    @SerializedName("key")
    val key: String,
    @SerializedName("ref_key")
    val refKey: String,
    @SerializedName("is_auto_renew")
    val isAutoRenew: Boolean,
    @SerializedName("consumer_account_id")
    val caid: String,
    @SerializedName("activation_date")
    val activationDate: Long,
    @SerializedName("expiry_date")
    val expiryDate: Long,
    @SerializedName("expiry_timezone")
    val expiryTimezone: String,
    @SerializedName("provisioned_period")
    val provisionedPeriod: String,
    @SerializedName("status")
    val status: String,
    @SerializedName("remaining_days")
    val remainingDays: Int,
    @SerializedName("vid")
    val vid: String,
    @SerializedName("used_seats")
    val usedSeats: Array<UsedSeat>,
    @SerializedName("sku")
    val sku: Sku
)
