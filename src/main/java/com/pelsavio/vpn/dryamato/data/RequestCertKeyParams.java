package com.pelsavio.vpn.dryamato.data;

/**
 * The fields of the VPN's certificate key request.
 */
public class RequestCertKeyParams {
    public String token;
    public String deviceId;
    public String accountId;
    public String osType;
    public String productType;
}
