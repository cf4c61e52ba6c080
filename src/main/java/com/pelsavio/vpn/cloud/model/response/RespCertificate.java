/*
 * Gson model for downloadCertificate that maps the p12, CACert, ClientCert and ClientKey fields
 * into strings. It has no Message status because it does not extend AbstractResponse.
 */
package com.pelsavio.vpn.cloud.model.response;

import com.google.gson.annotations.SerializedName;

public class RespCertificate {
    @SerializedName("p12")
    public String p12;
    @SerializedName("CACert")
    public String caCert;
    @SerializedName("ClientCert")
    public String clientCert;
    @SerializedName("ClientKey")
    public String clientKey;
}
