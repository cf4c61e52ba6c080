/*
 * Carries the fields of a license update as a Gson-mapped object: account, license type,
 * expiration, status and datacenters. It uses the same JSON keys as the request model but has no
 * device or product fields.
 */
package com.pelsavio.mavenserver.clientsdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class LicenseUpdateModelV2 {


    @SerializedName("account_id")
    private String accountId = null;
    @SerializedName("license_type")
    private String licenseType = null;
    /**
     * -1 is kept and sent when no expiration is given; the getter and setter call this value
     * ExpirationDate.
     */
    @SerializedName("expiration_time")
    private Integer expirationTime = -1;
    /**
     * Has the same -1 default and is accessed through getEnableStatus and setEnableStatus.
     */
    @SerializedName("license_status")
    private Integer licenseStatus = -1;
    /**
     * Null until set; the getter hands back this same array, not a copy.
     */
    @SerializedName("data_centers")
    private String[] datacenters;

    public LicenseUpdateModelV2() {
    }

    /**
     * Get accountId
     * @return accountId
     **/
    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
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

    public String[] getDatacenters() {
        return datacenters;
    }

    public void setDatacenters(String[] datacenters) {
        this.datacenters = datacenters;
    }

    @Override
    public String toString() {
        return "LicenseUpdateModelV2{" +
                "accountId='" + accountId + '\'' +
                ", licenseType='" + licenseType + '\'' +
                ", expirationTime=" + expirationTime +
                ", licenseStatus=" + licenseStatus +
                ", datacenters=" + Arrays.toString(datacenters) +
                '}';
    }
}
