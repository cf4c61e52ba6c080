package com.pelsavio.vpn.event;

/**
 * Posted to EventBus when the cloud VPN's token request fails, so the screen waiting for the
 * certificates can stop waiting.
 */
public class DownloadCertEvent {
}
