/*
 * Response for genCertificate whose Response object holds a certificate code and a certificate
 * key. That object sits beside the inherited Message status and stays null when the JSON omits it.
 */
package com.pelsavio.vpn.cloud.model.response;

import com.google.gson.annotations.SerializedName;

public class RespCertificateKey extends AbstractResponse {
    @SerializedName("Response")
    public Certs response;

    public static class Certs {
        @SerializedName("CertificateCode")
        public String certificateCode;
        @SerializedName("CertificateKey")
        public String certificateKey;
    }
}
