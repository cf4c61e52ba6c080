/*
 * Holds the allowed values and the intent extra keys for in-app engagement messages: languages,
 * image types, recommended apps and the feature names of each app. getValidFeaturesForApp and
 * getDefaultFeatureForApp map an app name to its feature array or to the first entry of that
 * array. For null or unknown names they return an empty array or null. The private constructor
 * throws, so the class is used only through its static members.
 */
package com.pelsavio.wifiprotection;

public class LiteEngagementConstants {

    // Valid languages
    public static final String[] VALID_LANGUAGES = {"en", "ja", "zh_tw"};

    // Valid image types
    public static final String[] VALID_IMAGE_TYPES = {
            "Business Impostor Scam",
            "Financial Institution Impostor Scam",
            "Government Impostor Scam",
            "Investment Scam",
            "Merchandise Scam",
            "Property Sale or Rental Scam",
            "Relative/Family/Friend Scam",
            "Romance impostor scam",
            "Other trusted party scam"
    };

    /**
     * Same string as the first entry of VALID_IMAGE_TYPES.
     */
    public static final String DEFAULT_IMAGE_TYPE = "Business Impostor Scam";

    // Valid recommend apps
    public static final String[] VALID_RECOMMEND_APPS = {"VPN", "IDP", "ScamCheck"};
    /**
     * One of the three VALID_RECOMMEND_APPS names.
     */
    public static final String DEFAULT_RECOMMEND_APP = "ScamCheck";

    public static final String[] VALID_VPN_FEATURES = {
            "VpnSecureConnection",
            "VpnHideActivity",
            "VpnSafelyAccessSensitiveData"
    };

    public static final String[] VALID_IDP_FEATURES = {
            "IdProtectionIdentityMonitor",
            "IdProtectionPrivacyControl",
            "IdProtectionPasswordManagement"
    };

    public static final String[] VALID_SCAMCHECK_FEATURES = {
            "ScamcheckScamCHeck",
            "ScamcheckCallBlock",
            "ScamcheckSMSFilter",
            "ScamcheckDeepfakeDetection",
            "ScamcheckWRS"
    };

    /**
     * Matching is exact and case-sensitive against the VALID_RECOMMEND_APPS names, so "IDP" yields
     * the three IDP features while "idp" yields an empty array. The known cases return the static
     * array itself rather than a copy.
     */
    public static String[] getValidFeaturesForApp(String selectedApp) {
        if (selectedApp == null) return new String[0];
        switch (selectedApp) {
            case "VPN":
                return VALID_VPN_FEATURES;
            case "IDP":
                return VALID_IDP_FEATURES;
            case "ScamCheck":
                return VALID_SCAMCHECK_FEATURES;
            default:
                return new String[0];
        }
    }

    /**
     * Returns element 0 of the matching array, so the default is whichever feature is listed
     * first; for example, "VPN" gives "VpnSecureConnection". Null or unknown names give null, not
     * an empty string.
     */
    public static String getDefaultFeatureForApp(String selectedApp) {
        if (selectedApp == null) return null;
        switch (selectedApp) {
            case "VPN":
                return VALID_VPN_FEATURES[0];
            case "IDP":
                return VALID_IDP_FEATURES[0];
            case "ScamCheck":
                return VALID_SCAMCHECK_FEATURES[0];
            default:
                return null;
        }
    }

    // Extra keys for app engagement intents
    public static final String EXTRA_IMAGE_TYPE = "inapp_image_type";
    public static final String EXTRA_RECOMMEND_APP = "inapp_recommend_app";
    public static final String EXTRA_RECOMMEND_APP_KEY_FEATURE = "inapp_recommend_app_key_feature";
    public static final String EXTRA_TITLE = "inapp_title";
    public static final String EXTRA_DESCRIPTION = "inapp_description";
    public static final String EXTRA_LANGUAGE = "inapp_language";
    /**
     * Unlike the keys above, these two carry no inapp_ prefix.
     */
    public static final String EXTRA_MESSAGE_ID = "message_id";
    public static final String EXTRA_ACTION_TYPE = "action_type";


    /**
     * Throwing here stops even reflective construction.
     */
    private LiteEngagementConstants() {
        throw new AssertionError("Cannot instantiate LiteEngagementConstants");
    }
}
