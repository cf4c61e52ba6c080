/*
 * Holds the shared values for a job-running service: endpoint strings, stored key names, intent
 * action texts for starting jobs and reporting results, job status texts, and numeric error codes
 * along with the sets that group them. Most members are compile-time constants. The endpoint
 * fields are mutable statics: they start from built-in defaults when the class loads, and
 * initString later overwrites them from string resources and rebuilds each full URL from its
 * parts. Static blocks run in textual order at class load to fill the job-action sets, the C2DM
 * error map and the recoverable-error sets. The Omega and EC sets are copied from the normal set
 * only after it is filled. makeLogTag builds a log tag clipped to the 23-character Android limit.
 */
package com.pelsavio.service;

import android.content.Context;

import com.pelsavio.wifiprotection.us.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Every member is static, so each mutable endpoint field and each set exists once, and all callers
 * share it.
 */
public class ServiceConfig {
  /**
   * These are the platform's C2DM action texts for message delivery and registration replies, so a
   * receiver that filters on them must use these exact strings.
   */
  public static final String C2DM_MESSAGE_CALLBACK_INTENT = "com.google.android.c2dm.intent.RECEIVE";
  public static final String C2DM_REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
  /**
   * This scheme prefix starts every composed URL below, and initString replaces it from resources
   * before it rebuilds them.
   */
  public static String PROTOCOL_PREFX = "https://";
  public static String HTTP_UNI_SERVER = "";  
  public static String URL_UNI_PATH = "";
  /**
   * Java runs static initializers in textual order, so this concatenation reads the three fields
   * above as they stand at class load. Assigning one part later leaves this value unchanged, which
   * is why initString recomputes it after setting the parts.
   */
  public static String HTTP_UNI_URL = PROTOCOL_PREFX + HTTP_UNI_SERVER + URL_UNI_PATH; 

  public static String PMAC_SERVER = "";
  /**
   * These host defaults last only until initString loads the resource values. HTTP_OMEGA_URL,
   * HTTP_ACCOUNT_URL and HTTP_WSE_URL are first composed from them at class load.
   */
  public static String OMEGA_SERVER = "beta-omega2.tmok.tm";
  public static String ACCOUNT_SERVICE = "beta-cyclops.tmok.tm";

  /**
   * initString never reloads these two path parts, so both the class-load URLs and the rebuilt
   * URLs use these defaults.
   */
  public static String URL_OMEGA_PATH = "/v2/";
  public static String URL_OMEGA_PATH_C2 = "/c2/";
  /**
   * initString reloads this value from resources, but it is not joined into any URL in this class.
   */
  public static String OMEGA_URL_BUILD = "pwp_jp";
  /**
   * Both URLs share the prefix but pair a different host with a different path: the v2 path goes
   * on the Omega host and the c2 path on the account host.
   */
  public static String HTTP_OMEGA_URL = PROTOCOL_PREFX + OMEGA_SERVER + URL_OMEGA_PATH;
  public static String HTTP_ACCOUNT_URL = PROTOCOL_PREFX + ACCOUNT_SERVICE + URL_OMEGA_PATH_C2;
  /**
   * This URL is host only, with no path added, unlike the two above.
   */
  public static String HTTP_WSE_URL = PROTOCOL_PREFX + OMEGA_SERVER;

  public static String HTTP_TMPN_SERVER = "";
  public static String URL_TMPN_PATH = "/TMPN/";
  /**
   * This URL is composed the same way as the uni URL, and initString recomputes it after loading
   * both the host and the path.
   */
  public static String HTTP_TMPN_URL = PROTOCOL_PREFX + HTTP_TMPN_SERVER + URL_TMPN_PATH;

  public static String HTTP_MAVEN_SERVER = "";
  /**
   * These four have no default and are filled only by initString. None of them is combined into
   * another field here.
   */
  public static String PMAC_URL_FORMAT = "";
  public static String SERVICE_SENDER_ID = "";
  public static String PMAC_CID = "";


   //pref name
  public static final String UID = "UID";  
  /**
   * Each value is the stored key text, not the field name. Changing a value means data saved under
   * the old text is no longer found, and two constants that shared one text would read and write
   * the same entry.
   */
  public static final String SUPERKEY = "SUPERKEY";
  public static final String PID = "PID";
  public static final String LICENSE_KEY = "LICENSE_KEY";
  public static final String VID = "VID";
  public static final String MODEL = "MODEL";
  public static final String VERSION = "VERSION";
  public static final String REF_KEY = "REF_KEY";
  public static final String CONSUMER_ACCOUNT_ID = "CONSUMER_ACCOUNT_ID";
  public static final String NETWORK_PREF = "NETWORK_PREF";
  public static final String REGISTRATION_ID = "REGISTRATION_ID";
  public static final String ORIGINAL_ACCOUNT = "ORIGINAL_ACCOUNT";
  public static final String ENCRYPT_PASSWORD = "ENCRYPT_PASSWORD";
  public static final String HASHED_ACCOUNT_ID = "HASHED_ACCOUNT_ID";
  public static final String HASHED_PASSWORD = "HASHED_PASSWORD";
  public static final String AUTH_KEY = "AUTH_KEY";
  public static final String LICENSE_ID = "LICENSE_ID";
  public static final String LICENSE_STATUS = "LICENSE_STATUS";
  public static final String SUBKEY = "SUBKEY";
  public static final String EXPIREDATE = "EXPIREDATE";
  public static final String EXPIRY_TIMEZONE = "EXPIRY_TIMEZONE";
  /**
   * From here the key texts switch to mixed case, such as "GracePeriodEndDate". Key lookups are
   * case-sensitive, so the exact spelling counts.
   */
  public static final String GRACEPERIODENDDATE = "GracePeriodEndDate";
  public static final String EXPIRESOONNOTIFICATIONTYPE = "ExpireSoonNotificationType";
  public static final String EXPIRESOONNOTIFICATIONVALUE = "ExpireSoonNotificationValue";
  public static final String RECEIPTDATA = "receiptData";
  public static final String COMMAND_PMAC = "PMAC";
  public static final String IAP_ORDER_ID = "IAP_ORDER_ID";
  public static final String SSO_TOKEN = "SSO_TOKEN";
  public static final String AUTORENEW = "AUTORENEW";
  public static final String EOLKEY = "EOLKEY";
  public static final String EOSKEY = "EOSKEY";
  public static final String PURCHASETRANSACTIONID = "PURCHASETRANSACTIONID";
  public static final String SAFETYNETTOKEN = "SafetyNetToken";
  /**
   * The stored text is "HaveFakeSingIn", spelled differently from the constant name, and code
   * reading older data must use this value exactly.
   */
  public static final String HAVEFAKESIGNINED = "HaveFakeSingIn";//cache the fake singedin key

  public static final String REMAINING_DAYS = "REMAINING_DAYS";//Life number of cycle
  public static final String ISLDPPREMIUMSERVICE = "IsLDPPremiumService";//If is premium license policy
  public static final String PURCHASESUBKEY = "PurchaseSubkey";
  public static final String INAPPPURCHASE = "InAppPurchase";
  public static final String ISSETUPACCOUNT = "isSetupAccountCompleted";
  public static final String BIZ_TYPE = "BIZ_TYPE";
  public static final String SKU = "Sku";//current purchased sku
  public static final String PRODUCTID = "productID";//current purchased product ID
  public static final String DISPLAYNAME = "DisplayName";//current has been start to use.
  public static final String REPLACEDEVICEID = "ReplaceDeviceId";//for the duplicated device registration.
  public static final String REPLACEPID = "ReplacePID";//for the duplicated device registration
  public static final String HAVEAVALIBLESEAT = "HaveAvalibleSeat";//last license info


