/*
 * Request body for enableFeature that stores each boolean as 1 for true or 0 for false.
 */
package com.pelsavio.vpn.cloud.model.request;

public class ReqWtp {
    private int wtp;
    private int adblock;

    public ReqWtp(boolean wtp, boolean adblock) {
        this.wtp = wtp ? 1 : 0;
        this.adblock = adblock ? 1 : 0;
    }
}
