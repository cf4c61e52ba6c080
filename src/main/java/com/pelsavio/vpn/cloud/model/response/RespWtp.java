/*
 * Response for listFeature and enableFeature that holds the wtp and adblock values as ints inside
 * the Response object.
 */
package com.pelsavio.vpn.cloud.model.response;

import com.google.gson.annotations.SerializedName;

public class RespWtp extends AbstractResponse {
    @SerializedName("Response")
    public Result result;


    public static class Result {
        public int wtp;
        public int adblock;
    }
}
