/*
 * Defines string keys for the demo code, and the value of each constant is its own name. The shown
 * code only declares these keys and never reads or writes them.
 */
package com.pelsavio.vpn.demo.data;

public class DrYamatoConstant {
    public static final String KEY_DEVICE_ID = "KEY_DEVICE_ID";
    public static final String KEY_VPN_CLOUD_TYPE = "KEY_VPN_CLOUD_TYPE";
    public static final String KEY_VPN_RECOMMEND_REGION = "KEY_VPN_RECOMMEND_REGION";
    public static final String VPN_SERVER_CERT_PWD_KEY = "VPN_SERVER_CERT_PWD_KEY";
    public static final String VPN_SERVER_GATEWAY_KEY = "VPN_SERVER_GATEWAY_KEY";
    public static final String KEY_VPN_REGION = "KEY_VPN_REGION";
    public static final String KEY_RELOAD_PROFILE = "KEY_RELOAD_PROFILE";

}
