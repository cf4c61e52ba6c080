/*
 * Carries the JSON body for the PUT call in MavenslsClient that updates an existing device. It
 * holds only the fields that can change: device and product ids are not fields here but travel as
 * URL path parameters of that call. Gson maps fields to the annotated snake_case keys, the
 * accessors only read and assign them, and toString prints them all.
 */
package com.pelsavio.model.maven;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class LicenseUpdateModelV2 {

    @SerializedName ("account_id")
    private String accountId = null;

    @SerializedName ("license_type")
    private String licenseType = null;

    /**
     * Defaults to -1 instead of null, so an update that never sets it still sends -1.
     */
    @SerializedName ("expiration_time")
    private Long expirationTime = -1L;

    /**
     * Same -1 default as expirationTime, so an update that never sets the status still carries a
     * value.
     */
    @SerializedName ("license_status")
    private Integer licenseStatus = -1;

    @SerializedName ("caid")
    private String caid = null;

    @SerializedName ("license_sn")
    private String license_sn = null;

    /**
     * Null until set; unlike the scalar fields it gets no default.
     */
    @SerializedName ("data_centers")
    private String[] datacenters;

    /**
     * @return accountId
     */
    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }


    /**
     * @return licenseType
     */
    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    /**
     * <p>
     *  The expiration date timestamp
     * @return expirationTime
     */
    public Long getExpirationDate() {
        // Maps to the expiration_time key even though the getter says "Date".
        return expirationTime;
    }

    public void setExpirationDate(Long expirationTime) {
        this.expirationTime = expirationTime;
    }

    /**
     * <p>
     *  The current license status
     * @return licenseStatus
     */
    public Integer getEnableStatus() {
        // Maps to license_status; the accessor name does not follow the key.
        return licenseStatus;
    }

    public void setEnableStatus(Integer licenseStatus) {
        this.licenseStatus = licenseStatus;
    }

    /**
     * @return datacenters
     */
    public String[] getDatacenters() {
        // Hands out the stored array itself, not a copy.
        return datacenters;
    }

    public void setDatacenters(String[] datacenters) {
        this.datacenters = datacenters;
    }

    /**
     * <p>
     *  caid
     */
    public String getCaid() {
        return caid;
    }

    public void setCaid(String caid) {
        this.caid = caid;
    }

    /**
     * <p>
     *  license_sn
     */
    public String getLicense_sn() {
        return license_sn;
    }

    public void setLicense_sn(String license_sn) {
        this.license_sn = license_sn;
    }

    @Override
    public String toString() {
        // Arrays.toString writes the array's contents, or "null" when none was set.
        return "LicenseUpdateModelV2{" +
                "accountId='" + accountId + '\'' +
                ", licenseType='" + licenseType + '\'' +
                ", expirationTime=" + expirationTime +
                ", licenseStatus=" + licenseStatus +
                ", caid='" + caid + '\'' +
                ", license_sn='" + license_sn + '\'' +
                ", datacenters=" + Arrays.toString(datacenters) +
                '}';
    }
}
