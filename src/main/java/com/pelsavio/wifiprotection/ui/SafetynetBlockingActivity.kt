/*
 * Shows a blocking screen with the email and activation code passed in the intent, plus buttons
 * that open fixed web pages. After the first entry, each return to the foreground asks
 * SafetyNetHelper for a fresh check and observes its result: stay, start an auto login, or move to
 * ExtendProtection with the same email and license. The observer is built once in onCreate,
 * attached in onResume, detached in onPause and dropped in onDestroy. Once auto login begins,
 * finishCheck stops any further checks on resume.
 */
package com.pelsavio.wifiprotection.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.pelsavio.Login.LoginOIDC
import com.pelsavio.mainui.ExtendProtection
import com.pelsavio.util.Log
import com.pelsavio.util.SsoUtils
import com.pelsavio.wifiprotection.us.R
import com.pelsavio.wifiprotection.utils.SafetyNetHelper

class SafetynetBlockingActivity: AppCompatActivity() {
    private val TAG = "SafetynetBlockingActivity"

    /**
     * Makes the first onResume, which directly follows onCreate, skip the check.
     */
    private var firstEnter = true
    /**
     * Set once auto login starts, so later resumes no longer begin new checks.
     */
    private var finishCheck = false

    private var safetyNetLiveData: LiveData<SafetyNetHelper.SafetyNetCheckResult>? = null
    private var _observer: Observer<SafetyNetHelper.SafetyNetCheckResult>? = null

    private var email: String? = null
    private var license: String? = null

    private val buttonUrlMap = mapOf(
        R.id.btnVBM to "https://link.vendor.example/events/landing-page?product_id=4bf1b&source=hub_page&platform=android&locale=ja-jp",
        R.id.btnIDP to "https://link.vendor.example/events/landing-page?product_id=c374f&source=hub_page&platform=android&locale=ja-jp",
        R.id.btnTMC to "https://link.vendor.example/events/landing-page?product_id=4cc29&source=hub_page&platform=android&locale=ja-jp"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")
        setContentView(R.layout.activity_safetynet_blocking)
        val rootLayout = findViewById<View>(R.id.root_layout)
        // Pads the root by the system bar insets so content stays clear of the status and
        // navigation bars, and returns the insets unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout) { view, inset ->
            val systemBars = inset.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            inset
        }
        val accountTextView = findViewById<TextView>(R.id.tv_account)
        val licenseTextView = findViewById<TextView>(R.id.tv_license)
        // Missing extras leave email and license null.
        intent?.let {
            email = it.getStringExtra("email")
            license = it.getStringExtra("license")
        }
        accountTextView.text = getString(R.string.safetynet_account_id, email)
        licenseTextView.text = getString(R.string.safetynet_activation_code, license)
        setupButtonClickListeners()
        _observer = Observer<SafetyNetHelper.SafetyNetCheckResult> { checkResult ->
            Log.d(TAG, "CheckSafetyNetMode succeed, result = ${checkResult.getInfo()}")
            if (checkResult.isSafetyNetMode()) {
                // Do nothing, stay in safetynet mode
                Log.d(TAG, "Stay SafetyNet")
            } else if (checkResult.isAutoLogin()) {
                // Quit safetynet, try auto login
                Log.d(TAG, "Quit SafetyNet with auto login")
                finishCheck = true
                autoLoginSafetyNet()
            } else {
                // Quit safetynet & go to extend protection
                Log.d(TAG, "Quit SafetyNet without auto login")
                val intent = Intent(this, ExtendProtection::class.java)
                intent.putExtra("email", email)
                intent.putExtra("license", license)
                startActivity(intent)
                // Finishing removes this screen so back navigation does not return to it.
                finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (firstEnter || finishCheck) {
            firstEnter = false
            return
        }
        Log.d(TAG, "onResume")
        // Each resume starts a new check and replaces the previous LiveData reference; onPause has
        // already detached the observer from the old one.
        safetyNetLiveData = SafetyNetHelper.checkSafetyNetMode(this)
        _observer?.let { observer ->
            safetyNetLiveData?.observe(this, observer)
        }
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onResume")
        // Failures while detaching are logged and ignored so pausing always continues.
        try {
            _observer?.let { observer ->
                safetyNetLiveData?.removeObserver(observer)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error removing observer: ${e.message}")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears both references after detaching, so the observer, which captures this activity,
        // is not held afterward.
        _observer?.let {
            safetyNetLiveData?.removeObserver(it)
        }
        _observer = null
        safetyNetLiveData = null
    }

    private fun autoLoginSafetyNet() {
        var ssoIdTokens = SsoUtils.getOIDCTokenList(this)
        var clientToken = SsoUtils.getClientToken(this)
        // Requests an automatic OIDC login with the stored SSO ID tokens and client token, built
        // on this activity's fragment manager.
        LoginOIDC.Builder(119)
            .setIdTokens(ssoIdTokens)
            .setClientToken(clientToken)
            .setAutoAction(true)
            .build(getSupportFragmentManager())
    }

    private fun setupButtonClickListeners() {
        // Each button id in buttonUrlMap gets a listener opening its page, so every id must exist
        // in this layout.
        buttonUrlMap.forEach { (buttonId, url) ->
            findViewById<Button>(buttonId).setOnClickListener { openUrl(url) }
        }
    }

    private fun openUrl(url: String) {
        // Any failure, such as no app able to handle ACTION_VIEW, is logged instead of crashing.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Log.e(TAG, "unable to open url $url", e)
        }
    }
}
