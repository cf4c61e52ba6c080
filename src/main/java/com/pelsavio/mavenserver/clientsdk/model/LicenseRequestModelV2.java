/*
 * Holds the fields of a license request as a Gson-mapped object, with each field bound to a
 * snake_case JSON key by @SerializedName. Callers fill it through the setters, while Gson reads
 * and writes the private fields directly. So the JSON keys, not the accessor names, define the
 * wire format.
 */
package com.pelsavio.mavenserver.clientsdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class LicenseRequestModelV2 {

    @SerializedName("account_id")
    private String accountId = null;
    @SerializedName("device_id")
    private String deviceId = null;
    @SerializedName("license_type")
    private String licenseType = null;
    /**
     * -1 is the value kept and sent when no expiration was set; the accessors for it are named
     * getExpirationDate and setExpirationDate.
     */
    @SerializedName("expiration_time")
    private Integer expirationTime = -1;
    /**
     * Also defaults to -1, and is reached through getEnableStatus and setEnableStatus rather than
     * names that match the field.
     */
    @SerializedName("license_status")
    private Integer licenseStatus = -1;
    @SerializedName("replace_device_id")
    private String replaceDeviceId = null;
    @SerializedName("product_id")
    private String productId = null;
    /**
     * Mapped to the JSON key replace_product_id and exposed as getReplacePid and setReplacePid.
     */
    @SerializedName("replace_product_id")
    private String replaceProductPid = null;
    /**
     * Has no initializer, so it stays null until it is set or deserialized.
     */
    @SerializedName("data_centers")
    private String[] datacenters;


    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }


    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public Integer getExpirationDate() {
        return expirationTime;
    }

    public void setExpirationDate(Integer expirationTime) {
        this.expirationTime = expirationTime;
    }

    public Integer getEnableStatus() {
        return licenseStatus;
    }

    public void setEnableStatus(Integer licenseStatus) {
        this.licenseStatus = licenseStatus;
    }

    public String getReplaceDeviceId() {
        return replaceDeviceId;
    }

    public void setReplaceDeviceId(String replaceDeviceId) {
        this.replaceDeviceId = replaceDeviceId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getReplacePid() {
        return replaceProductPid;
    }

    public void setReplacePid(String replaceProductPid) {
        this.replaceProductPid = replaceProductPid;
    }

    /**
     * Returns the stored array itself, so changes to its elements show up in this model.
     */
    public String[] getDatacenters() {
        return datacenters;
    }

    public void setDatacenters(String[] datacenters) {
        this.datacenters = datacenters;
    }

    @Override
    public String toString() {
        return "LicenseRequestModelV2 {" +
            "accountId='" + accountId + '\'' +
            ", deviceId='" + deviceId + '\'' +
            ", licenseType='" + licenseType + '\'' +
            ", expirationTime=" + expirationTime +
            ", licenseStatus=" +licenseStatus +
            ", replaceDeviceId='" + replaceDeviceId + '\'' +
            ", productId='" + productId + '\'' +
            ", replaceProductPid='" + replaceProductPid + '\'' +
            ", datacenters=" + Arrays.toString(datacenters) +
            '}';
    }
}
