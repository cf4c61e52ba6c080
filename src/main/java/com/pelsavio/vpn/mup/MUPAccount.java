package com.pelsavio.vpn.mup;

/**
 * The account of the sign-in agent app (MUP) as the local proxy sends it to the DirectPass
 * server. CheckMupAccountTask fills the account fields from the agent; the products set locale and
 * device GUID through setNginxConf. authKey keeps its header name until an account is known.
 */
public class MUPAccount {
    public static String authKey = "X-YAMATO-AUTHKEY";
    public static String accountID = "";
    public static String pID = "";
    public static String locale = "";
    public static String deviceGUID = "";
}
