package com.pelsavio.vpn.demo.interfaces.impl;

/**
 * 
 * Define the response codes of the certificate download and server API
 *
 */
public class ApiResponseConstants {
  /**
   * These values become Message.what on the handler passed to downloadCerts; CERT_DOWNLOAD_OK is
   * also the fallback code.
   */
  public static final int CERT_DOWNLOAD_OK = 0;
  public static final int CERT_DOWNLOAD_TOKEN_FAIL = 1;
  public static final int CERT_DOWNLOAD_KEY_FAIL = 2;
  public static final int CERT_DOWNLOAD_FAIL = 3;
  public static final int CERT_DOWNLOAD_PROFILE_TEMPLATE_FAIL = 4;
  
  /** remote server api ok */
  public static final int API_FEATURE_OK = 4;
  /** remote server api fail */
  public static final int API_FEATURE_FAIL = 5;
}
