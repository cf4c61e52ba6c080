/*
 * Stand-in for com.amazonaws.mobileconnectors.apigateway.ApiRequest of the AWS Mobile SDK API
 * Gateway client (aws-android-sdk-apigateway-core, not served): a raw request that a generated
 * client's execute(ApiRequest) sends through ApiClientFactory.
 */
package com.amazonaws.mobileconnectors.apigateway;

import com.amazonaws.http.HttpMethodName;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class ApiRequest {
    private final String mApiName;
    private HttpMethodName mHttpMethod = HttpMethodName.GET;
    private String mPath = "/";
    private final Map<String, String> mHeaders = new LinkedHashMap<>();
    private byte[] mBody;

    public ApiRequest(String apiName) {
        mApiName = apiName;
    }

    public ApiRequest withHttpMethod(HttpMethodName httpMethod) {
        mHttpMethod = httpMethod;
        return this;
    }

    /**
     * The path relative to the client's endpoint.
     */
    public ApiRequest withPath(String path) {
        mPath = path;
        return this;
    }

    public ApiRequest addHeader(String name, String value) {
        mHeaders.put(name, value);
        return this;
    }

    /**
     * The body, sent as UTF-8.
     */
    public ApiRequest withBody(String body) {
        mBody = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
        return this;
    }

    String getApiName() {
        return mApiName;
    }

    HttpMethodName getHttpMethod() {
        return mHttpMethod;
    }

    String getPath() {
        return mPath;
    }

    Map<String, String> getHeaders() {
        return mHeaders;
    }

    byte[] getBody() {
        return mBody;
    }
}
