package com.pelsavio.autofeedback;

import com.amazonaws.mobileconnectors.apigateway.ApiRequest;
import com.amazonaws.mobileconnectors.apigateway.ApiResponse;
import com.amazonaws.mobileconnectors.apigateway.annotation.Service;

/**
 * API Gateway client of the log repository service. ApiClientFactory builds it; callers set the
 * endpoint (R.string.maven_endpoint) and send raw requests through execute.
 */
@Service(endpoint = "https://maven.example")
public interface ProdmavenslsClient {
    /**
     * Sends the request as it is and returns the HTTP status.
     */
    ApiResponse execute(ApiRequest request);
}
