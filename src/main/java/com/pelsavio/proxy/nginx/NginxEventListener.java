package com.pelsavio.proxy.nginx;

/**
 * Events of the nginx process (Nginx) to its owner: started or reloaded, failed, asks for its
 * configuration before it reads it, met a site it can not inspect, and asks for a CA issuer
 * certificate by URL.
 */
public interface NginxEventListener {
    void onSuccess();

    void onFailed();

    void onRequestConfig();

    void onUnsupportedSite(String errorType, String host, String serverIp, int serverPort);

    byte[] onRequestCAIssuer(String caUrl);
}
