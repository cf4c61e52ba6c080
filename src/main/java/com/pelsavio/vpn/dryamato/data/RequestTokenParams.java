package com.pelsavio.vpn.dryamato.data;

/**
 * The fields of the VPN's token request.
 */
public class RequestTokenParams {
    public String deviceId;
    public String productType;
    public String accountId;
    public String timezone;
    public String timestamp;
    public String signature;
}
