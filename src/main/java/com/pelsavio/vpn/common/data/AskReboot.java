package com.pelsavio.vpn.common.data;

/**
 * The user's "ask me later" answer to the VPN's reconnect prompt: whether to ask again after the
 * next boot, and for which product.
 */
public class AskReboot {
    public boolean isPopup = false;
    public String pkgName = null;
}
