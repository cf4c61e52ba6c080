/*
 * Lists the installed apps that hold the INTERNET permission and lets the user mark package names,
 * which are stored as the excluded-apps preference. On create, the saved names are read into a set
 * and pruned to apps still installed. The app list is then built on the IO dispatcher and shown on
 * the main thread as two Groupie groups: a fixed section of launchable apps and a collapsible
 * group of apps with no launch intent. Taps add package names to the shared set, and the set is
 * written back on every pause.
 */
package com.pelsavio.SettingPage.tunneling

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelsavio.SettingPage.tunneling.item.AppItem
import com.pelsavio.SettingPage.tunneling.item.HeaderItem
import com.pelsavio.mainui.ToolbarActivity
import com.pelsavio.uicomponent.PWPToolbar
import com.pelsavio.util.ProgressDialogUtil
import com.pelsavio.vpn.utils.PreferenceUtils
import com.pelsavio.wifiprotection.us.R
import com.xwray.groupie.ExpandableGroup
import com.xwray.groupie.Group
import com.xwray.groupie.GroupieAdapter
import com.xwray.groupie.Section
import java.text.Collator
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AllAppsListActivity : ToolbarActivity() {
    private lateinit var appListView: RecyclerView
    private lateinit var linearLayoutManager: LinearLayoutManager
    private val groupAdapter: GroupieAdapter = GroupieAdapter()
    /**
     * Package names shared by three steps: it seeds each row's checked state in createGroups,
     * grows on taps, and is saved in onPause.
     */
    private lateinit var selectedApps: MutableSet<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_normal_recycler_view)
        initToolbar(R.id.toolbar)
        val toolbar = findViewById<PWPToolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.title_all_apps)
        appListView = findViewById(R.id.recycler_view)
        // Must be assigned before loadApps, because createGroups reads this set to decide which
        // rows start checked.
        selectedApps = getExcludedApps()

        loadApps()

        linearLayoutManager = LinearLayoutManager(this)

        appListView.apply {
            adapter = groupAdapter
            layoutManager = linearLayoutManager
        }

    }

    override fun onPause() {
        super.onPause()
        // Saves the whole current set on every pause, so a tap is kept even if the activity never
        // resumes.
        PreferenceUtils.setExcludedApps(this, selectedApps)
    }

    private fun loadApps() {
        lifecycleScope.launch {
            ProgressDialogUtil.showProgressDlg(this@AllAppsListActivity)
            // Loading labels and icons for every installed package can be slow, so it runs off the
            // main thread while the progress dialog shows.
            val appListMap = withContext(Dispatchers.IO) {
                getAllApps()
            }
            withContext(Dispatchers.Main) {
                initAdapter(appListMap)

                ProgressDialogUtil.dismissProgressDlg()
            }
        }
    }

    fun initAdapter(appListMap: Map<Boolean, List<AppInfo>>) {
        val itemGroups = createGroups(appListMap)
        // 将map的数据存到adapter中
        groupAdapter.update(itemGroups)
    }

    private fun createGroups(appListMap: Map<Boolean, List<AppInfo>>): List<Group> {
        val groups = mutableListOf<Group>()
        // The row position is ignored, and a tap only adds the package name; nothing in this
        // handler removes one.
        val onItemClick: (Int, AppInfo) -> Unit = { _, appInfo ->
            selectedApps.add(appInfo.packageName)
        }
        // The false key holds apps that have a launch intent; a missing key, such as when no such
        // app qualifies, gives an empty section.
        val userApps = (appListMap[false] ?: listOf()).map {
            return@map AppItem(it, selectedApps.contains(it.packageName), onItemClick)
        }
        val systemApps = (appListMap[true] ?: listOf()).map {
            return@map AppItem(it, selectedApps.contains(it.packageName), onItemClick)
        }
        val header = HeaderItem(R.string.your_apps, false) {
        }
        val section = Section(header, userApps)
        groups.add(section)
        // Scrolls the expanded group's first item, its header, to the top; a position of 0 or -1
        // (not found) causes no scroll.
        val onSystemGroupClick: (Group) -> Unit = { it ->
            val position = groupAdapter.getAdapterPosition(it.getItem(0))
            if (position > 0) {
                linearLayoutManager.scrollToPositionWithOffset(position, 0)
            }
        }
        val header2 = HeaderItem(R.string.system_apps, true, onSystemGroupClick)
        // Starts collapsed, so system apps appear only after the header is tapped.
        val section2 = ExpandableGroup(header2, false)
        section2.addAll(systemApps)
        groups.add(section2)
        return groups
    }


    private fun getExcludedApps(): MutableSet<String> {
        // A stored name whose package lookup throws NameNotFoundException is dropped as
        // uninstalled; the HashSet also merges duplicates.
        return PreferenceUtils.getExcludedApps(this).filter { packageName ->
            // 过滤掉已卸载的app
            try {
                packageManager.getPackageInfo(packageName, 0) != null
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }.toHashSet()
    }

    /**
     * 获取所有app
     */
    fun getAllApps(): Map<Boolean, List<AppInfo>> {
        val appList = packageManager.getInstalledApplications(0).map {
            return@map AppInfo(
                it.loadLabel(packageManager).toString(),
                it.packageName,
                if (it.icon > 0) it.loadIcon(packageManager) else packageManager.defaultActivityIcon,
                packageManager.getLaunchIntentForPackage(it.packageName) == null
            )
        }.filter {
            // 本应用不加入获取的应用列表
            !TextUtils.equals(it.packageName, packageName)
        }.filter{
            // Keeps only apps granted the INTERNET permission.
            packageManager.checkPermission(
                Manifest.permission.INTERNET, it.packageName
            ) == PackageManager.PERMISSION_GRANTED
        }.sortedWith(
            Collator.getInstance(Locale.getDefault())
                .run { Comparator { p0: AppInfo, p1: AppInfo -> compare(p0.name, p1.name) } })

        // 将数据按系统/非系统分类
        return appList.groupBy { it.isSystemApp }
    }

}
