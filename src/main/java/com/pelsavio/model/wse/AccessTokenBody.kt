/*
 * Holds an app key and secret, which Gson writes as snake_case JSON.
 */
package com.pelsavio.model.wse

import com.google.gson.annotations.SerializedName

class AccessTokenBody(
    @SerializedName("app_key")
    val appKey: String,
    @SerializedName("app_secret")
    val appSecret: String
)
