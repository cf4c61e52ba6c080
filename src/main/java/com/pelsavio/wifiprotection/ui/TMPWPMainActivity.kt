package com.pelsavio.wifiprotection.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.pelsavio.Login.SsoLoginPage
import com.pelsavio.Login.TokenManager
import com.pelsavio.SettingPage.AboutPageActivity
import com.pelsavio.SettingPage.AccountActivity
import com.pelsavio.SettingPage.SettingsActivity
import com.pelsavio.SettingPage.TrustWiFiList
import com.pelsavio.billing.BillingAgent
import com.pelsavio.billing.PurchaseSucceed
import com.pelsavio.license.LicenseManager
import com.pelsavio.mainui.ExtendProtection
import com.pelsavio.service.NetworkJobManager
import com.pelsavio.service.PreferenceHelper
import com.pelsavio.service.WiFiDection.SecurityWiFiResult
import com.pelsavio.service.WiFiDection.WiFiIssueReportData
import com.pelsavio.uicomponent.BadgeDrawable
import com.pelsavio.uicomponent.ServerLocationSpinner
import com.pelsavio.util.EventHelper
import com.pelsavio.util.GlobalConstraints
import com.pelsavio.util.Log
import com.pelsavio.util.SharedFileControl
import com.pelsavio.util.Utils
import com.pelsavio.vpn.cloud.data.YamatoCloudVpnConstatnts
import com.pelsavio.vpn.cloud.utils.RetrofitYamatoTaskImpl
import com.pelsavio.vpn.cloud.utils.YamatoCertManager
import com.pelsavio.vpn.cloud.utils.SSIDManager
import com.pelsavio.wifiprotection.event.SetAlwaysOnEvent
import com.pelsavio.wifiprotection.event.VPNStateEvent
import com.pelsavio.wifiprotection.application.TMPWPApplication
import com.pelsavio.wifiprotection.us.R
import com.pelsavio.wifiprotection.utils.ServerListHelper
import com.pelsavio.wifiprotection.utils.WiFiHelper
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.concurrent.TimeUnit

class TMPWPMainActivity : AppCompatActivity() {

    private val njm by lazy { NetworkJobManager.getInstance(this) }
    private val mPreHelper by lazy { PreferenceHelper.getInstance(this) }
    private val ssidManager by lazy { SSIDManager(this) }
    private val tokenManager by lazy { TokenManager(this) }

    /**
     * The network found on the last refresh: a Wi-Fi entry, the mobile marker entry, or null when
     * there is no connection. UnTrustWiFiList reads it through getInstance().
     */
    @JvmField
    var connectedWiFiObj: SSIDManager.WiFiInfoObject? = null

    // Follows VPNStateEvent: true only after a connected state.
    private var mIsVPNViewState = false
    private val mDetectAdapter = WiFiDetectListAdapter()
    private val mListViewProxy = ListViewProxy()
    private var mIssueFragment: IssueFragment? = null
    private lateinit var mServerSpinner: ServerLocationSpinner
    // Codes of the data centres under maintenance, from the VPN cloud.
    private var mMaintainedServers = ArrayList<String>()
    private val mDisposables = CompositeDisposable()
    private var mDrawerToggle: ActionBarDrawerToggle? = null

