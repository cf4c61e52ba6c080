/*
 * Declares the HTTP operations of a remote scanning and VPN licensing API for the AWS API Gateway
 * mobile SDK, which builds an implementation from these annotations at runtime. Each method maps
 * to one HTTP method and one path under the service endpoint. The return model class tells the SDK
 * how to parse the reply, and Empty is the return type where no response data is modeled. The
 * version 1 methods cover app and URL scan tasks, their polling, and VPN license jobs and
 * licenses. The version 2 methods register and update a device and post a response.
 */
package com.pelsavio.mavenserver.clientsdk;

import com.amazonaws.mobileconnectors.apigateway.annotation.Operation;
import com.amazonaws.mobileconnectors.apigateway.annotation.Parameter;
import com.amazonaws.mobileconnectors.apigateway.annotation.Service;
import com.pelsavio.mavenserver.clientsdk.model.Empty;
import com.pelsavio.mavenserver.clientsdk.model.LicenseRequestModel;
import com.pelsavio.mavenserver.clientsdk.model.LicenseRequestModelV2;
import com.pelsavio.mavenserver.clientsdk.model.LicenseResponseModel;
import com.pelsavio.mavenserver.clientsdk.model.LicenseResponseModelV2;
import com.pelsavio.mavenserver.clientsdk.model.LicenseUpdateModelV2;
import com.pelsavio.mavenserver.clientsdk.model.LicensejobRequestModel;
import com.pelsavio.mavenserver.clientsdk.model.LicensejobRequestModelV2;
import com.pelsavio.mavenserver.clientsdk.model.LicensejobResponseModel;
import com.pelsavio.mavenserver.clientsdk.model.LicensejobResponseModelV2;

@Service(endpoint="https://beta.service.example")
public interface MavenslsClient{
    @Operation(method="GET", path="/api/v1/polling/app/{app_name}/{task_id}")
    public Empty apiV1PollingAppAppNameTaskIdGet();
    @Operation(method="GET", path="/api/v1/polling/url/{app_name}/{task_id}")
    public Empty apiV1PollingUrlAppNameTaskIdGet();
    @Operation(method="POST", path="/api/v1/scan/app/{app_name}")
    public Empty apiV1ScanAppAppNamePost();
    @Operation(method="OPTIONS", path="/api/v1/scan/url")
    public Empty apiV1ScanUrlOptions();
    @Operation(method="POST", path="/api/v1/scan/url")
    public Empty apiV1ScanUrlPost();
    /**
     * A single unannotated argument is serialized as the request body.
     */
    @Operation(method="GET", path="/api/v1/vpn/licensejobs")
    public LicensejobResponseModel apiV1VpnLicensejobsGet(LicensejobRequestModel body);
    @Operation(method="GET", path="/api/v1/vpn/licensejobs/{job_id}")
    public LicensejobResponseModel apiV1VpnLicensejobsJobIdGet();
    @Operation(method="OPTIONS", path="/api/v1/vpn/licensejobs/{job_id}")
    public Empty apiV1VpnLicensejobsJobIdOptions();
    @Operation(method="POST", path="/api/v1/vpn/licensejobs")
    public LicensejobResponseModel apiV1VpnLicensejobsPost(LicensejobRequestModel body);
    @Operation(method="OPTIONS", path="/api/v1/vpn/licenses")
    public Empty apiV1VpnLicensesOptions();
    @Operation(method="POST", path="/api/v1/vpn/licenses")
    public LicenseResponseModel apiV1VpnLicensesPost(LicenseRequestModel body);


    @Operation(method="POST", path="/api/v2/vpn/response")
    public LicensejobResponseModelV2 apiV2VpnLicensejobsPost(LicensejobRequestModelV2 body);
    @Operation(method="POST", path="/api/v2/vpn/device")
    public LicenseResponseModelV2 apiV2VpnLicensesPost(LicenseRequestModelV2 body);

    /**
     * productId and deviceId fill the two path placeholders by name, and body carries the update
     * model.
     */
    @Operation(method="PUT", path="/api/v2/vpn/device/{productId}/{deviceId}")
    public LicenseResponseModelV2 apiV2VpnLicensesUpdate(LicenseUpdateModelV2 body,
                       @Parameter(name="productId", location="path") String productId,
                       @Parameter(name="deviceId", location="path") String deviceId);
}
