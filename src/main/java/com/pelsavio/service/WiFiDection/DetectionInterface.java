/*
 * Callback contract with a single method that receives a SecurityWiFiResult.
 */
package com.pelsavio.service.WiFiDection;

public interface DetectionInterface {
    void processFinish(SecurityWiFiResult result);
}
