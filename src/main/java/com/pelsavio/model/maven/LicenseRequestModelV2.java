/*
 * Carries the JSON body that registers a device license through the POST call in MavenslsClient.
 * Gson maps each field to the snake_case key in its annotation, so the Java names and accessor
 * names may differ from the wire names. Accessors only read and assign fields with no checks, and
 * toString prints every field, with Arrays.toString writing the data-center array or "null".
 */
package com.pelsavio.model.maven;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class LicenseRequestModelV2 {

    @SerializedName ("account_id")
    private String accountId = null;

    @SerializedName ("device_id")
    private String deviceId = null;

    @SerializedName ("license_type")
    private String licenseType = null;

    /**
     * Starts at -1 rather than null, so it is written as -1 when the caller never sets it.
     */
    @SerializedName ("expiration_time")
    private Long expirationTime = -1L;


    /**
     * Like expirationTime, defaults to -1 so an unset status still has a value.
     */
    @SerializedName ("license_status")
    private Integer licenseStatus = -1;

    @SerializedName ("replace_device_id")
    private String replaceDeviceId = null;

    @SerializedName ("product_id")
    private String productId = null;

    /**
     * The field name, the accessor names getReplacePid/setReplacePid and the JSON key all differ;
     * the key replace_product_id is what the server sees.
     */
    @SerializedName ("replace_product_id")
    private String replaceProductPid = null;

    @SerializedName ("caid")
    private String caid = null;

    @SerializedName ("license_sn")
    private String license_sn = null;


    /**
     * Has no initializer, so it stays null until setDatacenters is called.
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
     * @return deviceId
     */
    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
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
        // Backs the expiration_time key despite the "Date" in the getter's name; it is a raw Long,
        // -1 until set.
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
        // Returns the license_status value; the "Enable" name is only the accessor's.
        return licenseStatus;
    }

    public void setEnableStatus(Integer licenseStatus) {
        this.licenseStatus = licenseStatus;
    }

    /**
     * <p>
     *  The replace devices id
     * @return replaceDeviceId
     */
    public String getReplaceDeviceId() {
        return replaceDeviceId;
    }

    public void setReplaceDeviceId(String replaceDeviceId) {
        this.replaceDeviceId = replaceDeviceId;
    }

    /**
     * <p>
     *  The product id
     * @return productId
     */
    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * @return replaceProductPid
     */
    public String getReplacePid() {
        return replaceProductPid;
    }

    public void setReplacePid(String replaceProductPid) {
        this.replaceProductPid = replaceProductPid;
    }

    /**
     * @return datacenters
     */
    public String[] getDatacenters() {
        // Returns the stored array itself, so a caller changing its elements changes this request.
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
        // Each string field is wrapped in quotes, so a null shows as 'null' and an empty value as
        // ''.
        return "LicenseRequestModelV2 {" +
                "accountId='" + accountId + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", licenseType='" + licenseType + '\'' +
                ", expirationTime=" + expirationTime +
                ", licenseStatus=" + licenseStatus +
                ", replaceDeviceId='" + replaceDeviceId + '\'' +
                ", productId='" + productId + '\'' +
                ", replaceProductPid='" + replaceProductPid + '\'' +
                ", caid='" + caid + '\'' +
                ", license_sn='" + license_sn + '\'' +
                ", datacenters=" + Arrays.toString(datacenters) +
                '}';
    }
}