  public static final String MBREMAIL = "MbrEmail";//backup the cyrodious email address
  public static final String AVAILABLETILICENSE = "AvailableTiLicense";
  public static final String ACTIVATECODETYPE = "ActivateCodeType";
  public static final String TRANSFERLICENSECOUNT = "TransferLicenseCount";
  public static final String AVAILABLETMMSLICENSE = "AvailableTMMSLicense";
  public static final String EULAACCEPTED = "EulaAccepted";
  public static final String NOLICENSESELECTPOPUP = "NoLicenseSelectPopup";
  public static final String FINISHREGISTER = "FinishRegister";//the variable to detect the register has been finished.
  public static final String LASTEXPIREDATE = "lastExpireDate";//to check the license has been change or not
  public static final String ISTRANSFERABLE = "isTransferable";
  public static final String TRANSACTIONTYPE = "transactionType";
  public static final String TRANSACTIONCATEGORY = "transactionCategory";
  public static final String PREFILLEMAIL = "PreFillEmail";
  public static final String MEETNOREGINFOERROR = "MeetNoRegInfoError";
  public static final String ISAUTOFINDSEAT = "isAutoFindSeat";
  public static final String SUBSCRIPTIONPLANID = "SubscriptionPlanID";
  public static final String ORIGINALJSON = "OriginalJson";
  /**
   * Many survey keys carry a leading "k" in their text, as do kLicensePremiumFromTime and
   * kRestrictRegionDic, and that letter is part of the key.
   */
  public static final String INAPP_SURVEY_RULE_DIC = "kInAppSurveyRuleDic";
  public static final String INAPP_FIREBASE_SURVEY_RULE_DIC = "kInAppFirebaseSurveyRuleDic";
  public static final String SURVEY_RULE_DURATION = "kSurveyRuleDuration";
  public static final String SURVEY_FIREBASE_EXPIRED_COUNT = "kSurveyFirebaseExpiredCount";
  /**
   * This text is "kSurveyFirebaseTriggerDateNeedUpdate", which is a separate entry from
   * SURVEY_TRIGGER_DATE below, whose text is "SurveyTriggerDate".
   */
  public static final String SURVEY_TRIGGER_DATE_NEED_UPDATE = "kSurveyFirebaseTriggerDateNeedUpdate";
  public static final String SURVEY_RULE_ENTER_RULE_FIRST_TIME = "kSurveyRuleEnterRuleFirstTime";
  public static final String SURVEY_RULE_DELAY = "kSurveyRuleDelay";
  public static final String SURVEY_RULE_TIME = "kSurveyRuleTime";
  public static final String SURVEY_RULE_ID = "kSurveyRuleID";
  public static final String SURVEY_RULE_URL = "kSurveyRuleUrl";
  public static final String SURVEY_RULE_POPUP_NEED_SHOW = "kSurveyRulePopupNeedShow";
  public static final String SURVEY_RULE_POPUP_FIREBASE_NEED_SHOW = "kSurveyRuleFirebasePopupNeedShow";
  public static final String SURVEY_RULE_POPUP_ALREADY = "kSurveyRulePopupAlready";
  public static final String SURVEY_RULE_POPUP_FIREBASE_ALREADY = "kSurveyRuleFirebasePopupAlready";
  public static final String OPENHSCMETHODCONTROL = "OpenHscMethodControl";
  public static final String LICENSE_PREMIUM_FROM_TIME = "kLicensePremiumFromTime";

  /**
   * The B2, B4, B6 and R1 keys carry a suffix in their text, for example
   * "SurveyRuleOpenAPPTims_B4", so each rule's data stays under its own key.
   */
  public static final String SURVEY_B2_IS_EXPIRED = "SurveyRuleIsExpired_B2";

  public static final String SURVEY_B4_RULE_BEGIN_DATE = "SurveyRuleBeginDate_B4";
  public static final String SURVEY_B4_OPEN_APP_TIMES = "SurveyRuleOpenAPPTims_B4";
  public static final String SURVEY_TRIGGER_DATE = "SurveyTriggerDate";

  public static final String SURVEY_B6_RULE_BUY_IAP = "SurveyRuleBuyIAP_B6";

  public static final String SURVEY_R1_DAY30 = "Survey_R1_Day30";

  public static final String RESTRICT_REGION = "kRestrictRegionDic";
  /**
   * Both products are computed in int and then widened to long: 2*60*1000 gives 120000 ms and
   * 60*60*1000 gives 3600000 ms, a ratio of 30 to 1. Both fit in int, but a far larger product
   * written this way would overflow before widening unless one operand were long.
   */
  public static final long INITIAL_BACKOFF = 2 * 60 * 1000; // 2 min
  public static final long MAXIUM_BACKOFF = 60 * 60 * 1000; // 1 hr
  
  public static final String LASTPOPUPDATE = "LastPopupDate";
  public static final String LASTPOPUPNAME = "LastPopupName";
  //last wifi detect result
  public static final String LAST_WIFI_DETECT_RESULT = "LastWiFiDetectResult";
  public static final String LASTSECURENOTIFICATIONSSID = "LastSecureNotificationSSID";

  /**
   * This key is a separate entry from REGISTRATION_ID. The GCM and C2DM data keys that follow
   * differ only in case, "transactionid" versus "TransactionID", and extras lookups are
   * case-sensitive.
   */
  public static final String GCM_REGISTRATION_ID = "GCM_REGISTRATION_ID";

  //GCM
  public static final String GCM_DATA_KEY = "transactionid";

  //C2DM
  public static final String C2DM_DATA_KEY = "TransactionID";

  // Take seat for empty seat or transfer type
  public static final String TAKE_SEAT_EMPTY = "take_seat_empty";
  /**
   * The seat texts are lowercase with underscores, and a comparison must match them exactly.
   */
  public static final String TAKE_SEAT_TRANSFER = "take_seat_transfer";

  public static final String TRANSFER_DEVICE_NAME = "transferDeviceName";

  public static final String SAFETYNETSKIP = "SafetyNetSkip";
  /**
   * Business types are one-letter Strings, "T" and "F", so they are compared with equals, not ==.
   */
  public static final String BIZTYPE_TRIAL = "T";
  public static final String BIZTYPE_FULL = "F";
  public static final String NEW_FULL_ACTIVATION_AUTORENEW = "new_full_activation_autorenew";
  public static final String NEW_FULL_ACTIVATION_ONETIME = "new_full_activation_onetime";

  /**
   * Request codes 1 to 4 are distinct ints, and a new code needs a value not already used in this
   * group so it can be told apart.
   */
  public static final int REQUEST_RETRIEVE_SUPER_KEY  = 1;
  public static final int REQUEST_CHECK_ACCOUNT_EXIST = 2;
  public static final int REQUEST_REGISTER_WITH_NEW_ACCOUNT = 3;
  public static final int REQUEST_VERSION_CONTROL     = 4;

