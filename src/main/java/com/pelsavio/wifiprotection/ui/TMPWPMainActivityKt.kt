package com.pelsavio.wifiprotection.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.pelsavio.Login.TokenManager
import com.pelsavio.billing.BillingAgent
import com.pelsavio.service.NetworkJobManager
import com.pelsavio.service.PreferenceHelper
import com.pelsavio.util.EventHelper
import com.pelsavio.util.GlobalConstraints
import com.pelsavio.util.Log
import com.pelsavio.util.SharedFileControl
import com.pelsavio.util.Utils
import com.pelsavio.vpn.cloud.utils.SSIDManager
import com.pelsavio.wifiprotection.us.R
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class TMPWPMainActivityKt : AppCompatActivity() {

    private val njm by lazy { NetworkJobManager.getInstance(this) }
    private val mPreHelper by lazy { PreferenceHelper.getInstance(this) }
    private val ssidManager by lazy { SSIDManager(this) }
    private val tokenManager by lazy { TokenManager(this) }

    companion object{
        const val TAG = "TMPWPMainActivityKt"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        EventHelper.getInstanse().sendEvent("EV_Screen_MainUI")
        // Runs on lifecycleScope, so it is cancelled once the activity is destroyed. Attribution
        // setup happens only in JP builds; the remote config is fetched in every build.
        lifecycleScope.launch {
            if (GlobalConstraints.isJPBuild()) {
                AppsFlyerLib.getInstance().init(getString(R.string.apps_flyer_key), object : AppsFlyerConversionListener{
                    override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?) {
                        conversionData?.entries?.forEach {
                            Log.d("AppsFlyerLib", "attribute: ${it.key} = ${it.value}")
                        }
                    }

                    override fun onConversionDataFail(errorMessage: String?) {
                        Log.d("AppsFlyerLib", "error getting conversion data: $errorMessage")
                    }

                    override fun onAppOpenAttribution(conversionData: MutableMap<String, String>?) {
                        conversionData?.entries?.forEach {
                            Log.d("AppsFlyerLib", "attribute: ${it.key} = ${it.value}")
                        }
                    }

                    override fun onAttributionFailure(message: String?) {
                        TODO("Not yet implemented")
                    }

                }, this@TMPWPMainActivityKt)
                AppsFlyerLib.getInstance().start(this@TMPWPMainActivityKt, getString(R.string.apps_flyer_key))
                AppsFlyerLib.getInstance().setSharingFilterForAllPartners()
            }
            mPreHelper.fetchRemoteConfig()
        }

        // A purchase is checked again only for store builds whose last purchase did not complete.
        val isGlobalMarket = GlobalConstraints.isfromGlobalmarket() || GlobalConstraints.isIsfromjpandroidmarket()
        if (isGlobalMarket && !BillingAgent.isAllIapCompleted()) {
            Log.d(TAG, "Latest IAP is not completed, check the result again ...")
            BillingAgent.initIAP(true, false)
        }

        val isUnexpiredFullLicense = njm.isUnexpiredFullLicense
        // When true, the rating dialog is started. This needs an unexpired full license, the
        // rating flag on, and a launch count of 5, 7 or any positive multiple of 10 (10, 20,
        // 30...).
        var skipRatingDialog = if (isUnexpiredFullLicense && SharedFileControl.getShowRatingDialog()) {
            (SharedFileControl.getAppLaunchTimes() == 5
                    || SharedFileControl.getAppLaunchTimes() == 7
                    || (SharedFileControl.getAppLaunchTimes() > 0 && SharedFileControl.getAppLaunchTimes() % 10 == 0))
        } else {
            false
        }
        if (skipRatingDialog) {
            Log.d("Show Rating Dialog")
            val intent = Intent(this, RateDialogActivity::class.java)
            intent.putExtra("rate_extra_from", "auto")
            startActivity(intent)
        }

        // Cross promotion appears only when the rating dialog was not started on this launch, the
        // stored time has passed, and it has been skipped fewer than 3 times.
        if (!skipRatingDialog && System.currentTimeMillis() > SharedFileControl.getShowCrossPromotionTime() && SharedFileControl.getSkipCrossPromotionCount() < 3) {
            Log.d("Show CrossPromotionDialogActivity")
            val intent = Intent(this, CrossPromotionDialogActivity::class.java)
            startActivity(intent)
        }

        setContentView(R.layout.tmpwp_main_5_drawer)
        Utils.requestPortraitForPhoneOnly(this)

    }

}
