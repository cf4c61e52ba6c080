/*
 * Decides whether to start the cross promotion or the rating dialog activity, from counters, flags
 * and times stored in SharedFileControl. Both first pass showPopupInCurrentVersion. Cross
 * promotion also needs the default locale to appear in the promotion_support_locale resource, and
 * is triggered either by a manual VPN turn-on or by the main page. Rating is driven by the app
 * launch count.
 */
package com.pelsavio.util;

import android.content.Context;
import android.content.Intent;

import com.pelsavio.wifiprotection.ui.CrossPromotionDialogActivity;
import com.pelsavio.wifiprotection.ui.RateDialogActivity;
import com.pelsavio.wifiprotection.us.R;

import java.util.List;
import java.util.Locale;

public class PopupManager {
    public static final int CROSS_PROMOTION_TRIGGER_TYPE_VPN_ON = 1;
    public static final int CROSS_PROMOTION_TRIGGER_TYPE_MAIN_PAGE = 2;

    private static final int POPUP_TYPE_CROSS_PROMOTION = 0;
    private static final int POPUP_TYPE_RATING = 1;
    /**
     * Manual VPN turn-on counts at which the VPN_ON trigger shows cross promotion.
     */
    private static final List<Integer> CLICK_VPN_COUNT = List.of(5, 10, 15);
    private static final List<Integer> CURRENT_VERSION_SUPPORT_TYPE = List.of(POPUP_TYPE_CROSS_PROMOTION, POPUP_TYPE_RATING);
    private static final int SKIP_PROMOTION_TIMES_UPLIMIT = 3;
    public static final String TAG = "PopupManager";

    // Starts the cross promotion dialog when the trigger conditions are met
    public static void showCrossPromotion(final Context context, int crossPromotionTriggerType) {
        if (!showPopupInCurrentVersion(POPUP_TYPE_CROSS_PROMOTION)) return;
        if(!checkLocaleForCrossPromotion(context.getString(R.string.promotion_support_locale))) return;

        // The count is raised before it is read, so it includes this turn-on: the 5th, 10th and
        // 15th turn-ons qualify, and the 6th or 16th do not.
        if (crossPromotionTriggerType == CROSS_PROMOTION_TRIGGER_TYPE_VPN_ON)
            SharedFileControl.setManuallyOnVPNTimes(SharedFileControl.getManuallyOnVPNTimes() + 1);

        int manuallyOnVPNTimes = SharedFileControl.getManuallyOnVPNTimes();
        // Strictly greater than 3, so four or more skips stop further cross promotion.
        boolean isCrossPromotionSkipTimesHitUplimit = SharedFileControl.getSkipCrossPromotionCount() > SKIP_PROMOTION_TIMES_UPLIMIT;
        boolean isNeverPopupCrossPromotion = SharedFileControl.getShowCrossPromotionNeverPopup();
        boolean isTimeToPopupCrossPromotion = System.currentTimeMillis() > SharedFileControl.getShowCrossPromotionTime();

        Log.d(TAG, String.format("manuallyOnVPNTimes: %d, isCrossPromotionSkipTimesHitUplimit: %b, isNeverPopupCrossPromotion: %b, isTimeToPopupCrossPromotion: %b", manuallyOnVPNTimes, isCrossPromotionSkipTimesHitUplimit, isNeverPopupCrossPromotion, isTimeToPopupCrossPromotion));

        if (!isNeverPopupCrossPromotion && !isCrossPromotionSkipTimesHitUplimit)
            if ((crossPromotionTriggerType == CROSS_PROMOTION_TRIGGER_TYPE_VPN_ON && CLICK_VPN_COUNT.contains(manuallyOnVPNTimes)) ||
                    ((crossPromotionTriggerType == CROSS_PROMOTION_TRIGGER_TYPE_MAIN_PAGE && isTimeToPopupCrossPromotion))) {
                Log.d("Show CrossPromotionDialogActivity");
                // currentTimeMillis never exceeds Long.MAX_VALUE, so the main page trigger stays
                // off until another time is stored.
                SharedFileControl.setShowCrossPromotionTime(Long.MAX_VALUE);
                Intent intent = new Intent(context, CrossPromotionDialogActivity.class);
                context.startActivity(intent);
            }
    }

    public static void showRating(final Context context) {
        if (!showPopupInCurrentVersion(POPUP_TYPE_RATING)) return;

        // Launch counts 5, 7 and every positive multiple of 10 (10, 20, 30 and so on) qualify, and
        // only while the stored rating flag is true; 0 is excluded by the greater-than-zero test.
        if (SharedFileControl.getShowRatingDialog() &&
                (SharedFileControl.getAppLaunchTimes() == 5 || SharedFileControl.getAppLaunchTimes() == 7 ||
                        (SharedFileControl.getAppLaunchTimes() > 0 && SharedFileControl.getAppLaunchTimes() % 10 == 0))) {
            Log.d(TAG, "Show Rating Dialog");
            Intent intent = new Intent(context, RateDialogActivity.class);
            intent.putExtra("rate_extra_from", "auto");
            context.startActivity(intent);
        }
    }

    private static boolean showPopupInCurrentVersion(int popupType) {
        boolean showPopup = CURRENT_VERSION_SUPPORT_TYPE.contains(popupType);
        // For a type missing from CURRENT_VERSION_SUPPORT_TYPE, cross promotion's skip count, show
        // time, never-popup flag and VPN turn-on count go back to their start values.
        if (popupType == POPUP_TYPE_CROSS_PROMOTION && !showPopup) {
            SharedFileControl.setSkipCrossPromotionCount(0);
            SharedFileControl.setShowCrossPromotionTime(Long.MAX_VALUE);
            SharedFileControl.setShowCrossPromotionNeverPopup(false);
            SharedFileControl.setManuallyOnVPNTimes(0);
            Log.d(TAG, "Current Version not support cross promotion, reset relevant counter, timer");
        }
        return showPopup;
    }

    private static boolean checkLocaleForCrossPromotion(String promotionValidLocales) {
        Locale currentLocale = Locale.getDefault();
        Log.d(TAG, "checkLocaleForCrossPromotion current locale: " + currentLocale.toString() + ", valid locales: " + promotionValidLocales);
        // A substring test: an en_US default is lowercased to en_us and passes if that text
        // appears anywhere in the resource string.
        if(promotionValidLocales.contains(currentLocale.toString().toLowerCase()))
            return true;
        else
            return false;
    }
}
