/*
 * Wraps the private "NETWORK_PREF" SharedPreferences file in a process-wide singleton with typed
 * getters and setters for account, license, purchase, notification, survey, gateway, auth-state
 * and remote-config values. getInstance must run first, because it stores the application context
 * that locale, resource defaults, key clearing and device ID lookups use later. License fields
 * pass through AesEncryption with one fixed key on write and through getDecrptString on read; most
 * other values are stored as given. Most accessors are synchronized on the instance, and several
 * getters write back a derived default the first time they find an empty value. fetchRemoteConfig
 * pulls Firebase Remote Config values into this store and into InAppSurveyManager.
 */
package com.pelsavio.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.pelsavio.Inappsurvey.InAppSurveyManager;
import com.pelsavio.license.LicenseManager;
import com.pelsavio.license.Notification4License;
import com.pelsavio.tmmssuite.encrypt.AesEncryption;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.GUIDGenerate;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.LangMapping;
import com.pelsavio.util.Log;
import com.pelsavio.util.Utils;
import com.pelsavio.vpn.common.VersionInfo;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;
import com.pelsavio.wifiprotection.us.R;
import com.pelsavio.wifiprotection.utils.ServerListHelper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;

import net.openid.appauth.AuthState;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceHelper {

    private static final String TAG = "PreferenceHelper";

    // Maven keys
    public static final String REMOTE_CONFIG_MAVEN_WIFI_API_TTL_KEY = "MAVEN_WIFI_API_TTL";
    /**
     * These REMOTE_CONFIG_ names are parameter keys read from FirebaseRemoteConfig in
     * fetchRemoteConfig. Some of them, such as the Maven TTL, are also reused as SharedPreferences
     * keys when the fetched value is stored.
     */
    public static final String REMOTE_CONFIG_TOKEN_PRINT ="TOKEN_PRINT";
    public static final String REMOTE_CONFIG_INTRO_IS_ENABLE = "INTRO_IS_ENABLE";
    public static final String REMOTE_CONFIG_FIREBASE_LINK_PREMIUM_KEY = "FIREBASE_LINK_PREMIUM";
    public static final String REMOTE_CONFIG_FIREBASE_LINK_FREE_KEY = "FIREBASE_LINK_FREE";
    public static final String REMOTE_CONFIG_FIREBASE_URL_PERIOD_DAYS_KEY = "FIREBASE_URL_PERIOD_DAYS";
    public static final String REMOTE_CONFIG_FIREBASE_LINK_PREMIUM_BETA_KEY = "FIREBASE_LINK_PREMIUM_BETA";
    public static final String REMOTE_CONFIG_FIREBASE_LINK_FREE_BETA_KEY = "FIREBASE_LINK_FREE_BETA";
    public static final String REMOTE_CONFIG_FIREBASE_URL_PERIOD_DAYS_BETA_KEY = "FIREBASE_URL_PERIOD_DAYS_BETA";
    public static final String REMOTE_CONFIG_GREEN_TAG_ENABLE_KEY = "GREEN_TAG_ENABLE";
    public static final String REMOTE_CONFIG_GREEN_TAG_ENABLE_JP_KEY = "GREEN_TAG_ENABLE_JP";
    public static final String REMOTE_CONFIG_RESTRICT_REGION = "RESTRICT_REGION";
    public static final String REMOTE_CONFIG_PREDICT_KEY = "Prediction_Result";
    public static final String USER_ALLOW_FGS_KEY = "USER_ALLOW_FGS";
    /**
     * Every AesEncryption.encrypt in setLicenseStatus and every decrypt in getDecrptString passes
     * this one key. Values written under it can only be read back with the same key.
     */
    private static final String ENCRYPTION_KEY = "<ENCRYPTION_KEY>";

    /**
     * Created lazily by getInstance. It stays for the life of the process, so prefs is opened
     * once.
     */
    private static PreferenceHelper mInstance;
    private SharedPreferences prefs = null;
    /**
     * Static application context, kept from the first getInstance call. locale, pid, vid, uid,
     * getManualGateway and the clear-keys path of getDecrptString all read it, so they need
     * getInstance to have run.
     */
    private static Context context;

    public static final String HAS_SEEN_NEW_TUTORIAL = "HAS_SEEN_NEW_TUTORIAL";
    public static final String FLAG_IS_MIGRATION = "FLAG_IS_MIGRATION";

    /**
     * Private so that getInstance is the only way in. Callers pass the application context, so the
     * prefs handle does not hold on to an Activity.
     */
    private PreferenceHelper(Context context) {
        prefs = context.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
    }


    /**
     * Synchronized on the class so that two threads cannot both see null and build two helpers.
     * Only the first caller's context is used; the context passed on later calls is ignored.
     */
    public static synchronized PreferenceHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PreferenceHelper(context.getApplicationContext());
            PreferenceHelper.context = context.getApplicationContext();
        }
        return mInstance;
    }

    /**
     * Puts all license, account and purchase removals into one editor and commits them together,
     * so readers never see half the set removed. Keys such as AUTH_KEY, ORIGINAL_ACCOUNT,
     * InAppPurchase and PurchaseSubkey are not among them and survive the call.
     */
    public synchronized void clearUserAccountLicense() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("VID");
        editor.remove("LICENSE_STATUS");
        editor.remove("BIZ_TYPE");
        editor.remove("EXPIREDATE");
        editor.remove("AUTORENEW");
        editor.remove("LICENSE_ID");
        editor.remove("LICENSE_KEY");
        editor.remove("REMAINING_DAYS");
        editor.remove("EXPIRY_TIMEZONE");
        editor.remove("REF_KEY");
        editor.remove("PID");
        editor.remove("Sku");
        editor.remove("CONSUMER_ACCOUNT_ID");
        editor.remove("FinishRegister");
        editor.remove("ActivateCodeType");
        editor.remove("isSetupAccountCompleted");
        editor.remove("OriginalJson");
        editor.remove("PURCHASETRANSACTIONID");
        // commit writes synchronously before returning, so a sign-in that follows reads the
        // cleared state.
        editor.commit();
    }

    /**
     * Replaces the whole stored set under CACHE_FAKE_CAPTIVE_RESULT. It does not merge with
     * earlier entries.
     */
    public synchronized void setCacheFakeCaptiveResult(Set<String> captivePortalDetectionData) {
        Log.d("setCacheFakeCaptiveResult : " + captivePortalDetectionData);

        prefs.edit().putStringSet("CACHE_FAKE_CAPTIVE_RESULT", captivePortalDetectionData).commit();
    }

    /**
     * Returns an empty HashSet when nothing is stored. By the SharedPreferences contract, callers
     * must not modify a set returned from getStringSet; store a new set through the setter
     * instead.
     */
    public synchronized Set<String> getCacheFakeCaptiveResult() {
        Set<String> captivePortalDetectionData = prefs.getStringSet("CACHE_FAKE_CAPTIVE_RESULT", new HashSet<String>());

        return captivePortalDetectionData;
    }

    // for remote configuration
    public synchronized void setIsFirstTimeFetchRC(boolean first) {
        Log.d("IsFirstTimeFetchRC : " + first);
        prefs.edit().putBoolean("IS_FIRST_TIME_FETCH_RC", first).commit();
    }

    /**
     * Defaults to true, so the first successful fetchRemoteConfig sends the "Initial" event and
     * then clears this flag.
     */
    public synchronized boolean getIsFirstTimeFetchRC() {
        return prefs.getBoolean("IS_FIRST_TIME_FETCH_RC", true);
    }

    /**
     * Uses apply, so the disk write is asynchronous. The in-memory value is visible to
     * getUserAllowFGS at once. Defaults to false.
     */
    public synchronized void setUserAllowFGS(boolean allow) {
        Log.d("setUserAllowFGS", "USER_ALLOW_FGS : " + allow);
        prefs.edit().putBoolean(USER_ALLOW_FGS_KEY, allow).apply();
    }

    public synchronized boolean getUserAllowFGS() {
        return prefs.getBoolean(USER_ALLOW_FGS_KEY, false);
    }

    /**
     * Stored under the same string that names the remote parameter. No getter in this class reads
     * it back.
     */
    public synchronized void setMavenWiFiAPITTL(long ttl) {
        Log.d("MavenWiFiAPITTL : " + ttl);
        prefs.edit().putLong(REMOTE_CONFIG_MAVEN_WIFI_API_TTL_KEY, ttl).commit();
    }

    /**
     * The flag is stored under REMOTE_CONFIG_INTRO_IS_ENABLE, but the same call also stamps the
     * current app version. isIntroEnable reads that version, not this flag.
     */
    public synchronized void setIntroEnable(boolean isEnable) {
        Log.d("IntroEnable : " + isEnable);
        prefs.edit().putBoolean(REMOTE_CONFIG_INTRO_IS_ENABLE, isEnable).apply();
        setVersion(VersionInfo.getVersionNo());
    }

    /**
     * Derives the answer only from the stored VERSION string. It is true when no version was saved
     * yet ("" is empty) or when the saved version is anything other than "6.0". For example, "6.0"
     * gives false and "6.1" gives true.
     */
    public synchronized boolean isIntroEnable() {
        String version = this.version();
        return TextUtils.isEmpty(version) || !"6.0".equals(version);
    }

    /**
     * Defaults to true until setHighlightNewFeature(false) is called. The setter is not
     * synchronized and uses apply.
     */
    public synchronized boolean highlightNewFeature() {
        return prefs.getBoolean("HIGHLIGHT_NEW", true);
    }

    /**
     * Asynchronous apply; the new value is visible in memory before it reaches disk.
     */
    public void setHighlightNewFeature(boolean highlight) {
        prefs.edit().putBoolean("HIGHLIGHT_NEW", highlight).apply();
    }

    /**
     * Called from fetchRemoteConfig with the JP or non-JP remote flag, depending on the build. The
     * value is stored under the literal "GREEN_TAG_ENABLE" in both cases.
     */
    public synchronized void setGreenTagEnable(boolean isEnable) {
        Log.d("GreenTagEnable : " + isEnable);
        prefs.edit().putBoolean("GREEN_TAG_ENABLE", isEnable).commit();
    }

    public synchronized boolean isGreenTagEnable() {
        return prefs.getBoolean("GREEN_TAG_ENABLE", false);
    }

    // for FCM registration
    public synchronized void setIsFCMRegister(boolean isRegister) {
        prefs.edit().putBoolean("IS_FCM_REGISTER", isRegister).commit();
    }

    /**
     * False until setIsFCMRegister(true) has been committed.
     */
    public synchronized boolean isFCMRegister() {
        return prefs.getBoolean("IS_FCM_REGISTER", false);
    }

    /**
     * Empty string when no ID is stored. setGcmRegistrationIDWithPidCheck writes it only for a
     * matching PID.
     */
    public synchronized String gcmRegistrationID() {
        return prefs.getString("GCM_REGISTRATION_ID", "");
    }

    public synchronized void setGcmRegistrationID(String GCMRegistrationID) {
        prefs.edit().putString("GCM_REGISTRATION_ID", GCMRegistrationID).commit();
    }

    /**
     * Empty string when unset.
     */
    public synchronized String transferDeviceName() {
        return prefs.getString("transferDeviceName", "");
    }

    public synchronized void setTransferDeviceName(String transferDeviceName) {
        prefs.edit().putString("transferDeviceName", transferDeviceName).commit();
    }
    /**
     * Stores the registration ID only if the given PID matches the current PID.
     *
     * @param GCMRegistrationID
     * @param pid
     */
    public synchronized void setGcmRegistrationIDWithPidCheck(String GCMRegistrationID, String pid) {
        String currentPid = this.pid();
        // pid() falls back to the resource default when no PID is stored, so an incoming pid equal
        // to that default also passes. Any other value leaves the stored ID untouched.
        if (!pid.equals(currentPid)) {
            return;
        }
        this.setGcmRegistrationID(GCMRegistrationID);
    }

    /**
     * Empty string until a token has been recorded, so callers can compare a fresh token against
     * it to decide whether to register again.
     */
    public synchronized String getLastRegisteredFcmToken() {
        return prefs.getString("LAST_REGISTERED_FCM_TOKEN", "");
    }

    public synchronized void setLastRegisteredFcmToken(String lastRegisteredFcmToken) {
        prefs.edit().putString("LAST_REGISTERED_FCM_TOKEN", lastRegisteredFcmToken).commit();
    }

    /**
     * Zero means no registration time has been stored.
     */
    public synchronized long getLastTmpnRegistrationTime() {
        return prefs.getLong("LAST_TMPN_REGISTRATION_TIME", 0);
    }

    public synchronized void setLastTmpnRegistrationTime(long lastTmpnRegistrationTime) {
        prefs.edit().putLong("LAST_TMPN_REGISTRATION_TIME", lastTmpnRegistrationTime).commit();
    }

    /**
     * Null is ignored, but an empty string is stored. clearUserAccountLicense removes this key.
     */
    public synchronized void setConsumerAccountID(String accountID) {
        if (accountID == null) {
            return;
        }
        prefs.edit().putString("CONSUMER_ACCOUNT_ID", accountID).commit();
    }

    /**
     * Defaults to an empty string.
     */
    public synchronized String getConsumerAccountID() {
        return prefs.getString("CONSUMER_ACCOUNT_ID", "");
    }

    /**
     * Empty string when no key has been stored. updateAuthKey and setAuthKey are the writers.
     */
    public synchronized String authKey() {
        return prefs.getString("AUTH_KEY", "");
    }

    /**
     * A null key is dropped. An empty one is written; updateAuthKey is the path that filters
     * empties too.
     */
    public synchronized void setAuthKey(String authKey) {
        if (authKey == null) {
            return;
        }
        prefs.edit().putString("AUTH_KEY", authKey).commit();
    }

    /**
     * The server answers an empty key when the current one stays valid, so only a non-empty key
     * replaces it.
     */
    public synchronized void updateAuthKey(String authKey) {
        if (TextUtils.isEmpty(authKey)) {
            return;
        }
        this.setAuthKey(authKey);
    }

    /**
     * The account ID the UNI service gives for the account.
     */
    public synchronized String hashedAccount() {
        return prefs.getString("HASHED_ACCOUNT_ID", "");
    }

    /**
     * Null is ignored; other values, empty included, overwrite the stored ID.
     */
    public synchronized void setHashedAccount(String hashedAccount) {
        if (hashedAccount == null) {
            return;
        }
        prefs.edit().putString("HASHED_ACCOUNT_ID", hashedAccount).commit();
    }

    /**
     * Stored in plain form under HASHED_PASSWORD. No getter here reads it.
     */
    public synchronized void setHashedPassword(String hashedPassword) {
        if (hashedPassword == null) {
            return;
        }
        prefs.edit().putString("HASHED_PASSWORD", hashedPassword).commit();
    }

    /**
     * Null input is ignored, so a missing value from the server keeps the previous one.
     */
    public synchronized void setSuperKey(String superKey) {
        if (superKey == null) {
            return;
        }
        prefs.edit().putString("SUPERKEY", superKey).commit();
    }

    /**
     * Empty string when no account is stored. hasPreEmail and getLoginAccountToast rely on this
     * never being null.
     */
    public synchronized String account() {
        return prefs.getString("ORIGINAL_ACCOUNT", "");
    }

    /**
     * Null is skipped and empty is stored. This key is not part of clearUserAccountLicense.
     */
    public synchronized void setAccount(String account) {
        if (account == null) {
            return;
        }
        prefs.edit().putString("ORIGINAL_ACCOUNT", account).commit();
    }

    /**
     * Goes through getDecrptString, so an absent or undecryptable value gives "" rather than null.
     */
    public synchronized String password() {
        return getDecrptString("ENCRYPT_PASSWORD");
    }

    /**
     * Reads the encrypted string under key and returns "" when it is absent. A
     * BadPaddingException, typically from a value that was not written with ENCRYPTION_KEY, clears
     * the app's keys through Utils.clearKeys and also yields "". Other exceptions from decrypt are
     * not caught here.
     */
    private synchronized String getDecrptString(String key) {
        String encrptPwd = prefs.getString(key, "");
        String decrptPwd = "";
        // Skipping decryption for "" avoids feeding an empty ciphertext to AesEncryption.
        if (encrptPwd.equals("")) {
            return decrptPwd;
        }

        // decrptPwd keeps its "" initial value if decryption throws, so the caller still gets a
        // string.
        try {
            decrptPwd = AesEncryption.decrypt(ENCRYPTION_KEY, encrptPwd);
        } catch (BadPaddingException e) {
            e.printStackTrace();
            Utils.clearKeys(context.getApplicationContext());
        }
        // Normalizes a null decrypt result so callers can call string methods without a null
        // check.
        if (decrptPwd == null) {
            decrptPwd = "";
        }
        return decrptPwd;
    }

    /**
     * Not stored; it is recomputed on each call from the current configuration locale, mapped
     * through LangMapping.
     */
    public synchronized String locale() {
        return LangMapping.getMapLang(context.getResources().getConfiguration().locale.toString());
    }

    /**
     * First call with nothing stored caches Build.MODEL. Later calls return the stored value even
     * if setModel has replaced it with something else.
     */
    public synchronized String model() {
        String model = prefs.getString("MODEL", "");
        if (TextUtils.isEmpty(model)) {
            model = Build.MODEL;
            this.setModel(model);
        }
        return model;
    }

    public synchronized void setModel(String model) {
        if (TextUtils.isEmpty(model)) {
            return;
        }
        prefs.edit().putString("MODEL", model).commit();
    }

    /**
     * Falls back to model() and persists that result, so a first call can write both MODEL and
     * DisplayName.
     */
    public synchronized String displayName() {
        String displayName = prefs.getString("DisplayName", "");
        if (TextUtils.isEmpty(displayName)) {
            displayName = this.model();
            this.setDisplayName(displayName);
        }
        return displayName;
    }

    /**
     * Empty names are ignored, so the display name can only be replaced, never cleared, through
     * this method.
     */
    public synchronized void setDisplayName(String displayName) {
        if (TextUtils.isEmpty(displayName)) {
            return;
        }
        prefs.edit().putString("DisplayName", displayName).commit();
    }

    /**
     * Empty string when unset; clearUserAccountLicense removes it.
     */
    public synchronized String activateCodeType() {
        return prefs.getString("ActivateCodeType", "");
    }

    public synchronized void setActivateCodeType(String activateCodeType) {
        prefs.edit().putString("ActivateCodeType", activateCodeType).commit();
    }

    /**
     * Delegates to GUIDGenerate with the stored application context on each call; nothing is
     * cached in this class.
     */
    public synchronized String uid() {
        return GUIDGenerate.guidGenerate(context.getApplicationContext());
    }

    /**
     * Decrypts each of the nine license fields separately. Each field that is missing or fails to
     * decrypt becomes "" on its own rather than failing the whole read.
     */
    public synchronized NetworkJobManager.LicenseInformation licenseStatus() {
        return new NetworkJobManager.LicenseInformation(
                this.getDecrptString("LICENSE_ID"),
                this.getDecrptString("LICENSE_KEY"),
                this.getDecrptString("LICENSE_STATUS"),
                this.getDecrptString("BIZ_TYPE"),
                this.getDecrptString("EXPIREDATE"),
                this.getDecrptString("AUTORENEW"),
                this.getDecrptString("REMAINING_DAYS"),
                this.getDecrptString("EXPIRY_TIMEZONE"),
                this.getDecrptString("REF_KEY"));
    }

    /**
     * Decrypts only the named keys into an ArrayMap sized to the argument count. A key given twice
     * is decrypted twice and stored once; with no keys the map is empty.
     */
    public synchronized NetworkJobManager.LicenseInformation licenseStatus(String... keys) {
        Map<String, String> dic = new ArrayMap<String, String>(keys.length);
        for (String key : keys) {
            dic.put(key, this.getDecrptString(key));
        }

        return new NetworkJobManager.LicenseInformation(dic);
    }

    /**
     * Decrypted AUTORENEW value, or "" when absent.
     */
    public synchronized String licenseStatusAutoRenew() {
        return this.getDecrptString("AUTORENEW");
    }

    /**
     * Maps an empty or undecryptable REMAINING_DAYS to "0", so callers can parse a number without
     * checking for empty.
     */
    public synchronized String licenseStatusRemainDays() {
        String ret = this.getDecrptString("REMAINING_DAYS");
        if (TextUtils.isEmpty(ret)) {
            ret = "0";
        }
        return ret;
    }

    /**
     * Reads the old license before overwriting it, because the old bizType decides whether the
     * survey trigger is reset. Each field is encrypted and committed on its own edit, one after
     * another.
     */
    public synchronized void setLicenseStatus(NetworkJobManager.LicenseInformation info) {

        // Must come first; once the writes below run, licenseStatus() returns the new values and
        // the comparison is lost.
        NetworkJobManager.LicenseInformation oldLicense = this.licenseStatus();
        String oldAccountType = oldLicense.bizType;
        String newAccountType = info.bizType;
        // Fields are written in plain sequence: status, type, expiry, auto-renew, ID, key,
        // remaining days, timezone, reference key.
        prefs.edit().putString("LICENSE_STATUS",
                AesEncryption.encrypt(ENCRYPTION_KEY, info.licenseStatus)).commit();
        prefs.edit().putString("BIZ_TYPE",
                AesEncryption.encrypt(ENCRYPTION_KEY, info.bizType)).commit();
        prefs.edit().putString("EXPIREDATE",
                AesEncryption.encrypt(ENCRYPTION_KEY, info.expireDate)).commit();
        prefs.edit().putString("AUTORENEW",
                AesEncryption.encrypt(ENCRYPTION_KEY, info.autoRenew)).commit();
        prefs.edit().putString("LICENSE_ID",
                AesEncryption.encrypt(ENCRYPTION_KEY, info.licenseID)).commit();
        prefs.edit().putString("LICENSE_KEY",
                AesEncryption.encrypt(ENCRYPTION_KEY, info.key)).commit();
        prefs.edit().putString("REMAINING_DAYS",
                AesEncryption.encrypt(ENCRYPTION_KEY, info.remainingDays)).commit();
        prefs.edit().putString("EXPIRY_TIMEZONE",
                AesEncryption.encrypt(ENCRYPTION_KEY, info.expiryTimezone)).commit();
        prefs.edit().putString("REF_KEY",
                AesEncryption.encrypt(ENCRYPTION_KEY, info.refKey)).commit();
        // The expiry alarms follow the license just stored; they count from its expiry date.
        if (!TextUtils.isEmpty(info.expireDate)) {
            Notification4License.setNotification(Global.get(AppKeys.KeyAppContext), Notification4License.MODE_RUDE);
        }

        // Trial licenses skip the survey trigger update.
        if (newAccountType.equalsIgnoreCase("T")) {
            return;
        }

        try
        {
            // Case-insensitive, so "P" to "p" counts as unchanged. For example, an old "F" and a
            // new "P" set kSurveyFirebaseTriggerDateNeedUpdate to true and force the premium start
            // time to update.
            if (oldAccountType != null && newAccountType != null &&
                    !oldAccountType.equalsIgnoreCase(newAccountType)) {
                Log.d("observeValueForKeyPath value changed. Trigger Date Need Update");

                JSONObject ruleDic = getFirebaseSurveyRuleDic();
                // org.json's put returns the same object, so the reassignment keeps the loaded
                // rule map with the added flag before it is saved back.
                ruleDic = ruleDic.put("kSurveyFirebaseTriggerDateNeedUpdate", true);
                setFirebaseSurveyRuleDic(ruleDic);

                Log.d("SURVEY_TRIGGER_DATE_NEED_UPDATE ="+ getFirebaseSurveyRuleDic().get("kSurveyFirebaseTriggerDateNeedUpdate"));

                // Runs only after the flag has been persisted, so the license manager sees the
                // updated rule map.
                LicenseManager.forceUpdateLicensePremiumFromTime();
            }

            // Handles a license with no previous type. It cannot overlap the branch above, which
            // requires a non-null old type.
            if (oldAccountType == null) {
                Log.d("observeValueForKeyPath value changed. NULL Trigger Date Need Update");
                JSONObject ruleDic = getFirebaseSurveyRuleDic();
                ruleDic = ruleDic.put("kSurveyFirebaseTriggerDateNeedUpdate", true);
                setFirebaseSurveyRuleDic(ruleDic);
                Log.d("SURVEY_TRIGGER_DATE_NEED_UPDATE ="+ getFirebaseSurveyRuleDic().get("kSurveyFirebaseTriggerDateNeedUpdate"));
                LicenseManager.forceUpdateLicensePremiumFromTime();
            }
        }
        catch (Exception e) {
            // Any failure while updating the survey rules is logged and swallowed; the license
            // fields above are already committed.
            Log.d("setLicenseStatus with exception " + e);
            e.printStackTrace();
        }
    }

    /**
     * Count kept under the survey key name. It defaults to 0 when unset.
     */
    public synchronized void setFirebaseExpiredCount(int count) {
        prefs.edit().putInt("kSurveyFirebaseExpiredCount", count).commit();
    }

    public synchronized int getFirebaseExpiredCount() {
        return prefs.getInt("kSurveyFirebaseExpiredCount", 0);
    }

    /**
     * Written with apply by setIntroEnable; isIntroEnable compares this value against "6.0".
     */
    public synchronized void setVersion(String version) {
        prefs.edit().putString("VERSION", version).apply();
    }

    public synchronized String version() {
        return prefs.getString("VERSION", "");
    }

    /**
     * Defaults to false when unset.
     */
    public synchronized void setEOS(boolean set) {
        prefs.edit().putBoolean("EOSKEY", set).commit();
    }

    public synchronized boolean isEOS() {
        return prefs.getBoolean("EOSKEY", false);
    }

    public synchronized void setEOL(boolean set) {
        prefs.edit().putBoolean("EOLKEY", set).commit();
    }

    public synchronized boolean isEOL() {
        return prefs.getBoolean("EOLKEY", false);
    }

    /**
     * Stored under "isTransferable" and defaults to false.
     */
    public synchronized void setIsTranserable(boolean isTransferable) {
        prefs.edit().putBoolean("isTransferable", isTransferable).commit();
    }

    public synchronized boolean isTranserable() {
        return prefs.getBoolean("isTransferable", false);
    }

    /**
     * Defaults to false until a setter call stores true.
     */
    public synchronized void setIsAutoFindSeat(boolean findSeat) {
        prefs.edit().putBoolean("isAutoFindSeat", findSeat).commit();
    }

    public synchronized boolean isAutoFindSeat() {
        return prefs.getBoolean("isAutoFindSeat", false);
    }

    /**
     * Paired with HaveAvalibleSeat(), which defaults to false.
     */
    public synchronized void setHaveAvalibleSeat(boolean havAvalibleSeat) {
        prefs.edit().putBoolean("HaveAvalibleSeat", havAvalibleSeat).commit();
    }

    public synchronized boolean HaveAvalibleSeat() {
        return prefs.getBoolean("HaveAvalibleSeat", false);
    }

    /**
     * Defaults to 0 when no count is stored.
     */
    public synchronized void setTransferLicenseCount(int count) {
        prefs.edit().putInt("TransferLicenseCount", count).commit();
    }

    public synchronized int getTransferLicenseCount() {
        return prefs.getInt("TransferLicenseCount", 0);
    }

    /**
     * The popup name and date are stored as two separate keys, each committed on its own.
     */
    public synchronized void setLastPopupName(String name) {
        prefs.edit().putString("LastPopupName", name).commit();
    }

    public synchronized String lastPopupName() {
        return prefs.getString("LastPopupName", "");
    }

    /**
     * The date is kept as the caller's string; no format is checked here.
     */
    public synchronized void setLastPopupDate(String time) {
        prefs.edit().putString("LastPopupDate", time).commit();
    }

    public synchronized String lastPopupDate() {
        return prefs.getString("LastPopupDate", "");
    }

    /**
     * Ignores null, empty and any string without '@', so only address-like values replace the
     * stored prefill. For example, "user" is dropped and "a@b" is stored.
     */
    public synchronized void setPreEmail(String email) {
        if (email == null || email.equals("") || email.contains("@") == false) {
            return;
        }
        prefs.edit().putString("PreFillEmail", email).commit();
    }

    public synchronized String preEmail() {
        return prefs.getString("PreFillEmail", "");
    }

    /**
     * Read-only here; no setter for MbrEmail appears in this class.
     */
    public synchronized String getMbrEmail() {
        return prefs.getString("MbrEmail", "");
    }

    /**
     * Defaults to false, so a fresh install reads as not yet accepted.
     */
    public synchronized void setEulaAccepted(boolean enable) {
        prefs.edit().putBoolean("EulaAccepted", enable).commit();
    }

    public synchronized boolean getEulaAccepted() {
        return prefs.getBoolean("EulaAccepted", false);
    }

    /**
     * Defaults to false when unset.
     */
    public synchronized void setSafetyNetSkip(boolean enable) {
        prefs.edit().putBoolean("SafetyNetSkip", enable).commit();
    }

    public synchronized boolean getSafetyNetSkip() {
        return prefs.getBoolean("SafetyNetSkip", false);
    }

    /**
     * Not synchronized and written with apply.
     */
    public void setSafetyNetToken(String token) {
        prefs.edit().putString("SafetyNetToken", token).apply();
    }
    /**
     * Unlike most string getters here, this returns null, not "", when no token is stored.
     */
    public String getSafetyNetToken() {
        return prefs.getString("SafetyNetToken", null);
    }
    /**
     * Removes only the token; the SafetyNetSkip flag is left as is.
     */
    public synchronized void clearSafetyNetPreferences() {
        prefs.edit().remove("SafetyNetToken").commit();
    }

    /**
     * One-way flag: it can only be set to true here, and the getter defaults to false.
     */
    public void setHasSeenNewTutorial() {
        prefs.edit().putBoolean(HAS_SEEN_NEW_TUTORIAL, true).commit();
    }

    public Boolean getHasSeenNewTutorial() {
        return prefs.getBoolean(HAS_SEEN_NEW_TUTORIAL, false);
    }

    /**
     * Sets the migration flag to true; nothing in this class sets it back to false.
     */
    public void setMigrationFromJP() {
        prefs.edit().putBoolean(FLAG_IS_MIGRATION, true).commit();
    }

    public Boolean isMigrationFromJP() {
        return prefs.getBoolean(FLAG_IS_MIGRATION, false);
    }

    /**
     * The key is spelled "HaveFakeSingIn"; getHaveFakeSignIn reads the same spelling.
     */
    public synchronized void setHaveFakeSignIn(boolean haveFakeSingin) {
        prefs.edit().putBoolean("HaveFakeSingIn", haveFakeSingin).commit();
    }

    public synchronized boolean getHaveFakeSignIn() {
        return prefs.getBoolean("HaveFakeSingIn", false);
    }

    /**
     * Compares the prefill email with the stored ORIGINAL_ACCOUNT.
     */
    public synchronized boolean hasPreEmail() {
        String account = this.account();
        return this.hasPreEmailWithAccount(account);
    }

    public synchronized boolean hasPreEmailWithAccount(String account) {
        String preFillEmail = prefs.getString("PreFillEmail", "");

        if (preFillEmail == null || preFillEmail.equals("")) {
            return false;
        }
        // compareToIgnoreCase returns 0 only for equal strings, so any other result means a
        // different account.
        if (account.compareToIgnoreCase(preFillEmail) != 0) {
            Log.d("preference", "prefill email not same with actual account");
            return false;
        }

        return true;
    }

    public synchronized void setFinishRegister(boolean finishRegister) {
        prefs.edit().putBoolean("FinishRegister", finishRegister).commit();
    }

    public synchronized boolean isFinishRegister() {
        return prefs.getBoolean("FinishRegister", false);
    }
    //--- InApp

    // InAppPurchase keep ever, do not clear keys
    public synchronized String inAppPurchase() {
        // Defaults to "1" when nothing is stored, and clearUserAccountLicense does not remove it.
        return prefs.getString("InAppPurchase", "1");
    }

    /**
     * Empty input is ignored, so the stored value or the "1" default stays.
     */
    public synchronized void setInAppPurchase(String inAppPurchase) {
        if (TextUtils.isEmpty(inAppPurchase)) {
            return;
        }
        prefs.edit().putString("InAppPurchase", inAppPurchase).commit();
    }

    /**
     * Defaults to true when no value is stored under OpenHscMethodControl.
     */
    public synchronized boolean isOpenHelpInWebview() {
        return prefs.getBoolean("OpenHscMethodControl", true);
    }

    /**
     * Ignores empty input, so pid() keeps returning the previous value or the resource default.
     */
    public synchronized void setPID(String pid) {
        if (TextUtils.isEmpty(pid)) {
            return;
        }
        prefs.edit().putString("PID", pid).commit();
    }

    /**
     * Falls back to the url_parameter_PID_value string resource once clearUserAccountLicense has
     * removed PID.
     */
    public synchronized String pid() {
        return prefs.getString("PID", context.getString(R.string.url_parameter_PID_value));
    }

    /**
     * Empty values are dropped, keeping the stored or default VID.
     */
    public synchronized void setVID(String vid) {
        if (TextUtils.isEmpty(vid)) {
            return;
        }
        prefs.edit().putString("VID", vid).commit();
    }

    /**
     * Same fallback pattern as pid(), using the url_parameter_VID_value resource.
     */
    public synchronized String vid() {
        return prefs.getString("VID", context.getString(R.string.url_parameter_VID_value));
    }

    /**
     * Ignores empty SKUs; clearUserAccountLicense removes the stored one.
     */
    public synchronized void setSku(String sku) {
        if (TextUtils.isEmpty(sku)) {
            return;
        }
        prefs.edit().putString("Sku", sku).commit();
    }

    public synchronized String getSku() {
        return prefs.getString("Sku", "");
    }

    /**
     * Stores the value as given, null included.
     */
    public synchronized void setSubscriptionPlanID(String subscriptionPlanID) {
        prefs.edit().putString("SubscriptionPlanID", subscriptionPlanID).commit();
    }

    /**
     * Returns null rather than "" when unset.
     */
    public synchronized String subscriptionPlanID() {
        return prefs.getString("SubscriptionPlanID", null);
    }

    /**
     * Stored under GracePeriodEndDate; no getter here reads it.
     */
    public synchronized void setGracePeriodEndDate(String gracePeriodEndDate) {
        prefs.edit().putString("GracePeriodEndDate", gracePeriodEndDate).commit();
    }

    /**
     * Defaults to false through isHaveLDPPremiumService.
     */
    public synchronized void setHaveLDPPremiumService(boolean isHave) {
        prefs.edit().putBoolean("IsLDPPremiumService", isHave).commit();
    }

    public synchronized boolean isHaveLDPPremiumService() {
        return prefs.getBoolean("IsLDPPremiumService", false);
    }

    /**
     * The TMMS and Ti license values are separate keys, each stored as the caller's string.
     */
    public synchronized void setAvailableTMMSLicense(String availableLicense) {
        prefs.edit().putString("AvailableTMMSLicense", availableLicense).commit();
    }

    public synchronized void setAvailableTiLicense(String availableLicense) {
        prefs.edit().putString("AvailableTiLicense", availableLicense).commit();
    }

    /**
     * Defaults to false until set.
     */
    public synchronized void setMeetNoRegInfoError(boolean meet) {
        prefs.edit().putBoolean("MeetNoRegInfoError", meet).commit();
    }

    public synchronized boolean meetNoRegInfoError() {
        return prefs.getBoolean("MeetNoRegInfoError", false);
    }

    /**
     * Stores two values derived from one key in a single commit. For example, key "sync" writes
     * "sync_time" and "sync_times" together.
     */
    public synchronized void setLastJobCallInfo(String key, long jobCallTime, int jobCallTimes) {
        prefs.edit().putLong(key + "_time", jobCallTime)
                .putInt(key + "_times", jobCallTimes).commit();
    }

    /**
     * Reads the same two suffixed keys and defaults both to 0, so a key never written gives time 0
     * and count 0.
     */
    public synchronized LastJobCallInfo lastJobCallInfo(String key) {
        LastJobCallInfo info = new LastJobCallInfo();
        info.lastJobCallTime = prefs.getLong(key + "_time", 0);
        info.lastJobCallTimes = prefs.getInt(key + "_times", 0);

        return info;
    }

    /**
     * Note the default in isSetupAccountCompleted is true, so only an explicit false marks setup
     * as pending.
     */
    public synchronized void setupAccountCompeted(boolean isCompleted) {
        prefs.edit().putBoolean("isSetupAccountCompleted", isCompleted).commit();
    }

    /**
     * True when never set; clearUserAccountLicense removes the key, so after clearing this reads
     * true again.
     */
    public synchronized boolean isSetupAccountCompleted() {
        return prefs.getBoolean("isSetupAccountCompleted", true);
    }

    /**
     * Removed again by clearUserAccountLicense.
     */
    public synchronized void setPurchaseTransactionID(String purchaseTransactionID) {
        prefs.edit().putString("PURCHASETRANSACTIONID", purchaseTransactionID).commit();
    }

    public synchronized String getPurchaseTransactionID() {
        return prefs.getString("PURCHASETRANSACTIONID", "");
    }

    /**
     * The purchase below waits here until an account exists to set it on; SetLicenseRequest
     * clears it again.
     */
    public synchronized void setPurchaseSubkey(String purchaseSubkey) {
        prefs.edit().putString("PurchaseSubkey", purchaseSubkey).commit();
    }

    /**
     * Empty string when nothing is waiting.
     */
    public synchronized String getPurchaseSubkey() {
        return prefs.getString("PurchaseSubkey", "");
    }

    /**
     * Defaults to 0 in gettransactionCategory.
     */
    public synchronized void settransactionCategory(int transactionCategory) {
        prefs.edit().putInt("transactionCategory", transactionCategory).commit();
    }

    public synchronized int gettransactionCategory() {
        return prefs.getInt("transactionCategory", 0);
    }

    /**
     * The product ID, transaction type and receipt are separate keys, each committed on its own.
     */
    public synchronized void setproductID(String productID) {
        prefs.edit().putString("productID", productID).commit();
    }

    public synchronized String getproductID() {
        return prefs.getString("productID", "");
    }

    public synchronized void settransactionType(String transactionType) {
        prefs.edit().putString("transactionType", transactionType).commit();
    }

    public synchronized String gettransactionType() {
        return prefs.getString("transactionType", "");
    }

    /**
     * The receipt string is stored as given; the getter defaults to "".
     */
    public synchronized void setreceiptData(String receiptData) {
        prefs.edit().putString("receiptData", receiptData).commit();
    }

    public synchronized String getreceiptData() {
        return prefs.getString("receiptData", "");
    }

    /**
     * Cleared by clearUserAccountLicense along with the other purchase fields.
     */
    public synchronized void setOriginalJson(String originalJson) {
        prefs.edit().putString("OriginalJson", originalJson).commit();
    }

    public synchronized String getOriginalJson() {
        return prefs.getString("OriginalJson", "");
    }

    /**
     * Defaults to "" when no date is stored.
     */
    public synchronized void setLastExpireDate(String lastExpireDate) {
        prefs.edit().putString("lastExpireDate", lastExpireDate).commit();
    }

    public synchronized String getLastExpireDate() {
        return prefs.getString("lastExpireDate", "");
    }

    /**
     * The replace-device ID and PID pair is stored as two independent keys.
     */
    public synchronized void setReplaceDeviceId(String deviceId) {
        prefs.edit().putString("ReplaceDeviceId", deviceId).commit();
    }

    public synchronized String getReplaceDeviceId() {
        return prefs.getString("ReplaceDeviceId", "");
    }

    public synchronized void setReplacePID(String pid) {
        prefs.edit().putString("ReplacePID", pid).commit();
    }

    public synchronized String getReplacePID() {
        return prefs.getString("ReplacePID", "");
    }

    /**
     * Empty string when no SSID was recorded.
     */
    public synchronized void setLastSecureSSIDForNotification(String ssid) {
        prefs.edit().putString("LastSecureNotificationSSID", ssid).commit();
    }

    public synchronized String getLastSecureSSIDForNotification() {
        return prefs.getString("LastSecureNotificationSSID", "");
    }

    /**
     * Stored separately from the secure-notification SSID key.
     */
    public synchronized void setLastFirstConnectSSIDForNotification(String ssid) {
        prefs.edit().putString("LastFirstConnectNotificationSSID", ssid).commit();
    }

    /**
     * The value and the type are separate keys; the type defaults to 0.
     */
    public synchronized void setExpireSoonNotificationValue(String date) {
        prefs.edit().putString("ExpireSoonNotificationValue", date).commit();
    }

    public synchronized void setExpireSoonNotificationType(int type) {
        prefs.edit().putInt("ExpireSoonNotificationType", type).commit();
    }

    public synchronized int getExpireSoonNotificationType() {
        return prefs.getInt("ExpireSoonNotificationType", 0);
    }

    /**
     * Serializes the whole rule object to a string; a null ruleDic would fail in toString.
     */
    public synchronized void setSurveyRuleDic(JSONObject ruleDic) {
        String jsonString = ruleDic.toString();
        prefs.edit().putString("kInAppSurveyRuleDic", jsonString).commit();
    }

    /**
     * Returns null when nothing is stored, because parsing "" throws JSONException, and also when
     * the stored text is not valid JSON.
     */
    public synchronized JSONObject getSurveyRuleDic() {
        try {
            String jsonString = prefs.getString("kInAppSurveyRuleDic", "");
            // Builds a fresh object each call, so changes to it are kept only if passed back to
            // setSurveyRuleDic.
            return new JSONObject(jsonString);

        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Called by fetchRemoteConfig only after the remote string parsed as JSON.
     */
    public synchronized void setRestrictRegionDic(JSONObject ruleDic) {
        String jsonString = ruleDic.toString();

        prefs.edit().putString("kRestrictRegionDic", jsonString).commit();
    }

    /**
     * Null default means "never stored" returns null; any parse failure also returns null instead
     * of throwing.
     */
    public synchronized JSONObject getRestrictRegionDic() {
        try {
            String jsonString = prefs.getString("kRestrictRegionDic", null);
            if (jsonString == "" || jsonString == null) {
                return null;
            }
            return new JSONObject(jsonString);

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Overwrites the whole Firebase survey rule map; setLicenseStatus reads, changes and writes
     * back through this pair.
     */
    public synchronized void setFirebaseSurveyRuleDic(JSONObject ruleDic) {
        String jsonString = ruleDic.toString();

        prefs.edit().putString("kInAppFirebaseSurveyRuleDic", jsonString).commit();
    }

    /**
     * Unlike getSurveyRuleDic, a missing or unparsable value is replaced by a default rule map
     * that is saved and returned, so callers normally get a non-null object.
     */
    public synchronized JSONObject getFirebaseSurveyRuleDic() {
        try {
            String jsonString = prefs.getString("kInAppFirebaseSurveyRuleDic", "");
            Log.d("getFirebaseSurveyRuleDic jsonString = " + jsonString);
            return new JSONObject(jsonString);

        } catch (JSONException e) {
            Log.d("getFirebaseSurveyRuleDic create new FirebaseSurveyRuleDic");

            // The default marks the Firebase popup as needing to show and not yet shown.
            JSONObject firebaseRuleDic = new JSONObject();
            try {
                firebaseRuleDic.put("kSurveyRuleID", "FirebaseRule1");
                firebaseRuleDic.put("kSurveyRulePopupAlready", false);
                firebaseRuleDic.put("kSurveyRulePopupNeedShow", false);
                firebaseRuleDic.put("kSurveyRuleEnterRuleFirstTime", true);
                firebaseRuleDic.put("kSurveyRuleFirebasePopupAlready", false);
                firebaseRuleDic.put("kSurveyRuleFirebasePopupNeedShow", true);
                // Persisting the default means later calls parse it instead of rebuilding it; the
                // synchronized call is reentrant on the same lock.
                setFirebaseSurveyRuleDic(firebaseRuleDic);
            } catch (Exception e1) {
                e1.printStackTrace();
                return null;
            }

            return firebaseRuleDic;
        }
    }

    /**
     * Defaults to false when unset.
     */
    public synchronized void setLicenseChange(boolean isLicenseChange) {
        prefs.edit().putBoolean("LICENSE_CHANGE", isLicenseChange).commit();
    }

    public synchronized boolean getLicenseChange() {
        return prefs.getBoolean("LICENSE_CHANGE", false);
    }

    public synchronized void setLaunchFirstTime(boolean isFirstTime) {
        prefs.edit().putBoolean("LAUNCH_FIRSTTIME", isFirstTime).commit();
    }

    /**
     * True until setLaunchFirstTime(false) is committed.
     */
    public synchronized boolean getLaunchFirstTime() {
        return prefs.getBoolean("LAUNCH_FIRSTTIME", true);
    }

    /**
     * The detection result is kept as an opaque string; "" means none was stored.
     */
    public synchronized void setLastWiFiDetectionResult(String lastWiFiDetectionResult) {
        prefs.edit().putString("LastWiFiDetectResult", lastWiFiDetectionResult).commit();
    }

    public synchronized String getLastWiFiDetectionResult() {
        return prefs.getString("LastWiFiDetectResult", "");
    }

    /**
     * Stored under US_NEW_USER; no getter here reads it.
     */
    public synchronized void setIsUSNewUser(boolean isUSNewUser) {
        prefs.edit().putBoolean("US_NEW_USER", isUSNewUser).commit();
    }

    public synchronized  void setIsInstallCheckDone(boolean isInstallCheckDone) {
        prefs.edit().putBoolean("PWP_INSTALL_CHECK_DONE", isInstallCheckDone).commit();
    }

    /**
     * Defaults to false, so the install check runs until it is marked done.
     */
    public synchronized boolean getIsInstallCheckDone() {
        return prefs.getBoolean("PWP_INSTALL_CHECK_DONE", false);
    }

    /**
     * Replaces the stored data-center list as a whole.
     */
    public synchronized void setDCDataset(Set<String> dcList) {
        prefs.edit().putStringSet("PWP_DATACENTER_LIST", dcList).commit();
    }

    /**
     * With no stored list, returns the key set of ServerListHelper.mDcNameMap. Callers should not
     * modify the returned set.
     */
    public synchronized Set<String> getDCDataset() {
        return prefs.getStringSet("PWP_DATACENTER_LIST", ServerListHelper.mDcNameMap.keySet());
    }

    public synchronized void setDCListSyncTime(long time) {
        prefs.edit().putLong("PWP_DATACENTER_SYNC_TIME", time).commit();
    }

    /**
     * Zero means the data-center list has never been synced.
     */
    public synchronized long getDCListSyncTime() {
        return prefs.getLong("PWP_DATACENTER_SYNC_TIME", 0);
    }

    /**
     * Derives a gateway only when none is stored, then saves it, so later locale changes do not
     * change the result.
     */
    public synchronized String getManualGateway() {
        String gw = prefs.getString("PWP_MANUAL_GATEWAY", "");

        // Tests run on the upper-cased whole locale string in this order, so both the language and
        // country parts can match. For example, "en_AU" gives "au", "ms_MY" gives "sg" and "en_US"
        // gives "uswest".
        if (TextUtils.isEmpty(gw)) {
            String locale = context.getResources().getConfiguration().locale.toString();
            // JP builds always get "jp", whatever the locale.
            if (GlobalConstraints.isJPBuild()) {
                gw = "jp";
            } else {
                if (locale.toUpperCase().contains("AU")) {
                    gw = "au";
                } else if (locale.toUpperCase().contains("NZ")) {
                    gw = "nz";
                } else if (locale.toUpperCase().contains("SG") || locale.toUpperCase().contains("MY")) {
                    gw = "sg";
                } else if (locale.toUpperCase().contains("US")) {
                    gw = "uswest";
                } else if (locale.toUpperCase().contains("GB")) {
                    gw = "uk";
                } else if (locale.toUpperCase().contains("JP")) {
                    gw = "jp";
                } else if (locale.toUpperCase().contains("CA")) {
                    gw = "case";
                } else if (locale.toUpperCase().contains("TW")) {
                    gw = "tw";
                } else {
                    gw = "uswest";
                }
            }

            // Persisted so that the next call returns it directly through the stored-value path.
            this.setManualGateway(gw);
        }

        return gw;
    }

    /**
     * Writes the value as given; an empty value makes getManualGateway derive one again.
     */
    public synchronized void setManualGateway(String gw) {
        prefs.edit().putString("PWP_MANUAL_GATEWAY", gw).commit();
    }

    /**
     * Defaults to "uswest" when no server was recorded.
     */
    public String getLastRecommendServer() {
        return prefs.getString("LAST_RECOMMEND_GATEWAY", "uswest");
    }

    /**
     * Not synchronized; written with apply.
     */
    public void setLastRecommendServer(String server) {
        prefs.edit().putString("LAST_RECOMMEND_GATEWAY", server).apply();
    }

    /**
     * Empty string when no source has been stored.
     */
    public String getUtmSource() {
        return prefs.getString("UTM_SOURCE", "");
    }

    public void setUtmSource(String utmSource) {
        Log.d(TAG, "setUtmSource: " + utmSource);
        prefs.edit().putString("UTM_SOURCE", utmSource).apply();
    }

    /**
     * Defaults to the literal "{}" rather than "", so callers receive an empty JSON object text.
     */
    public String getCustomId() {
        return prefs.getString("CUSTOM_ID", "{}");
    }

    public void setCustomId(String customId) {
        prefs.edit().putString("CUSTOM_ID", customId).apply();
    }

    /**
     * Shared key for printToken and setPrintToken; fetchRemoteConfig sets it from TOKEN_PRINT.
     */
    static private final String FULL_TK = "FullTk";

    /**
     * False when unset.
     */
    public boolean printToken() {

        return prefs.getBoolean(FULL_TK, false);
    }

    public void setPrintToken(boolean enable) {
        prefs.edit().putBoolean(FULL_TK, enable).apply();
    }

    /**
     * Holds the AppAuth AuthState serialized as JSON.
     */
    private static final String KEY_AUTH_STATE = "AUTH_STATE";

    /**
     * Never returns null. A missing or unparsable value gives a new empty AuthState; a bad stored
     * string is left in place until writeState overwrites or removes it.
     */
    public AuthState getAuthState() {
        AuthState authState;
        String stateJson = prefs.getString(KEY_AUTH_STATE, null);
        if (stateJson == null) {
            authState = new AuthState();
        } else {
            try {
                authState = AuthState.jsonDeserialize(stateJson);
            } catch (JSONException ex) {
                Log.w(TAG, "Failed to deserialize stored auth state - discarding");
                authState = new AuthState();
            }
        }

        return authState;
    }

    /**
     * Null removes the stored state; otherwise it stores the AuthState's JSON. It commits
     * synchronously and throws if the write fails, so callers learn that the state was not saved.
     */
    public void writeState(AuthState state) {
        SharedPreferences.Editor editor = prefs.edit();
        if (state == null) {
            editor.remove(KEY_AUTH_STATE);
        } else {
            editor.putString(KEY_AUTH_STATE, state.jsonSerializeString());
        }

        if (!editor.commit()) {
            throw new IllegalStateException("Failed to write state to shared prefs");
        }
    }

    /**
     * Key used by setPhone and getPhone; the phone getter defaults to "".
     */
    private static final String KEY_PHONE = "PHONE";

    public void setPhone(String phone) {
        prefs.edit().putString(KEY_PHONE, phone).apply();
    }

    public String getPhone() {
        return prefs.getString(KEY_PHONE, "");
    }

    public String getLoginAccountToast() {
        String phone = getPhone();
        return TextUtils.isEmpty(phone) ? account() : phone;
    }

    /**
     * Plain holder returned by lastJobCallInfo; both fields are 0 when no values were stored.
     */
    public static class LastJobCallInfo {
        public long lastJobCallTime = 0;
        public int lastJobCallTimes = 0;
    }


    /**
     * Sets defaults, fetches, then activates, and on success copies the values into
     * InAppSurveyManager and this store and reports an analytics event. It is not synchronized
     * itself; the setters it calls take the lock one at a time on completion.
     */
    public void fetchRemoteConfig() {
        final FirebaseRemoteConfig instance = FirebaseRemoteConfig.getInstance();
        // Defaults from the XML resource let the getString, getBoolean and getLong calls below
        // return a value even for keys the server does not send.
        instance.setDefaultsAsync(R.xml.remote_config_defaults);
        // continueWithTask runs activate once fetch completes, whatever its outcome, so the
        // listener's success flag is that of the activate task.
        instance.fetch()
                .continueWithTask(task -> instance.activate())
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Log.e("remote config get success");
                        InAppSurveyManager.setFirebaseLinkPremium(instance.getString(REMOTE_CONFIG_FIREBASE_LINK_PREMIUM_KEY));
                        InAppSurveyManager.setFirebaseLinkFree(instance.getString(REMOTE_CONFIG_FIREBASE_LINK_FREE_KEY));
                        InAppSurveyManager.setFirebaseLinkPremiumBeta(instance.getString(REMOTE_CONFIG_FIREBASE_LINK_PREMIUM_BETA_KEY));
                        InAppSurveyManager.setFirebaseLinkFreeBeta(instance.getString(REMOTE_CONFIG_FIREBASE_LINK_FREE_BETA_KEY));
                        InAppSurveyManager.setFirebaseInterval(instance.getString(REMOTE_CONFIG_FIREBASE_URL_PERIOD_DAYS_KEY));
                        InAppSurveyManager.setFirebaseIntervalBeta(instance.getString(REMOTE_CONFIG_FIREBASE_URL_PERIOD_DAYS_BETA_KEY));
                        InAppSurveyManager.processFirebaseInterval();
                        // Non-JP builds take GREEN_TAG_ENABLE and JP builds take
                        // GREEN_TAG_ENABLE_JP; both land in the same stored flag.
                        if (! GlobalConstraints.isJPBuild())
                            setGreenTagEnable(instance.getBoolean(REMOTE_CONFIG_GREEN_TAG_ENABLE_KEY));
                        else
                            setGreenTagEnable(instance.getBoolean(REMOTE_CONFIG_GREEN_TAG_ENABLE_JP_KEY));
                        setMavenWiFiAPITTL(instance.getLong(REMOTE_CONFIG_MAVEN_WIFI_API_TTL_KEY));

                        // A true prediction flag only sends an event with an empty bundle; nothing
                        // is stored.
                        if(instance.getBoolean(REMOTE_CONFIG_PREDICT_KEY)){
                            EventHelper.getInstanse().sendEvent("EV_Prediction_Result",new Bundle());
                        }

                        // Also stamps the current app version through setIntroEnable.
                        setIntroEnable(instance.getBoolean(REMOTE_CONFIG_INTRO_IS_ENABLE));
                        setPrintToken(instance.getBoolean(REMOTE_CONFIG_TOKEN_PRINT));
                        // The restrict-region value arrives as a JSON string.
                        String jsonString = instance.getString(REMOTE_CONFIG_RESTRICT_REGION);
                        Log.d(TAG, "RESTRICT_REGION: "+ jsonString);
                        try {
                            // Only valid JSON is stored; on a parse error the previously stored
                            // map is kept.
                            setRestrictRegionDic(new JSONObject(jsonString));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The event bundle carries the raw remote values of both green-tag keys,
                        // not just the one this build stored.
                        Bundle bundle = new Bundle();
                        bundle.putBoolean(REMOTE_CONFIG_INTRO_IS_ENABLE, instance.getBoolean(REMOTE_CONFIG_INTRO_IS_ENABLE));
                        bundle.putBoolean(REMOTE_CONFIG_GREEN_TAG_ENABLE_KEY, instance.getBoolean(REMOTE_CONFIG_GREEN_TAG_ENABLE_KEY));
                        bundle.putBoolean(REMOTE_CONFIG_GREEN_TAG_ENABLE_JP_KEY, instance.getBoolean(REMOTE_CONFIG_GREEN_TAG_ENABLE_JP_KEY));
                        // The first successful fetch reports "Initial" and clears the flag; every
                        // later success reports "Ongoing".
                        if (getIsFirstTimeFetchRC()){
                            EventHelper.getInstanse().sendEvent("EV_RemoteConfigSettings_Initial", bundle);
                            setIsFirstTimeFetchRC(false);
                        }else{
                            EventHelper.getInstanse().sendEvent("EV_RemoteConfigSettings_Ongoing", bundle);
                        }
                    } else {
                        Log.e("remote config get fail");
                    }
                });
    }

}
