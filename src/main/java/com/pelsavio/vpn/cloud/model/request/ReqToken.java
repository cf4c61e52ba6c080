/*
 * Request body for getToken that carries an account id, the current time in whole seconds and a
 * signature. The jp flag picks one of two fixed signature strings.
 */
package com.pelsavio.vpn.cloud.model.request;

public class ReqToken {
    private final String SIG = "31006d59544f356f65510031310046664e7074325a7a4377786d6464386a7663516261635669354f4c6831367a4e45544f6d7663734b4261593d";
    private final String SIG_JP = "3100716470416a6d30390031320065376e6a4c4d546a4a6643624a2f7045392b42377034375030303078474c3666646c6f49525a472b2f4e513d";
    private String signature = SIG;
    private String accountId;
    private long timestamp;
    public ReqToken(String accountId, boolean jp) {
        this.accountId = accountId;
        // Integer division drops the milliseconds, so 5123 ms becomes 5.
        timestamp = System.currentTimeMillis() / 1000;
        // signature starts as SIG, and only a true jp replaces it.
        if (jp) {
            signature = SIG_JP;
        }
    }
}