  /**
   * Start actions take the form "com.pelsavio.start.<Request>". The matching results are
   * "com.pelsavio.<Request>.succ" or ".erro", spelled "erro", not "error", and a receiver must
   * use the same spelling.
   */
  public static final String JOB_START_REGISTER_DESTINATION_ID_REQUEST_INTENT = "com.pelsavio.start.RegisterDestinationIDRequest";
  /**
   * Every action string is matched by exact text, so renaming a value breaks any sender or
   * receiver still using the old text. Values must also stay distinct, because the job sets below
   * hold them in HashSets.
   */
  public static final String JOB_START_CONFIRM_COMMAND_REQUEST_INTENT = "com.pelsavio.start.ConfirmCommandRequest";
  public static final String JOB_START_ACCEPTED_COMMAND_REQUEST_INTENT = "com.pelsavio.start.AcceptedCommandRequest";
  public static final String JOB_START_UPDATE_LOCATION_REQUEST_INTENT = "com.pelsavio.start.UpdateLocationRequest";
  public static final String JOB_START_DEVICE_UNLOCK_REQUEST_INTENT = "com.pelsavio.start.DeviceUnlockRequest";
  public static final String JOB_START_GET_CLIENT_AUTHENTICATION_REQUEST_INTENT = "com.pelsavio.start.GetClientAuthenticationRequest";
  /**
   * This start action does not use the "start." form; it begins with the mup tellus prefix, and it
   * also belongs to SINGLE_JOB_SET.
   */
  public static final String JOB_START_MUP_UPDATE_PROTECTION_STATUS_INTENT = "com.pelsavio.mup.tellus.UpdateProtectionStatusRequest";
  public static final String JOB_START_PMAC_UPGRADE_INTENT = "com.pelsavio.start.PmacUpgrade";
  public static final String JOB_START_FEATURE_SET_REQUEST_INTENT = "com.pelsavio.start.FeatureSetControl";
  public static final String JOB_START_GET_VENDOR_LICENSE_REQUEST_INTENT = "com.pelsavio.start.GetVendorLicenseRequest";
  public static final String JOB_START_GET_LICENSE_REQUEST_INTENT = "com.pelsavio.start.GetLicenseRequest";
  public static final String JOB_START_SET_LICENSE_REQUEST_INTENT = "com.pelsavio.start.SetLicenseRequest";
  public static final String JOB_START_USE_FULL_LICENSE_ON_SEAT_REQUEST_INTENT = "com.pelsavio.start.UseFullLicenseOnSeatRequest";
  public static final String JOB_START_SYNC_APP_DEVICE_INFO_REQUEST_INTENT = "com.pelsavio.start.SyncAppDeviceInfoRequest";
  /**
   * The value spells "Subscription" while the constant name says SUBCRIPTION. Only the value
   * travels, so receivers match on it, not on the name.
   */
  public static final String JOB_START_CREATE_LICENSE_BY_IN_APP_SUBCRIPTION_INTENT = "com.pelsavio.start.CreateLicenseByInAppSubscription";
  public static final String JOB_START_REGISTER_WITH_EXIST_LICENSE_REQUEST_INTENT = "com.pelsavio.start.RegisterWithExistLicenseRequest";
  public static final String JOB_START_REGISTER_WITH_EXIST_ACCOUNT_REQUEST_INTENT = "com.pelsavio.start.RegisterWithExistAccountRequest";
  public static final String JOB_START_CHANGE_SUPER_KEY_REQUEST_INTENT = "com.pelsavio.start.ChangeSuperKeyRequest";
  public static final String JOB_START_SYNC_PASSWORD_REQUEST_INTENT = "com.pelsavio.start.SyncPasswordRequest";
  public static final String JOB_START_GET_ALL_SKUS_REQUEST_INTENT = "com.pelsavio.start.GetAllSKUsRequest";
  public static final String JOB_START_CREATE_CREDENTIAL_WITHOUT_TOKEN_REQUEST_INTENT = "com.pelsavio.start.CreateCredentialWithoutTokenRequest";
  /**
   * The constant names say GENERNATE and TRAIL, but the values read "GenerateAccessTokenRequest"
   * and "GetAuthKeyForDeviceTrialRequest".
   */
  public static final String JOB_START_GENERNATE_ACCESS_TOKEN_REQUEST_INTENT = "com.pelsavio.start.GenerateAccessTokenRequest";
  public static final String JOB_START_GET_AUTHKEY_FOR_DEVICE_TRAIL_REQUEST_INTENT = "com.pelsavio.start.GetAuthKeyForDeviceTrialRequest";
  public static final String JOB_START_CREATE_ACCOUNT_REQUEST_INTENT = "com.pelsavio.start.CreateAccountRequest";
  public static final String JOB_START_REGISTER_SEAT_REQUEST_INTENT = "com.pelsavio.start.RegisterSeatRequest";
  public static final String JOB_START_OMEGA_MANAGER_REQUEST_INTENT = "com.pelsavio.start.OmegaManagerRequest";
  public static final String JOB_START_SIGN_OUT_QUERY_BY_EMAIL_AND_PWD_REQUEST_INTENT = "com.pelsavio.start.SignOutQueryByEmailAndPwdRequest";
  public static final String JOB_START_SIGN_IN_TRAIL_LICENSE_REQUEST_INTENT = "com.pelsavio.start.SignInTrialLicenseRequest";
  public static final String JOB_START_SIGN_OUT_FROM_SEAT_BY_DEVICE_ID_REQUEST_INTENT = "com.pelsavio.start.SignOutFromSeatByDeviceIDRequest";
  public static final String JOB_START_QUERY_TRANSFER_LICENSE_BY_CAID_REQUEST_INTENT = "com.pelsavio.start.QueryTransferLicensesByCAID";
  public static final String JOB_START_QUERY_ACCOUNT_INFO_BY_EMAIL_REQUEST_INTENT = "com.pelsavio.start.QueryAccountInfoByEmail";
  public static final String JOB_START_POST_WIFI_INFORMATION_REQUEST_INTENT = "com.pelsavio.start.PostWiFiInformationRequest";
  public static final String JOB_START_QUERY_ACCOUNT_INFO_BY_CONSUMER_ACCOUNT_ID_REQUEST_INTENT = "com.pelsavio.start.QueryAccountInfoByConsumerAccountID";
  public static final String JOB_START_SEND_EMAIL_REQUEST_INTENT = "com.pelsavio.start.SendEmailRequest";
  public static final String JOB_START_GET_POPUP_BY_DEVICE_REQUEST_INTENT = "com.pelsavio.start.GetPopupByDeviceRequest";
  public static final String JOB_START_GET_POPUP_BY_DEVICE_V2_REQUEST_INTENT = "com.pelsavio.start.GetPopupByDeviceV2Request";
  /**
   * The mup start actions begin with JOB_MUP_PREFIX rather than "start.", so a prefix test on that
   * constant picks them out.
   */
  public static final String JOB_START_MUP_SYNC_DEVICE_INFO_REQUEST_INTENT = "com.pelsavio.mup.SyncDeviceInfoRequest";
  /**
   * These two values end in the same segment, "SyncCypherInfoRequest", and differ only in the
   * middle part, "start4syncinfo" versus "start4changesuperkey". Only the full string tells them
   * apart.
   */
  public static final String JOB_START_MUP_SYNC_CYPHER_INFO_REQUEST_INTENT = "com.pelsavio.mup.start4syncinfo.SyncCypherInfoRequest";
  public static final String JOB_START_MUP_CHANGE_SUPER_KEY_REQUEST_INTENT = "com.pelsavio.mup.start4changesuperkey.SyncCypherInfoRequest";
  public static final String JOB_START_MUP_GET_LICENSE_REQUEST_INTENT = "com.pelsavio.mup.GetLicenseRequest";
  public static final String JOB_START_MUP_GET_TELLUS_SESSION_REQUEST_INTENT = "com.pelsavio.mup.tellus.GetTellusSessionRequest";
  /**
   * Not every request has both results here. PostWiFiInformationRequest and
   * GetPopupByDeviceRequest have only a success action, and GetAuthKeyByCredentialRequest has only
   * an error action.
   */
  public static final String JOB_START_SEND_EMAIL_REQUEST_ERRO_INTENT = "com.pelsavio.SendEmailRequest.erro";
  public static final String JOB_START_SEND_EMAIL_REQUEST_SUCC_INTENT = "com.pelsavio.SendEmailRequest.succ";
  /**
   * These two Ext requests use the "start." form and are listed in SINGLE_JOB_SET, but this class
   * defines no result actions for them.
   */
  public static final String JOB_CHECK_ACCOUNT_EXISTS_REQUEST_INTENT = "com.pelsavio.start.ExtCheckAccountExistRequest";
  public static final String JOB_EXT_REGISTER_WITH_NEW_ACCOUNT_INTENT = "com.pelsavio.start.ExtRegisterWithNewAccountRequest";

