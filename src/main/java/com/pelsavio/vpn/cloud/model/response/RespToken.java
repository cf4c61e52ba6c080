/*
 * Response for getToken whose Response object carries the token and its ExpireTimestamp. The
 * timestamp stays 0 when the JSON omits it.
 */
package com.pelsavio.vpn.cloud.model.response;

import com.google.gson.annotations.SerializedName;

public class RespToken extends AbstractResponse {
    @SerializedName("Response")
    public Token response;


    public static class Token {
        @SerializedName("Token")
        public String token;
        @SerializedName("ExpireTimestamp")
        public long expireTimestamp;
    }
}