    companion object{
        const val TAG = "TMPWPMainActivityKt"

        // The live main screen, set in onCreate and cleared in onDestroy.
        private var sInstance: TMPWPMainActivity? = null

        /**
         * Cleared by SyncAppDeviceInfoRequest when a full licence is replaced by a trial.
         */
        @JvmField
        var isLicensePopupShow = false

        @JvmStatic
        fun getInstance(): TMPWPMainActivity? = sInstance
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sInstance = this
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

                }, this@TMPWPMainActivity)
                AppsFlyerLib.getInstance().start(this@TMPWPMainActivity, getString(R.string.apps_flyer_key))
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
        setUpDrawer()

        // Added once; after a recreation the fragment managers bring them back themselves. The
        // footers are platform fragments, the issue panel an AndroidX one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.issue_fragment_container, IssueFragment())
                    .commitNow()
            fragmentManager.beginTransaction()
                    .add(R.id.rating_footer_container, RatingFooterFragment())
                    .add(R.id.dashboard_footer_container, DashboardFooterFragment())
                    .commit()
        }
        // The issue panel reads its list through the proxy, so it gets it before it first resumes.
        mIssueFragment = supportFragmentManager.findFragmentById(R.id.issue_fragment_container) as IssueFragment?
        mIssueFragment?.setListViewProxy(mListViewProxy)
        // The status card brings the issue panel back after its close button hid it.
        findViewById<View>(R.id.main_status_card).setOnClickListener { showIssueFragment() }
        initServerLocation()
    }

    override fun onResume() {
        super.onResume()
        // The fragments resume after this, so the issue panel reads the arguments set here.
        refreshNetworkState()
        refreshDrawer()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
            mDrawerToggle?.onOptionsItemSelected(item) == true || super.onOptionsItemSelected(item)

    /**
     * The navigation drawer, opened by the action bar's toggle (uicomponent.BadgeDrawable). Its
     * entries are the screens GaTracker files under /C_Main that nothing else opens.
     */
    private fun setUpDrawer() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(this, drawer, R.string.drawer_open, R.string.drawer_close)
        toggle.drawerArrowDrawable = BadgeDrawable(this)
        drawer.addDrawerListener(toggle)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toggle.syncState()
        mDrawerToggle = toggle
    }

    /**
     * Entries that follow the user's state: the account page, or sign-in for a user who is not;
     * then Settings, the trusted Wi-Fi list and About.
     */
    private fun refreshDrawer() {
        findViewById<LinearLayout>(R.id.drawer_menu).removeAllViews()
        if (njm.isLogin) {
            addDrawerEntry(R.id.drawer_account, R.string.drawer_account, AccountActivity::class.java)
        } else {
            addDrawerEntry(R.id.drawer_sign_in, R.string.drawer_sign_in, SsoLoginPage::class.java)
        }
        addDrawerEntry(R.id.drawer_settings, R.string.menu_settings, SettingsActivity::class.java)
        addDrawerEntry(R.id.drawer_trust_wifi, R.string.preference_trustWiFi_title, TrustWiFiList::class.java)
        addDrawerEntry(R.id.drawer_about, R.string.about_title, AboutPageActivity::class.java)
    }

    private fun addDrawerEntry(id: Int, title: Int, screen: Class<*>) {
        val menu = findViewById<LinearLayout>(R.id.drawer_menu)
        val entry = layoutInflater.inflate(R.layout.drawer_entry, menu, false) as TextView
        entry.id = id
        entry.setText(title)
        entry.setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
            startActivity(Intent(this, screen))
        }
        menu.addView(entry)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        mDisposables.clear()
        if (sInstance === this) {
            sInstance = null
        }
        super.onDestroy()
    }

    /**
     * The server location: the chosen data centre, which opens the server list for another. The
     * list comes from the VPN cloud, as do the servers under maintenance and the secure-DNS regions
     * (Settings' ad blocker).
     */
    private fun initServerLocation() {
        mServerSpinner = findViewById(R.id.server_location)
        mServerSpinner.setOnClickListener {
            startActivityForResult(Intent(this, ServerListActivity::class.java)
                    .putExtra("selected", mServerSpinner.selectedServerCode)
                    .putExtra("recommend", mServerSpinner.recommendedServer)
                    .putStringArrayListExtra("maintained", mMaintainedServers), ServerListActivity.REQ_SELECT_SERVER)
        }
        showServers()
        val task = RetrofitYamatoTaskImpl.get(this)
        mDisposables.add(task.downloadDCList().subscribe({
            mPreHelper.setDCDataset(LinkedHashSet(it.dataCenters))
            showServers()
        }, { Log.d(TAG, "data centres: ${it.message}") }))
        mDisposables.add(task.getMaintenanceServerMap().subscribe({
            mMaintainedServers = ArrayList(it.keys)
            showServers()
        }, { Log.d(TAG, "maintenance: ${it.message}") }))
        mDisposables.add(task.getSecureDnsList().subscribe({ TMPWPApplication.supportRegionCode.addAll(it) },
                { Log.d(TAG, "secure DNS: ${it.message}") }))
        // The recommendation pings the gateways on port 443; their list needs the device's
        // certificate, as for the VPN start.
        if (YamatoCertManager.isAllCertsReady(this)) {
            mDisposables.add(task.getGatewayList(mPreHelper.uid(), mPreHelper.uid()).take(1)
                    .observeOn(Schedulers.io())
                    .map { ServerListHelper.detectRecommendServers(this, it.gatewayMap, HashSet(mMaintainedServers)) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        mServerSpinner.recommendedServer = it[0]
                        mServerSpinner.recommendedServer2nd = it.getOrNull(1)
                    }, { Log.d(TAG, "recommendation: ${it.message}") }))
        }
    }

    /**
     * Shows the stored data centres and the chosen one, which parseServerList also makes the VPN's
     * gateway.
     */
    private fun showServers() {
        mServerSpinner.updateServerList(ServerListHelper.parseServerList(this, mPreHelper.getDCDataset()),
                mPreHelper.getManualGateway())
        mServerSpinner.setServerMaintained(mMaintainedServers.contains(mServerSpinner.selectedServerCode))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val selected = data?.getStringExtra("selected")
        if (requestCode == ServerListActivity.REQ_SELECT_SERVER && resultCode == RESULT_OK && selected != null) {
            mPreHelper.setManualGateway(selected)
            showServers()
        }
    }

    fun getIsConnected(): Boolean = connectedWiFiObj != null

    fun getIsMobileMode(): Boolean = connectedWiFiObj?.isMobile() == true

    fun getIsVPNViewState(): Boolean = mIsVPNViewState

    fun hideIssueFragment() {
        val fragment = mIssueFragment ?: return
        supportFragmentManager.beginTransaction().hide(fragment).commit()
    }

    private fun showIssueFragment() {
        val fragment = mIssueFragment ?: return
        if (fragment.isHidden) {
            supportFragmentManager.beginTransaction().show(fragment).commit()
        }
    }

    /**
     * Posted by IssueFragment's add button: puts the connected Wi-Fi on the always-on list (or
     * takes it off) by its SSID, the key the Wi-Fi service checks.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSetAlwaysOnEvent(event: SetAlwaysOnEvent) {
        val wifi = connectedWiFiObj
        if (wifi == null || wifi.isMobile() || TextUtils.isEmpty(wifi.ssid)) {
            return
        }
        if (event.getIsAlwaysOn()) {
            ssidManager.addAlwaysOnSSID(wifi.ssid)
        } else {
            ssidManager.deleteAlwaysOnSSID(wifi.ssid)
        }
        refreshIssueFragment()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVPNStateEvent(event: VPNStateEvent) {
        mIsVPNViewState = event.getVpnState() == YamatoCloudVpnConstatnts.VPN_CONNECTED
        mDetectAdapter.notifyDataSetChanged()
        updateStatusViews()
        refreshIssueFragment()
    }

    private fun refreshNetworkState() {
        connectedWiFiObj = WiFiHelper.getCurrentWiFi(this)
        mDetectAdapter.setIssues(findIssues(connectedWiFiObj))
        updateStatusViews()
        refreshIssueFragment()
    }

    /**
     * Issues of the connected Wi-Fi: its encryption from WiFiHelper's auth codes (50 open, 51
     * WEP), plus the attacks in the last stored detection result when that result is for the same
     * access point. Mobile and no connection have none.
     */
    private fun findIssues(wifi: SSIDManager.WiFiInfoObject?): List<WiFiIssueReportData> {
        val issues = ArrayList<WiFiIssueReportData>()
        if (wifi == null || wifi.isMobile()) {
            return issues
        }
        when (wifi.authType) {
            50 -> issues.add(WiFiIssueReportData(R.string.wifi_issue_no_encryption,
                    R.string.wifi_issue_no_encryption_vpn_on, R.drawable.ico_wifi_issue))
            51 -> issues.add(WiFiIssueReportData(R.string.wifi_issue_weak_encryption,
                    R.string.wifi_issue_weak_encryption_vpn_on, R.drawable.ico_wifi_issue))
        }
        val lastResult = mPreHelper.getLastWiFiDetectionResult()
        if (!TextUtils.isEmpty(lastResult)) {
            val result = SecurityWiFiResult.convertDetectStringtoSecurityWiFiResult(lastResult)
            if (!TextUtils.isEmpty(wifi.bssid) && TextUtils.equals(result.bssid, wifi.bssid)) {
                if (result.isSSLStrip) {
                    issues.add(WiFiIssueReportData(R.string.wifi_issue_ssl_strip,
                            R.string.wifi_issue_ssl_strip_vpn_on, R.drawable.ico_wifi_issue))
                }
                if (result.isFakeCaptive) {
                    issues.add(WiFiIssueReportData(R.string.wifi_issue_fake_captive,
                            R.string.wifi_issue_fake_captive_vpn_on, R.drawable.ico_wifi_issue))
                }
            }
        }
        return issues
    }

    private fun updateStatusViews() {
        val wifi = connectedWiFiObj
        findViewById<TextView>(R.id.main_network_name).text = when {
            wifi == null -> getString(R.string.main_no_connection)
            wifi.isMobile() -> getString(R.string.main_mobile_connection)
            // SSIDs are stored with their quotes, as WifiInfo gives them; they are shown without.
            else -> wifi.ssid?.replace("\"", "") ?: ""
        }
        findViewById<TextView>(R.id.main_protection_state).setText(
                if (mIsVPNViewState) R.string.main_vpn_on else R.string.main_vpn_off)
    }

    /**
     * Hands the issue panel its arguments: for a Wi-Fi network whether it is on the always-on list,
     * for mobile or no connection none, so it shows neither the notice nor the add button.
     */
    private fun refreshIssueFragment() {
        val fragment = mIssueFragment ?: return
        val wifi = connectedWiFiObj
        val bundle = if (wifi != null && !wifi.isMobile() && !TextUtils.isEmpty(wifi.ssid)) {
            Bundle().apply {
                putBoolean("isInAlwaysOnList", ssidManager.isSSIDExistInAlwaysOnList(wifi.ssid))
            }
        } else {
            null
        }
        // Arguments can't change once the fragment state is saved; onResume sets them again.
        if (!fragment.isStateSaved) {
            fragment.arguments = bundle
        }
        if (fragment.isResumed) {
            fragment.refreshFragment(bundle)
        }
    }

    private fun hideRatingFooter() {
        findViewById<View>(R.id.rating_footer_container)?.visibility = View.GONE
    }

    private fun openStorePage() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            Log.d(TAG, "no store app to rate in")
        }
    }

    /**
     * Clicks forwarded by the footers: 1 buy or renew (DashboardFooterFragment), 3 rate, 4 write
     * a review and 5 close (RatingFooterFragment). Rating and reviewing both happen on the app's
     * store page; each of the three rating actions hides the rating footer.
     */
    inner class MyOnClickListener(private val mIndex: Int) : View.OnClickListener {
        override fun onClick(v: View?) {
            when (mIndex) {
                1 -> {
                    // Users blocked from in-app purchase get the purchase page, others the
                    // renew page, as in Notification4LicenseLauncher.
                    val target: Class<*> = if (njm.blockShowIAP4ExpireUser()) {
                        PurchaseSucceed::class.java
                    } else {
                        ExtendProtection::class.java
                    }
                    startActivity(Intent(this@TMPWPMainActivity, target))
                }
                3 -> {
                    hideRatingFooter()
                    // Rated from the bar, so the automatic rating pop-up is no longer needed.
                    SharedFileControl.setShowRatingDialog(false)
                    openStorePage()
                }
                4 -> {
                    hideRatingFooter()
                    openStorePage()
                }
                5 -> hideRatingFooter()
            }
        }
    }

    /**
     * Gives IssueFragment the detected-issue list and its size.
     */
    inner class ListViewProxy {
        fun getAdapter(): WiFiDetectListAdapter = mDetectAdapter

        fun getDetectCount(): Int = mDetectAdapter.getCount()
    }

    /**
     * Rows of the issue panel. A row shows the issue's VPN-on text while the VPN is shown as on.
     */
    inner class WiFiDetectListAdapter : BaseAdapter() {
        private var mIssues: List<WiFiIssueReportData> = emptyList()

        fun setIssues(issues: List<WiFiIssueReportData>) {
            mIssues = issues
            notifyDataSetChanged()
        }

        override fun getCount(): Int = mIssues.size

        override fun getItem(position: Int): Any = mIssues[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = convertView ?: LayoutInflater.from(this@TMPWPMainActivity)
                    .inflate(R.layout.wifi_detect_list_item, parent, false)
            val issue = mIssues[position]
            view.findViewById<ImageView>(R.id.detect_icon).setImageResource(issue.icon)
            view.findViewById<TextView>(R.id.detect_message).setText(
                    if (mIsVPNViewState) issue.vpnOnMessage else issue.message)
            return view
        }
    }

    /**
     * Licence expiry windows for the dashboard footer, from the expiry date NetworkJobManager's
     * licence gives (LicenseManager.getExpireDate). Both are false once the licence has expired.
     */
    object ExpireDateCaluculator {
        @JvmStatic
        fun expireWithin3Days(context: Context): Boolean = expireWithinDays(context, 3)

        @JvmStatic
        fun expireWithin30Days(context: Context): Boolean = expireWithinDays(context, 30)

        private fun expireWithinDays(context: Context, days: Long): Boolean {
            val expireDate = LicenseManager.getExpireDate(context, NetworkJobManager.getInstance(context))
            val remaining = expireDate.time - System.currentTimeMillis()
            return remaining > 0 && remaining <= TimeUnit.DAYS.toMillis(days)
        }
    }

}