  public static final String JOB_CREATE_LICENSE_BY_IN_APP_SUBCRIPTION_ERRO_INTENT = "com.pelsavio.CreateLicenseByInAppSubscription.erro";
  public static final String JOB_CREATE_LICENSE_BY_IN_APP_SUBCRIPTION_SUCC_INTENT= "com.pelsavio.CreateLicenseByInAppSubscription.succ";
  public static final String JOB_CONFIRM_COMMAND_REQUEST_SUCC_INTENT= "com.pelsavio.ConfirmCommandRequest.succ";
  public static final String JOB_USE_FULL_LICENSE_ON_SEAT_REQUEST_SUCC_INTENT= "com.pelsavio.UseFullLicenseOnSeatRequest.succ";
  public static final String JOB_USE_FULL_LICENSE_ON_SEAT_REQUEST_ERRO_INTENT= "com.pelsavio.UseFullLicenseOnSeatRequest.erro";
  public static final String JOB_QUERY_ACCOUNT_INFO_BY_CONSUMER_ACCOUNT_ID_REQUEST_SUCC_INTENT= "com.pelsavio.QueryAccountInfoByConsumerAccountID.succ";
  public static final String JOB_QUERY_ACCOUNT_INFO_BY_CONSUMER_ACCOUNT_ID_REQUEST_ERRO_INTENT= "com.pelsavio.QueryAccountInfoByConsumerAccountID.erro";
  public static final String JOB_GET_LICENSE_REQUEST_SUCC_INTENT= "com.pelsavio.GetLicenseRequest.succ";
  public static final String JOB_GET_LICENSE_REQUEST_ERRO_INTENT= "com.pelsavio.GetLicenseRequest.erro";
  public static final String JOB_SYNC_APP_DEVICE_INFO_REQUEST_SUCC_INTENT= "com.pelsavio.SyncAppDeviceInfoRequest.succ";
  public static final String JOB_SYNC_APP_DEVICE_INFO_REQUEST_ERRO_INTENT= "com.pelsavio.SyncAppDeviceInfoRequest.erro";
  /**
   * The value spells "GetCredentialByClienToken", and the matching receiver must use that exact
   * text.
   */
  public static final String JOB_GET_CREDENTIAL_BY_CLIENT_TOKEN_REQUEST_SUCC_INTENT= "com.pelsavio.GetCredentialByClienToken.succ";
  public static final String JOB_GET_CREDENTIAL_BY_CLIENT_TOKEN_REQUEST_ERRO_INTENT= "com.pelsavio.GetCredentialByClienToken.erro";
  public static final String JOB_GET_ALL_SKUS_REQUEST_SUCC_INTENT= "com.pelsavio.GetAllSKUsRequest.succ";
  public static final String JOB_GET_ALL_SKUS_REQUEST_ERRO_INTENT= "com.pelsavio.GetAllSKUsRequest.erro";
  public static final String JOB_GET_PRODUCT_INFO_LIST_REQUEST_SUCC_INTENT= "com.pelsavio.GetProductInfoListRequest.succ";
  public static final String JOB_GET_PRODUCT_INFO_LIST_REQUEST_ERRO_INTENT= "com.pelsavio.GetProductInfoListRequest.erro";
  public static final String JOB_CREATE_ACCOUNT_REQUEST_ERRO_INTENT= "com.pelsavio.CreateAccountRequest.erro";
  public static final String JOB_CREATE_ACCOUNT_REQUEST_SUCC_INTENT= "com.pelsavio.CreateAccountRequest.succ";
  public static final String JOB_SIGN_IN_TRAIL_LICENSE_REQUEST_SUCC_INTENT = "com.pelsavio.SignInTrialLicenseRequest.succ";
  public static final String JOB_SIGN_IN_TRAIL_LICENSE_REQUEST_ERRO_INTENT = "com.pelsavio.SignInTrialLicenseRequest.erro";
  public static final String JOB_QUERY_TRANSFER_LICENSE_BY_CAID_REQUEST_SUCC_INTENT = "com.pelsavio.QueryTransferLicensesByCAID.succ";
  public static final String JOB_QUERY_TRANSFER_LICENSE_BY_CAID_REQUEST_ERRO_INTENT = "com.pelsavio.QueryTransferLicensesByCAID.erro";
  public static final String JOB_OMEGA_MANAGER_REQUEST_SUCC_INTENT= "com.pelsavio.OmegaManagerRequest.succ";
  public static final String JOB_OMEGA_MANAGER_REQUEST_ERRO_INTENT= "com.pelsavio.OmegaManagerRequest.erro";
  public static final String JOB_REGISTER_SEAT_REQUEST_SUCC_INTENT= "com.pelsavio.RegisterSeatRequest.succ";
  public static final String JOB_REGISTER_SEAT_REQUEST_ERRO_INTENT= "com.pelsavio.RegisterSeatRequest.erro";
  public static final String JOB_RETRIVE_SUPER_KEY_REQUEST_SUCC_INTENT= "com.pelsavio.RetrieveSuperKeyRequest.succ";
  public static final String JOB_RETRIVE_SUPER_KEY_REQUEST_ERRO_INTENT= "com.pelsavio.RetrieveSuperKeyRequest.erro";
  public static final String JOB_SIGN_OUT_FROM_SEAT_BY_DEVICE_ID_REQUEST_SUCC_INTENT= "com.pelsavio.SignOutFromSeatByDeviceIDRequest.succ";
  public static final String JOB_SIGN_OUT_FROM_SEAT_BY_DEVICE_ID_REQUEST_ERRO_INTENT= "com.pelsavio.SignOutFromSeatByDeviceIDRequest.erro";
  public static final String JOB_QUERY_ACCOUNT_INFO_BY_EMAIL_REQUEST_SUCC_INTENT= "com.pelsavio.QueryAccountInfoByEmail.succ";
  public static final String JOB_QUERY_ACCOUNT_INFO_BY_EMAIL_REQUEST_ERRO_INTENT= "com.pelsavio.QueryAccountInfoByEmail.erro";
  public static final String JOB_POST_WIFI_INFORMATION_REQUEST_SUCC_INTENT= "com.pelsavio.PostWiFiInformationRequest.succ";
  public static final String JOB_FEATURE_QUERY_CREDENTIAL_FROM_MAINUI_SUCC_INTENT= "com.pelsavio.QueryCredentialFromMainUI.succ";
  /**
   * Registration results carry the job name C2DMRegistrationJob rather than a request name.
   */
  public static final String JOB_GET_REGISTRATION_ID_SUCC_INTENT= "com.pelsavio.C2DMRegistrationJob.succ";
  public static final String JOB_GET_REGISTRATION_ID_ERRO_INTENT= "com.pelsavio.C2DMRegistrationJob.erro";
  public static final String JOB_GET_POPUP_BY_DEVICE_REQUEST_SUCC_INTENT = "com.pelsavio.GetPopupByDeviceRequest.succ";
  public static final String JOB_GET_POPUP_BY_DEVICE_V2_REQUEST_SUCC_INTENT = "com.pelsavio.GetPopupByDeviceV2Request.succ";
  public static final String JOB_GENERNATE_ACCESS_TOKEN_REQUEST_SUCC_INTENT= "com.pelsavio.GenerateAccessTokenRequest.succ";
  public static final String JOB_GENERNATE_ACCESS_TOKEN_REQUEST_ERRO_INTENT= "com.pelsavio.GenerateAccessTokenRequest.erro";
  public static final String JOB_GET_AUTHKEY_FOR_DEVICE_TRAIL_REQUEST_SUCC_INTENT= "com.pelsavio.GetAuthKeyForDeviceTrialRequest.succ";
  public static final String JOB_GET_AUTHKEY_FOR_DEVICE_TRAIL_REQUEST_ERRO_INTENT= "com.pelsavio.GetAuthKeyForDeviceTrialRequest.erro";
  public static final String JOB_GET_AUTHKEY_BY_CREDENTIAL_REQUEST_ERRO_INTENT= "com.pelsavio.GetAuthKeyByCredentialRequest.erro";
  /**
   * The error action's value ends in ".erro" even though its constant name ends in ERROR.
   */
  public static final String JOB_VERION_CONTROL_INTENT = "com.pelsavio.start.VersionControl";
  public static final String JOB_VERION_CONTROL_SUCC_INTENT = "com.pelsavio.VersionControl.succ";
  public static final String JOB_VERION_CONTROL_ERROR_INTENT = "com.pelsavio.VersionControl.erro";
  /**
   * These two names begin with JOB_START but hold result actions, not start actions.
   */
  public static final String JOB_START_SIGN_OUT_QUERY_BY_EMAIL_AND_PWD_REQUEST_SUCC_INTENT= "com.pelsavio.SignOutQueryByEmailAndPwdRequest.succ";
  public static final String JOB_START_SIGN_OUT_QUERY_BY_EMAIL_AND_PWD_REQUEST_ERRO_INTENT= "com.pelsavio.SignOutQueryByEmailAndPwdRequest.erro";
  /**
   * The Expired and Today values extend this base text with a dot, so a startsWith check on the
   * base also matches both of them.
   */
  public static final String JOB_NOTIFICATION4LICENSE = "com.pelsavio.Notification4License";
  public static final String JOB_NOTIFICATION4LICENSE_EXPIRED = "com.pelsavio.Notification4License.Expired";
  public static final String JOB_NOTIFICATION4LICENSE_TODAY = "com.pelsavio.Notification4License.Today";
  public static final String JOB_ALARM_CHECK_WIFI= "com.pelsavio.alarm.check.wifi";
  public static final String JOB_RECOVERY_NETWORK_INTENT= "com.pelsavio.job.recovery.network";
  /**
   * This value contains ".job.mup.", so it does not start with JOB_MUP_PREFIX and a prefix test on
   * that constant misses it.
   */
  public static final String JOB_TELLUS_COOKIE_READY_INTENT = "com.pelsavio.job.mup.cookie.ready";
  public static final String JOB_RETRY_INTENT= "com.pelsavio.job.retry";
  /**
   * JOB_MUP_TELLUS_PREFIX extends this prefix, so every action that matches the tellus prefix also
   * matches this one. A check that must tell them apart has to test the tellus prefix first.
   */
  public static final String JOB_MUP_PREFIX = "com.pelsavio.mup";
  public static final String JOB_MUP_TELLUS_PREFIX = "com.pelsavio.mup.tellus";

