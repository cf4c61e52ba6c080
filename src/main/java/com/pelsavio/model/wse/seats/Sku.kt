package com.pelsavio.model.wse.seats

import com.google.gson.annotations.SerializedName

/**
 * A licence's SKU, keyed as the seat bodies send it (License.sku: sku_id).
 */
data class Sku(
    @SerializedName("sku_id")
    val skuId: Int
)
