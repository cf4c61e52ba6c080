package com.pelsavio.vpn.dryamato;

/**
 * The answer to a server request: the response body, or the HTTP status (-1 without one) and the
 * error message.
 */
public interface OnResponseListener {
    void onResponse(String response);

    void onError(int statusCode, String message);
}
