package com.pelsavio.service;

import android.text.TextUtils;

import com.pelsavio.util.Log;
import com.pelsavio.util.ServiceUtil;

/**
 * Base for the jobs that call the UNI service (ServiceConfig.HTTP_UNI_URL). Besides the POST
 * handling of HTTPPostJob it gives the get/store helpers these jobs share.
 *
 * Every helper takes isTemp. A sign-in in progress passes true: its values are kept in the static
 * fields of ServiceUtil, in process memory only, until ServiceUtil.afterSignIn takes them over, so
 * a sign-in that fails leaves the stored account as it was. Otherwise the values go to
 * PreferenceHelper. Values that ServiceUtil has no field for are always written to preferences.
 */
public abstract class UniAPI extends HTTPPostJob {
    public static final String TAG = ServiceConfig.makeLogTag(UniAPI.class);

    public UniAPI(Boolean isRetryWhenPossible, Boolean isSendErrorIntent, Boolean isSendSuccessIntent,
                  String startJobIntentAction, String onSuccessIntentAction, String onErrorIntentAction,
                  String jobURL, String jobID) {
        super(isRetryWhenPossible, isSendErrorIntent, isSendSuccessIntent,
                startJobIntentAction, onSuccessIntentAction, onErrorIntentAction, jobURL, jobID);
    }

    /**
     * The UNI jobs return the response code from processResponseBody and pass an invalid auth key
     * (95000507) back without throwing. That code keeps the loop of internalExcute going, so the
     * request is sent again; when it still fails, internalExcute throws 95000507 and excute()
     * clears the stored auth key and reports the error.
     */
    @Override
    protected boolean couldBreakLoop(String responseString) throws ServiceErrorException {
        if (String.valueOf(ServiceConfig.ERROR_INVALID_AUTHKEY).equals(responseString)) {
            Log.w(TAG, "Invalid auth key for job " + jobID);
            return false;
        }
        return true;
    }

    /**
     * Fails with 1010 when the account is empty or a generated (fake) one, for requests that only
     * a real account may send.
     */
    protected void ensureRealAccountMode(boolean isTemp) throws ServiceErrorException {
        if (!isRealAccountMode(isTemp)) {
            Log.e(TAG, "Job " + jobID + " needs a real account");
            throw new ServiceErrorException(ServiceConfig.ERROR_PARAMETER_JSON_ENCODING_ERROR);
        }
    }

    protected String getAuthKey(boolean isTemp) {
        return isTemp ? ServiceUtil.authKey : serviceDelegate.prefHelper.authKey();
    }

    protected void storeAuthKey(boolean isTemp, String authKey) {
        if (isTemp) {
            ServiceUtil.authKey = authKey;
        } else {
            serviceDelegate.prefHelper.setAuthKey(authKey);
        }
    }

    /**
     * The server sends an empty UpdatedAuthKey when the key stays valid, so only a non-empty one
     * replaces the current key.
     */
    protected void updateAuthKey(boolean isTemp, String authKey) {
        if (!TextUtils.isEmpty(authKey)) {
            storeAuthKey(isTemp, authKey);
        }
    }

    /**
     * The account ID the UNI service hands out is the hashed account.
     */
    protected String getAccountId(boolean isTemp) {
        return isTemp ? ServiceUtil.accountId : serviceDelegate.prefHelper.hashedAccount();
    }

    protected void storeAccountId(boolean isTemp, String accountId) {
        if (isTemp) {
            ServiceUtil.accountId = accountId;
        } else {
            serviceDelegate.prefHelper.setHashedAccount(accountId);
        }
    }

    /**
     * Like getVid: in temp mode an empty newPid falls back to the stored pid.
     */
    protected String getPid(boolean isTemp) {
        if (isTemp && !TextUtils.isEmpty(ServiceUtil.newPid)) {
            return ServiceUtil.newPid;
        }
        return serviceDelegate.prefHelper.pid();
    }

    /**
     * An empty pid keeps the current one, as PreferenceHelper.setPID does.
     */
    protected void storePid(boolean isTemp, String pid) {
        if (TextUtils.isEmpty(pid)) {
            return;
        }
        if (isTemp) {
            ServiceUtil.newPid = pid;
        } else {
            serviceDelegate.prefHelper.setPID(pid);
        }
    }

    protected void storeVid(boolean isTemp, String vid) {
        if (TextUtils.isEmpty(vid)) {
            return;
        }
        if (isTemp) {
            ServiceUtil.newVid = vid;
        } else {
            serviceDelegate.prefHelper.setVID(vid);
        }
    }

    protected void storeLicenseInfo(boolean isTemp, NetworkJobManager.LicenseInformation info) {
        if (isTemp) {
            ServiceUtil.ls = info;
        } else {
            serviceDelegate.prefHelper.setLicenseStatus(info);
        }
    }

    protected void storeSuperKey(boolean isTemp, String superKey) {
        if (isTemp) {
            ServiceUtil.superKey = superKey;
        } else {
            serviceDelegate.prefHelper.setSuperKey(superKey);
        }
    }

    protected void storeIsTransferable(boolean isTemp, boolean isTransferable) {
        if (isTemp) {
            ServiceUtil.isTransferable = isTransferable;
        } else {
            serviceDelegate.prefHelper.setIsTranserable(isTransferable);
        }
    }

    protected void storeGracePeriodEndDate(boolean isTemp, String gracePeriodEndDate) {
        serviceDelegate.prefHelper.setGracePeriodEndDate(gracePeriodEndDate);
    }

    protected void storeInAppPurchase(boolean isTemp, String inAppPurchase) {
        serviceDelegate.prefHelper.setInAppPurchase(inAppPurchase);
    }

    /**
     * Keeps the licences the account still has free, for this product and for the other one.
     */
    protected void storeSerial(boolean isTemp, String availableTMMSLicense, String availableTiLicense) {
        serviceDelegate.prefHelper.setAvailableTMMSLicense(availableTMMSLicense);
        serviceDelegate.prefHelper.setAvailableTiLicense(availableTiLicense);
    }

    protected void storeIsHaveLDPPremiumService(boolean isTemp, boolean isHave) {
        serviceDelegate.prefHelper.setHaveLDPPremiumService(isHave);
    }

    protected void storeSubscriptionPlanID(boolean isTemp, String subscriptionPlanID) {
        serviceDelegate.prefHelper.setSubscriptionPlanID(subscriptionPlanID);
    }

    protected void storeActivateCodeType(boolean isTemp, String activateCodeType) {
        serviceDelegate.prefHelper.setActivateCodeType(activateCodeType);
    }

    protected void storeDisplayName(boolean isTemp, String displayName) {
        serviceDelegate.prefHelper.setDisplayName(displayName);
    }

    protected void storeIsFinishRegister(boolean isTemp, boolean isFinish) {
        serviceDelegate.prefHelper.setFinishRegister(isFinish);
    }
}
