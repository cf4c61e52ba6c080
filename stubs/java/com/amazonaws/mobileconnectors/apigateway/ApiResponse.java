/*
 * Stand-in for com.amazonaws.mobileconnectors.apigateway.ApiResponse of the AWS Mobile SDK API
 * Gateway client (aws-android-sdk-apigateway-core, not served): what execute(ApiRequest) returns.
 */
package com.amazonaws.mobileconnectors.apigateway;

public class ApiResponse {
    private final int mStatusCode;
    private final String mStatusText;

    ApiResponse(int statusCode, String statusText) {
        mStatusCode = statusCode;
        mStatusText = statusText;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * The HTTP reason phrase; "" when the server sent none (HTTP/2 has none).
     */
    public String getStatusText() {
        return mStatusText;
    }
}
