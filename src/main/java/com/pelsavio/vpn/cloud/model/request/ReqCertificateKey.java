/*
 * Request body for genCertificate that carries a token plus an OS type the constructor fixes at 4.
 */
package com.pelsavio.vpn.cloud.model.request;

public class ReqCertificateKey {
    private final int osType;
    private String token;

    public ReqCertificateKey(String token) {
        osType = 4;
        this.token = token;
    }
}