  /**
   * These status texts are plain Strings, compared by exact value, and each of the five is
   * distinct.
   */
  public static final String STATUS_INITIAL = "status_initial";
  public static final String STATUS_RUN = "status_run";
  public static final String STATUS_WAITRETRY = "status_waitretry";
  public static final String STATUS_WAITNETWORK = "status_waitnetwork";
  public static final String STATUS_WAITCOOKIE = "status_waitcookie";

  /**
   * The table name "jobStore" and the file name "jobStore.db" are separate values, and changing
   * one does not change the other.
   */
  public static final String STORE_TABLE = "jobStore";
  public static final String JOB_STORE_DB = "jobStore.db";
  
  //intent for sync file
  public static final String INTENT_SYNC_INFO = "sync_info";
  /**
   * These are the extra key names carried on job intents for the result, the run flag and the job
   * id.
   */
  public static final String INTENT_JOB_KEY = "job_result";
  public static final String INTENT_JOB_RUN = "job_run";
  public static final String INTENT_JOB_ID = "job_id";
  
  /**
   * Each pending JOB ID in Queue will created base on the product ID and instance ID.
   * For UI JOB, instance ID will set as 0 to make it distinguished with incoming PUSH JOB
   */
  public static final String REGISTRATION_JOB_ID = "registration_id_job_UI";
  /**
   * REGISTRATION_JOB_ID ends with the UIJOB text "_UI", so a suffix check against UIJOB treats it
   * as a UI job.
   */
  public static final String UIJOB = "_UI";
  //Push jobs can contain more than one records, so add postfix "PUSH" for distinguish with other job.
  public static final String PUSHJOB = "_PUSH";

  /**
   * No unit is attached to these ints here, so KEEP_ALIVE's unit comes from wherever it is passed.
   * CORE_POOL_SIZE of 1 sits below MAXIMUM_POOL_SIZE of 10.
   */
  public static final int JOB_ID_LEN = 6;
  public static final int KEEP_ALIVE = 10;
  public static final int CORE_POOL_SIZE = 1;
  public static final int MAXIMUM_POOL_SIZE = 10;

  
  /**
   * The reference is final, but the HashSet stays mutable and unsynchronized. The static block
   * below fills it during class initialization, which finishes before any other code can read it.
   */
  public static final Set<String> JOBS_MUP_EXTEA_SET = new HashSet<String>();
  
