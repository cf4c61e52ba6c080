/*
 * Declares the license service's two HTTP operations as annotated methods, which the API Gateway
 * mobile connector turns into a working client. Both calls take a model as the request body and
 * return LicenseResponseModelV2: one registers a device, the other updates a device named in the
 * URL.
 */
package com.pelsavio.network.api;

import com.amazonaws.mobileconnectors.apigateway.annotation.Operation;
import com.amazonaws.mobileconnectors.apigateway.annotation.Parameter;
import com.amazonaws.mobileconnectors.apigateway.annotation.Service;
import com.pelsavio.model.maven.LicenseRequestModelV2;
import com.pelsavio.model.maven.LicenseResponseModelV2;
import com.pelsavio.model.maven.LicenseUpdateModelV2;

/**
 * The endpoint is the base for both operation paths; the {productId} and {deviceId} placeholders
 * in the PUT path are filled from the matching path parameters.
 */
@Service (endpoint = "https://beta.license-service.example")
public interface MavenslsClient {
    /**
     * Register the device license
     */
    @Operation (method = "POST", path = "/api/v2/vpn/device")
    LicenseResponseModelV2 apiV2VpnLicensesPost (LicenseRequestModelV2 body);

    /**
     * Update the device
     */
    @Operation (method = "PUT", path = "/api/v2/vpn/device/{productId}/{deviceId}")
    LicenseResponseModelV2 apiV2VpnLicensesUpdate (LicenseUpdateModelV2 body, @Parameter (location = "path", name = "productId") String productId, @Parameter (location = "path", name = "deviceId") String deviceId);
}
