/*
 * Gson fills this from JSON carrying access_token and token_secret_key fields.
 */
package com.pelsavio.model.wse

import com.google.gson.annotations.SerializedName

class AccessTokenResponse(
    @SerializedName("access_token")
    val accessToken: String,
    @SerializedName("token_secret_key")
    val tokenSecretKey: String
)