  //for push jobs, final must one job succ or all failed.
  static{
    // Eight actions are added here. JOB_START_FEATURE_SET_REQUEST_INTENT is listed both here and
    // in SINGLE_JOB_SET, so a membership check against either set is true for it.
    JOBS_MUP_EXTEA_SET.add(ServiceConfig.JOB_START_REGISTER_DESTINATION_ID_REQUEST_INTENT);
    JOBS_MUP_EXTEA_SET.add(ServiceConfig.JOB_START_CONFIRM_COMMAND_REQUEST_INTENT);
    JOBS_MUP_EXTEA_SET.add(ServiceConfig.JOB_START_ACCEPTED_COMMAND_REQUEST_INTENT);
    JOBS_MUP_EXTEA_SET.add(ServiceConfig.JOB_START_UPDATE_LOCATION_REQUEST_INTENT);
    JOBS_MUP_EXTEA_SET.add(ServiceConfig.JOB_START_DEVICE_UNLOCK_REQUEST_INTENT);
    JOBS_MUP_EXTEA_SET.add(ServiceConfig.JOB_START_GET_POPUP_BY_DEVICE_REQUEST_INTENT);
    JOBS_MUP_EXTEA_SET.add(ServiceConfig.JOB_START_PMAC_UPGRADE_INTENT);
    JOBS_MUP_EXTEA_SET.add(ServiceConfig.JOB_START_FEATURE_SET_REQUEST_INTENT);
  }

  /**
   * Unlike the set above, this field is not final, so it can be replaced at runtime as well as
   * changed.
   */
  public static Set<String> SINGLE_JOB_SET = new HashSet<String>();
  static{
    // Fifteen actions are added, mixing the "start." and mup forms. Adding a duplicate has no
    // effect, because a HashSet keeps one copy.
    SINGLE_JOB_SET.add(ServiceConfig.JOB_START_GET_VENDOR_LICENSE_REQUEST_INTENT);
    SINGLE_JOB_SET.add(JOB_START_GET_LICENSE_REQUEST_INTENT);
    SINGLE_JOB_SET.add(JOB_START_REGISTER_WITH_EXIST_LICENSE_REQUEST_INTENT);
    SINGLE_JOB_SET.add(JOB_START_REGISTER_WITH_EXIST_ACCOUNT_REQUEST_INTENT);
    SINGLE_JOB_SET.add(JOB_START_CHANGE_SUPER_KEY_REQUEST_INTENT);
    SINGLE_JOB_SET.add(ServiceConfig.JOB_START_FEATURE_SET_REQUEST_INTENT);
    SINGLE_JOB_SET.add(ServiceConfig.JOB_START_SYNC_PASSWORD_REQUEST_INTENT);
    SINGLE_JOB_SET.add(ServiceConfig.JOB_START_MUP_GET_LICENSE_REQUEST_INTENT);
    SINGLE_JOB_SET.add(ServiceConfig.JOB_START_MUP_SYNC_DEVICE_INFO_REQUEST_INTENT);
    SINGLE_JOB_SET.add(ServiceConfig.JOB_START_MUP_SYNC_CYPHER_INFO_REQUEST_INTENT);
    SINGLE_JOB_SET.add(ServiceConfig.JOB_START_MUP_CHANGE_SUPER_KEY_REQUEST_INTENT);
    SINGLE_JOB_SET.add(ServiceConfig.JOB_START_MUP_GET_TELLUS_SESSION_REQUEST_INTENT);
    SINGLE_JOB_SET.add(ServiceConfig.JOB_START_MUP_UPDATE_PROTECTION_STATUS_INTENT);
    SINGLE_JOB_SET.add(JOB_CHECK_ACCOUNT_EXISTS_REQUEST_INTENT);
    SINGLE_JOB_SET.add(JOB_EXT_REGISTER_WITH_NEW_ACCOUNT_INTENT);
  }

  // common error
  public static final int ERROR_NETWORK_UNVAILABLE  = 1001;
  /**
   * The local codes run from 1001 to 1012 with no gaps, far below ERROR_SERVER_ERROR_BEGIN, so
   * they cannot collide with the eight-digit server codes further down.
   */
  public static final int ERROR_C2DM_SERVICE_NOT_AVAILABLE  = 1002;
  public static final int ERROR_C2DM_ACCOUNT_MISSING  = 1003;
  public static final int ERROR_C2DM_AUTHENTICATION_FAILED  = 1004;
  public static final int ERROR_C2DM_TOO_MANY_REGISTRATIONS  = 1005;
  public static final int ERROR_C2DM_INVALID_SENDER  = 1006;
  public static final int ERROR_C2DM_PHONE_REGISTRATION_ERROR  = 1007;
  public static final int ERROR_UNKNOWN = 1008;
  /**
   * 1009 is the only local code placed in the recoverable sets, in both
   * NORMAL_RECOVERABLE_ERROR_SET and PMAC_RECOVERABLE_ERROR_SET.
   */
  public static final int ERROR_SERVER_RESPONSE_ERROR = 1009; 
  public static final int ERROR_PARAMETER_JSON_ENCODING_ERROR = 1010;
  public static final int ERROR_EXCEED_RETRY = 1011;
  public static final int ERROR_CERTIFICATE_ERROR = 1012;
  
  /**
   * This map turns the error text from a C2DM registration reply into a local code. get returns
   * null for any text outside the six keys, and unboxing that null to int throws
   * NullPointerException, so the caller needs its own fallback.
   */
  public static final HashMap<String, Integer> C2DM_ERROR_MAP = new HashMap<String, Integer>();
  

  
  static{
    // Keys are matched case-sensitively, so "service_not_available" would not be found.
    C2DM_ERROR_MAP.put("SERVICE_NOT_AVAILABLE", ERROR_C2DM_SERVICE_NOT_AVAILABLE);
    C2DM_ERROR_MAP.put("ACCOUNT_MISSING", ERROR_C2DM_ACCOUNT_MISSING);
    C2DM_ERROR_MAP.put("AUTHENTICATION_FAILED", ERROR_C2DM_AUTHENTICATION_FAILED);
    C2DM_ERROR_MAP.put("TOO_MANY_REGISTRATIONS", ERROR_C2DM_TOO_MANY_REGISTRATIONS);
    C2DM_ERROR_MAP.put("INVALID_SENDER", ERROR_C2DM_INVALID_SENDER);
    C2DM_ERROR_MAP.put("PHONE_REGISTRATION_ERROR", ERROR_C2DM_PHONE_REGISTRATION_ERROR);
  }
  
  /**
   * Three of these references are final with mutable contents. The EC and Omega fields are not
   * final and stay null until the static block below assigns them.
   */
  public static final Set<Integer> NORMAL_RECOVERABLE_ERROR_SET = new HashSet<Integer>();
  public static Set<Integer> EC_RECOVERABLE_ERROR_SET = null;
  public static final Set<Integer> PMAC_RECOVERABLE_ERROR_SET = new HashSet<Integer>();
  public static final Set<Integer> NEW_IAP_ERROR_CODE_SET = new HashSet<Integer>();
  public static Set<Integer> OMEGA_RECOVERALBE_ERROR_SET = null;
  
