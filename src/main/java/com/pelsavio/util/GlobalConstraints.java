/*
 * Holds process-wide build and product settings as static state: release-type codes, provider
 * authorities, product type, package name and an application Context. The static block fills in
 * defaults once at class load, and the setters overwrite them for the whole process. Every
 * release-type predicate and AppBuildType goes through getConsumerReleaseType, which asks
 * ConsumerReleaseType rather than reading CONSUMER_RELEASE_TYPE.
 */
package com.pelsavio.util;

import android.content.Context;

import com.pelsavio.release.ConsumerReleaseType;

public class GlobalConstraints {
    /**
     * Release-type codes compared with getConsumerReleaseType(); isISPVersion accepts the three
     * ISP codes, 2 to 4.
     */
    public static final int GLOBAL_VERSION = 0;
    public static final int JP_VERSION = 1;
    public static final int ISP_GLOBAL_VERSION = 2;
    public static final int ISP_JP_VERSION = 3;
    public static final int ISP_HINET_VERSION = 4;
    public static final String IS_OVERSEAT = "isOverSeat";
    public static final String TAB_SELECT = "tab_select";
    public static final String LINKED_ACCOUNT = "linked_account";
    public static final String INPUTAK = "input_ak";
    public static final String ACTIVATE_CODE_TYPE = "ActivateCodeType";
    public static final String ACTIVATE_CODE_TYPE_GK = "GK";
    public static final String ACTIVATE_CODE_TYPE_AC = "AC";
    /**
     * Product-type codes stored in PRODUCT_TYPE; the static block chooses the consumer one.
     */
    public final static int TMMSSUITE_CONSUMER = 1;
    public final static int TMMSSUITE_ENTERPRISE = 2;
    private static final boolean isJPTMBuild = false;
    private static final boolean isTMBuild = false;
    private static final boolean isFromJPAndroidMarket = true;
    protected static String SCAN_DB_AUTHORITY;
    protected static String UPDATE_DB_AUTHORITY;
    //product type includes consumer and enterprise
    protected static int PRODUCT_TYPE;
    //consumer build type
    protected static int CONSUMER_RELEASE_TYPE;
    //package name
    protected static String PACKAGE_NAME;

    static {
        // PACKAGE_NAME must be assigned before the two authorities below, because they are
        // concatenated from it.
        CONSUMER_RELEASE_TYPE = JP_VERSION;
        PACKAGE_NAME = "com.pelsavio.tmmssuite";
        PRODUCT_TYPE = TMMSSUITE_CONSUMER;
        // The authorities are derived once, e.g. "com.pelsavio.tmmssuite.provider.scan". A later
        // setPackageName() does not rebuild them, so they need their own setters.
        SCAN_DB_AUTHORITY = PACKAGE_NAME + ".provider.scan";
        UPDATE_DB_AUTHORITY = PACKAGE_NAME + ".provider.update";
    }

    /**
     * Stays null until setContext runs, and getContext returns whatever was stored, so early
     * callers can get null.
     */
    protected static Context context = null;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    public static void setScanDBAuthority(String mAuthorityName) {
        SCAN_DB_AUTHORITY = mAuthorityName;
    }

    public static String getScanDBAuthority() {
        return SCAN_DB_AUTHORITY;
    }

    public static void setUpdateDBAuthority(String mAuthorityName) {
        UPDATE_DB_AUTHORITY = mAuthorityName;
    }

    public static String getUpdateDBAuthority() {
        return UPDATE_DB_AUTHORITY;
    }

    /**
     * True only when the release type is GLOBAL_VERSION (0).
     */
    public static boolean isfromGlobalmarket() {
        if (getConsumerReleaseType() == GlobalConstraints.GLOBAL_VERSION)
            return true;
        else
            return false;
    }

    public static boolean isJPBuild() {
        if (getConsumerReleaseType() == GlobalConstraints.JP_VERSION)
            return true;
        else
            return false;
    }

    /**
     * Uses the same test as isJPBuild, so SSS support depends on the JP release type alone.
     */
    public static boolean isSupportSSS() {
        return getConsumerReleaseType() == GlobalConstraints.JP_VERSION;
    }
    
    public static void setProductType(int productType){
        PRODUCT_TYPE = productType;
    }
    
    public static int getProductType(){
        return PRODUCT_TYPE;        
    }
    
    /**
     * Writes CONSUMER_RELEASE_TYPE, which getConsumerReleaseType does not read, so the predicates
     * in this class do not change after this call.
     */
    public static void setConsumerReleaseType(int releaseType){
        CONSUMER_RELEASE_TYPE = releaseType;       
    }

    public static int getConsumerReleaseType() {
        return com.pelsavio.release.ConsumerReleaseType.getReleaseType();
    }

    /**
     * Each comparison queries ConsumerReleaseType again; the result is true for codes 2, 3 or 4.
     */
    public static boolean isISPVersion() {
        return getConsumerReleaseType() == ISP_GLOBAL_VERSION || getConsumerReleaseType() == ISP_JP_VERSION
                || getConsumerReleaseType() == ISP_HINET_VERSION;
    }

    //here are some default build type string
    public static String AppBuildType() {
        // JP_VERSION maps to "google_jp". GLOBAL_VERSION and every other code, the ISP codes
        // included, map to "google_nabu".
        String buildType;
        if (getConsumerReleaseType() == JP_VERSION){
            buildType = "google_jp";
        }else if (getConsumerReleaseType() == GLOBAL_VERSION){
            buildType = "google_nabu";
        }else {
            buildType = "google_nabu";
        }

        return buildType;
    }
    
    public static void setPackageName(String packageName){
        PACKAGE_NAME = packageName;
    }
    
    public static String getPackageName(){
        return PACKAGE_NAME;
    }

    /**
     * Both getters return final flags, so the answers are fixed for the build: true here and false
     * from isJPTMBuild.
     */
    public static boolean isIsfromjpandroidmarket() {
        return isFromJPAndroidMarket;
    }

    public static boolean isJPTMBuild() {
        return isJPTMBuild;
    }
}