  static{  
    // Codes declared further down can be referenced here because each is a compile-time constant,
    // read through the class name and inlined. This set ends up with 14 codes.
    NEW_IAP_ERROR_CODE_SET.add(ServiceConfig.ERROR_CLIENT_SIGN_IN_FAIL);
    NEW_IAP_ERROR_CODE_SET.add(ServiceConfig.ERROR_ENCRYPT_CLIENT_TOKEN_FAIL);
    NEW_IAP_ERROR_CODE_SET.add(ServiceConfig.ERROR_INVALID_CLIENT_TOKEN);
    NEW_IAP_ERROR_CODE_SET.add(ServiceConfig.ERROR_WRONG_PARAMETER);
    NEW_IAP_ERROR_CODE_SET.add(ServiceConfig.ERROR_INVALID_CLIENTID_OR_TOKED);
    NEW_IAP_ERROR_CODE_SET.add(ServiceConfig.ERROR_STD_CLIENT_EXPIRE);
    NEW_IAP_ERROR_CODE_SET.add(ServiceConfig.ERROR_CLIENT_HAS_NO_PERMISSION);
    NEW_IAP_ERROR_CODE_SET.add(ServiceConfig.ERROR_SOA_ERROR);
    NEW_IAP_ERROR_CODE_SET.add(ServiceConfig.ERROR_CLIENT_EOS);
    NEW_IAP_ERROR_CODE_SET.add(ServiceConfig.ERROR_SERVER_EOS);
    NEW_IAP_ERROR_CODE_SET.add(ServiceConfig.ERROR_SERVER_EOL);
    NEW_IAP_ERROR_CODE_SET.add(ServiceConfig.ERROR_SKU_NOT_SUPPORT);
    NEW_IAP_ERROR_CODE_SET.add(ServiceConfig.ERROR_NOT_SUPPORT_VOA_ACCOUNT);
    NEW_IAP_ERROR_CODE_SET.add(ServiceConfig.ERROR_UNDER_MAINTENANCE);
    
    //for normal case, they are same
    NORMAL_RECOVERABLE_ERROR_SET.add(ServiceConfig.ERROR_SERVER_RESPONSE_ERROR);
    // The normal set holds eighteen codes in all. ERROR_TMPN_DATA_NOT_FOUND_BY_UID_OR_PID
    // (93000007) is not among them, so this set does not treat it as recoverable.
    NORMAL_RECOVERABLE_ERROR_SET.add(ServiceConfig.ERROR_TMPN_UNKNOWN_ERROR);
    NORMAL_RECOVERABLE_ERROR_SET.add(ServiceConfig.ERROR_TMPN_INTERNAL_NOT_CONNECT_TO_C2DM_ERROR);   
    NORMAL_RECOVERABLE_ERROR_SET.add(ServiceConfig.ERROR_TMPN_MONGODB);
    NORMAL_RECOVERABLE_ERROR_SET.add(ServiceConfig.ERROR_TMPN_TIMEOUT);
    NORMAL_RECOVERABLE_ERROR_SET.add(ServiceConfig.ERROR_TMPN_INVALID_SERVER_COMMAND);
    NORMAL_RECOVERABLE_ERROR_SET.add(ServiceConfig.ERROR_TMPN_NOT_CONNECT_TO_INTERNAL_TMPN);
    NORMAL_RECOVERABLE_ERROR_SET.add(ServiceConfig.ERROR_TMPN_NOT_CONNECT_TO_TMMS_SERVICE);
    NORMAL_RECOVERABLE_ERROR_SET.add(ServiceConfig.ERROR_TMPN_CANNOT_GET_DEVICE_INFO);
    NORMAL_RECOVERABLE_ERROR_SET.add(ServiceConfig.ERROR_TMPN_CANNOT_CONNECT_TO_SOA);
    NORMAL_RECOVERABLE_ERROR_SET.add(ServiceConfig.ERROR_TMPN_DATA_NOT_FOUND_REQUEST);
    NORMAL_RECOVERABLE_ERROR_SET.add(ServiceConfig.ERROR_TMPN_ERROR_RESPONSE_FROM_INTERNAL_TMPN);
    NORMAL_RECOVERABLE_ERROR_SET.add(ServiceConfig.ERROR_TMMS_UNKONWN_ERROR);
    NORMAL_RECOVERABLE_ERROR_SET.add(ServiceConfig.ERROR_TMMS_CANNOT_CONNECT_TO_MONGODB);
    NORMAL_RECOVERABLE_ERROR_SET.add(ServiceConfig.ERROR_TMMS_CANNOT_CONNECT_TO_INTERNAL_TMMS);
    NORMAL_RECOVERABLE_ERROR_SET.add(ServiceConfig.ERROR_TMMS_RESPONSE_TIMEOUT);
    NORMAL_RECOVERABLE_ERROR_SET.add(ServiceConfig.ERROR_TMMS_MONGODB_ACCESS_ERROR);
    NORMAL_RECOVERABLE_ERROR_SET.add(ServiceConfig.ERROR_TMMS_CONNECT_TO_TMPN_FAIL);

    //for Omega, this is different, so new created
    OMEGA_RECOVERALBE_ERROR_SET = new HashSet<Integer>(NORMAL_RECOVERABLE_ERROR_SET);
    
    // for EC, this is different, so new created
    EC_RECOVERABLE_ERROR_SET = new HashSet<Integer>(NORMAL_RECOVERABLE_ERROR_SET);
    // The copies are taken after the normal set is filled, and in that order; had they come first,
    // EC and Omega would start empty. Each copy is a new HashSet, so these three additions reach
    // EC only, giving it 21 codes while the normal and Omega sets stay at 18.
    EC_RECOVERABLE_ERROR_SET.add(ServiceConfig.ERROR_UNKOWN_EXCPETION);
    EC_RECOVERABLE_ERROR_SET.add(ServiceConfig.ERROR_SOA_ERROR);
    EC_RECOVERABLE_ERROR_SET.add(ServiceConfig.ERROR_UNDER_MAINTENANCE);
    
    //for pmac, this is also different
    PMAC_RECOVERABLE_ERROR_SET.add(ServiceConfig.ERROR_SERVER_RESPONSE_ERROR);
    // The PMAC set starts empty rather than from the normal set. It holds five codes and shares
    // only 1009 with the normal set.
    PMAC_RECOVERABLE_ERROR_SET.add(ServiceConfig.ERROR_UNKOWN_EXCPETION);
    PMAC_RECOVERABLE_ERROR_SET.add(ServiceConfig.ERROR_SOA_ERROR);
    PMAC_RECOVERABLE_ERROR_SET.add(ServiceConfig.ERROR_PMAC_CANNOT_DOWNLOAD_RULESET);
    PMAC_RECOVERABLE_ERROR_SET.add(ServiceConfig.ERROR_PMAC_CANNOT_DOWNLOAD_TEMPLATE);
  }
  
  /**
   * Notify the error message from internal server or interface to web server
   */
  public static final int ERROR_SERVER_ERROR_BEGIN = 90000000;
  /**
   * Server codes fall into bands by their leading digits, 91, 93, 95, 98 and 99 million, all above
   * 90000000. The three codes 95000505 to 95000507 are in none of the sets.
   */
  public static final int ERROR_INVALID_ACCOUNT_OR_PASSWORD = 95000505;
  public static final int ERROR_ACCOUNT_INFO_IS_NULL = 95000506;
  public static final int ERROR_INVALID_AUTHKEY = 95000507;

  
  /**
   * All six 9100000x codes are in NEW_IAP_ERROR_CODE_SET, as are several of the 95 and 98 codes
   * below.
   */
  public static final int ERROR_CLIENT_SIGN_IN_FAIL  = 91000001; //Can't create Access Token
  public static final int ERROR_ENCRYPT_CLIENT_TOKEN_FAIL = 91000002;//Can't decrypt client token.
  public static final int ERROR_INVALID_CLIENT_TOKEN = 91000003;//The token is not authed.
  public static final int ERROR_INVALID_CLIENTID_OR_TOKED = 91000004;//The token or client ID is wrong.
  public static final int ERROR_STD_CLIENT_EXPIRE = 91000005;//The STD Expire
  public static final int ERROR_CLIENT_HAS_NO_PERMISSION = 91000006;
  
  /**
   * These codes are declared out of numeric order, with 98000004 before 98000001.
   * ERROR_IAP_NOT_SUPPORTED (98000015) is the only code in this group that none of the sets holds.
   */
  public static final int ERROR_WRONG_PARAMETER = 98000004;
  public static final int ERROR_UNKOWN_EXCPETION = 98000001;
  public static final int ERROR_SOA_ERROR = 98000006;
  public static final int ERROR_CLIENT_EOS = 95000518;
  public static final int ERROR_SERVER_EOS = 95000519;
  public static final int ERROR_IAP_NOT_SUPPORTED = 98000015;
  public static final int ERROR_SERVER_EOL = 95000606;
  public static final int ERROR_SKU_NOT_SUPPORT = 95000603;
  public static final int ERROR_NOT_SUPPORT_VOA_ACCOUNT = 95000630;
  public static final int ERROR_UNDER_MAINTENANCE = 98000007;
  
  /**
   * This is a three-digit value, unlike the eight-digit codes, and the MUP code below is a String,
   * so it is compared with equals rather than ==.
   */
  public static final int OMEGA_ERROR_INVALID_ACCOUNT_OR_PASSWORD  = 403;
  public static final String ERROR_MUP_EMAIL_DIFF_AUTHKEY_EMAIL = "MU001041";

  //Notify the error message from internal server or interface to web server
  public static final int ERROR_TMPN_UNKNOWN_ERROR = 93000000;
  /**
   * TMPN codes are 930000xx and TMMS codes are 93001xxx. The normal set holds every one of them
   * except 93000007.
   */
  public static final int ERROR_TMPN_INTERNAL_NOT_CONNECT_TO_C2DM_ERROR = 93000001;
  public static final int ERROR_TMPN_MONGODB = 93000003;
  public static final int ERROR_TMPN_TIMEOUT = 93000004;
  public static final int ERROR_TMPN_INVALID_SERVER_COMMAND = 93000005;
  public static final int ERROR_TMPN_DATA_NOT_FOUND_BY_UID_OR_PID = 93000007;
  public static final int ERROR_TMPN_NOT_CONNECT_TO_INTERNAL_TMPN = 93000012;
  public static final int ERROR_TMPN_NOT_CONNECT_TO_TMMS_SERVICE = 93000013;
  public static final int ERROR_TMPN_CANNOT_GET_DEVICE_INFO = 93000015;
  public static final int ERROR_TMPN_CANNOT_CONNECT_TO_SOA = 93000016;
  public static final int ERROR_TMPN_DATA_NOT_FOUND_REQUEST = 93000018;
  public static final int ERROR_TMPN_ERROR_RESPONSE_FROM_INTERNAL_TMPN = 93000019;
  public static final int ERROR_TMMS_UNKONWN_ERROR = 93001000;
  public static final int ERROR_TMMS_CANNOT_CONNECT_TO_MONGODB = 93001001;
  public static final int ERROR_TMMS_CANNOT_CONNECT_TO_INTERNAL_TMMS = 93001002;
  public static final int ERROR_TMMS_RESPONSE_TIMEOUT = 93001008;
  public static final int ERROR_TMMS_MONGODB_ACCESS_ERROR = 93001009;
  public static final int ERROR_TMMS_CONNECT_TO_TMPN_FAIL = 93001010;

  /**
   * The two 99 codes appear only in PMAC_RECOVERABLE_ERROR_SET.
   */
  public static final int ERROR_PMAC_CANNOT_DOWNLOAD_RULESET = 99000001;
  public static final int ERROR_PMAC_CANNOT_DOWNLOAD_TEMPLATE = 99000002;

  /**
   * The tag is "TMPWP." (6 characters) followed by the simple class name, kept to at most 23
   * characters, the Android log tag limit. ServiceConfig gives "TMPWP.ServiceConfig", 19
   * characters, which is unchanged. A 25-character class name gives 31 characters, cut to 23, so
   * only its first 17 name characters survive, and two classes whose names share those 17
   * characters get the same tag.
   */
  public static String makeLogTag(Class<?> c) {
    String tag = "TMPWP." + c.getSimpleName();
    if (tag.length() > 23) {
        // substring(0, 23) keeps characters 0 through 22, which is exactly 23.
        return tag.substring(0, 23);
    } else {
        return tag;
    }
  }

  /**
   * This must run, with a Context that can reach these string resources, before any code reads the
   * endpoint fields; until then they hold the class-load defaults. Each part is assigned before
   * the URL built from it, so moving a composite line above its parts would join stale values.
   * Calling it again recomputes the same values from the same resources.
   */
  public static void initString(Context ctx){
    SERVICE_SENDER_ID = ctx.getString(R.string.sender_id);

    // The prefix is set before any composite below, since all five URLs start with it.
    PROTOCOL_PREFX = ctx.getString(R.string.server_protocol);
    HTTP_UNI_SERVER = ctx.getString(R.string.uniservice_domain);    
    URL_UNI_PATH = ctx.getString(R.string.uniservice_path);
    // The URL is rebuilt here because its class-load value was fixed from the defaults and does
    // not follow the new parts.
    HTTP_UNI_URL = PROTOCOL_PREFX + HTTP_UNI_SERVER + URL_UNI_PATH;

    HTTP_TMPN_SERVER = ctx.getString(R.string.tmpn_domain);
    URL_TMPN_PATH = ctx.getString(R.string.tmpn_path);
    HTTP_TMPN_URL = PROTOCOL_PREFX + HTTP_TMPN_SERVER + URL_TMPN_PATH;
    
    PMAC_URL_FORMAT = ctx.getString(R.string.pmac_url);
    PMAC_SERVER = ctx.getString(R.string.pmac_uniservice);
    PMAC_CID = ctx.getString(R.string.pmac_CID);
    // OMEGA_SERVER feeds two URLs below and ACCOUNT_SERVICE feeds one. Their path parts are never
    // reloaded, so the rebuilt URLs keep the default paths.
    OMEGA_SERVER = ctx.getString(R.string.omega_url);
    ACCOUNT_SERVICE = ctx.getString(R.string.account_url);
    HTTP_OMEGA_URL = PROTOCOL_PREFX + OMEGA_SERVER + URL_OMEGA_PATH;
    HTTP_ACCOUNT_URL = PROTOCOL_PREFX + ACCOUNT_SERVICE + URL_OMEGA_PATH_C2;
    HTTP_WSE_URL = PROTOCOL_PREFX + OMEGA_SERVER;
    OMEGA_URL_BUILD = ctx.getString(R.string.omega_url_build);
    // HTTP_MAVEN_SERVER and OMEGA_URL_BUILD are stored as read, without the protocol prefix.
    HTTP_MAVEN_SERVER = ctx.getString(R.string.maven_endpoint);
  }
  
}
