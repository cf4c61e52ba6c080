/*
 * Shows the stored list of packages excluded from split tunneling, and lets the user switch the
 * feature, remove entries or open AllAppsListActivity. Each resume reads the stored package names
 * on an IO dispatcher, resolves them into sorted AppInfo rows and rebuilds one reused Section
 * inside a GroupieAdapter. Edit mode relabels the buttons, hides the switch group and rebuilds
 * every row, because each ExcludedAppItem receives editMode when it is created. Row callbacks fill
 * two parallel selection collections, which deletion uses and then clears.
 */
package com.pelsavio.SettingPage.tunneling

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.pelsavio.SettingPage.tunneling.item.ExcludedAppItem
import com.pelsavio.mainui.ToolbarActivity
import com.pelsavio.util.EventHelper
import com.pelsavio.vpn.utils.PreferenceUtils
import com.pelsavio.wifiprotection.us.R
import com.xwray.groupie.GroupieAdapter
import com.xwray.groupie.Section

import java.text.Collator
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ExcludedAppsActivity : ToolbarActivity() {
    private lateinit var deleteButton: Button
    private lateinit var textEdit: TextView
    private lateinit var tunnelSwitchGroup: Group
    private lateinit var labelNoItem: TextView
    private lateinit var switchTunneling: SwitchCompat
    private lateinit var appListView: RecyclerView

    private val groupAdapter by lazy { GroupieAdapter() }
    private var editMode = false
    /**
     * Package names of the rows ticked in edit mode. This set is passed to every row and is kept
     * in step with deleteGroup by the row callback.
     */
    private val deleteItemSet = mutableSetOf<String>()
    private val deleteGroup = mutableListOf<com.xwray.groupie.Group>()
    /**
     * This is the only section in the adapter, and createGroups clears and refills it on every
     * rebuild.
     */
    private val appSection = Section()

    private var excludedApps: MutableList<AppInfo> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_excluded_apps)
        initToolbar(R.id.toolbar)

        // editMode is read at click time, so the one button either deletes the ticked rows or
        // opens AllAppsListActivity.
        deleteButton = findViewById<Button>(R.id.delete_btn).apply {
            setOnClickListener {
                if (editMode) {
                    deleteSelectedApps()
                } else {
                    startActivity(Intent(context, AllAppsListActivity::class.java))
                }
            }
        }
        textEdit = findViewById<TextView>(R.id.edit).apply {
            setOnClickListener {
                onEditClick()
            }
        }
        tunnelSwitchGroup = findViewById(R.id.group_switch)
        labelNoItem = findViewById(R.id.label_no_item)
        switchTunneling = findViewById<SwitchCompat>(R.id.switch_tunneling).apply {
            isChecked = PreferenceUtils.isSplitTunnelingEnabled(this@ExcludedAppsActivity)
            // Rows hold a reference to the switch, so a toggle notifies the section to redraw
            // them. The event reports the new state and the number of apps loaded.
            setOnCheckedChangeListener { _, isChecked ->
                appSection.notifyChanged()

                val bundle = Bundle()
                bundle.putBoolean("enable", isChecked)
                bundle.putInt("count", excludedApps.size)
                EventHelper.getInstanse().sendEvent("EV_Split_Tunneling", bundle)
            }
        }
        appListView = findViewById<RecyclerView>(R.id.recycler_view).apply {
            adapter = groupAdapter
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume makes changes to the stored list, made while another screen
        // was in front, appear on return.
        loadApps()
    }

    override fun onPause() {
        super.onPause()
        // The switch state is persisted here, not in its listener, so a change is stored only when
        // the screen pauses.
        PreferenceUtils.setSplitTunnelingState(this, switchTunneling.isChecked)
    }

    private fun deleteSelectedApps() {
        if (deleteItemSet.size > 0) {
            excludedApps.removeAll { app ->
                deleteItemSet.contains(app.packageName)
            }
            // Only the remaining loaded apps are written back, so after any deletion the stored
            // list also loses names that getExcludedApps dropped.
            PreferenceUtils.setExcludedApps(this, excludedApps.map { it.packageName }.toSet())
            appSection.removeAll(deleteGroup)
            // Both selection collections are emptied before the rebuild, so the new rows start
            // with nothing ticked.
            deleteGroup.clear()
            deleteItemSet.clear()
            initAdapter(excludedApps)
        }
    }

    private fun onEditClick() {
        editMode = !editMode
        if (editMode) {
            // Entering edit mode always starts with an empty selection.
            deleteItemSet.clear()
            deleteGroup.clear()
            textEdit.setText(R.string.create_account_done_btn)
            deleteButton.setText(R.string.delete_selected)
            tunnelSwitchGroup.visibility = View.GONE
        } else {
            textEdit.setText(R.string.edit_item)
            deleteButton.setText(R.string.add_more_apps)
            tunnelSwitchGroup.visibility = View.VISIBLE
        }

        // Rows take editMode only when they are constructed, so every row is recreated to show or
        // hide its selection state.
        groupAdapter.clear()
        initAdapter(excludedApps)
    }

    private fun loadApps() {
        lifecycleScope.launch {
            // excludedApps is only assigned here, once this coroutine finishes. Until the first
            // load completes, the switch listener and the edit toggle see an empty list.
            excludedApps = withContext(Dispatchers.IO) { getExcludedApps() }
            withContext(Dispatchers.Main) {
                initAdapter(excludedApps)
            }
        }
    }

    internal fun initAdapter(apps: List<AppInfo>) {
        groupAdapter.update(createGroups(apps))
        labelNoItem.visibility = if (apps.isNotEmpty()) View.GONE else View.VISIBLE
        // Edit stays visible in edit mode even with no apps. For example, after every entry is
        // deleted, the user can still tap it to leave edit mode.
        textEdit.visibility = if (apps.isNotEmpty() || editMode) View.VISIBLE else View.GONE
    }

    private fun createGroups(apps: List<AppInfo>): MutableList<com.xwray.groupie.Group> {
        val dataGroups = mutableListOf<com.xwray.groupie.Group>()
        appSection.run {
            clear()
            // Each callback adds or removes the package name and the row's group together, which
            // keeps the two selection collections matched for deleteSelectedApps.
            addAll(apps.map { app ->
                ExcludedAppItem(app, editMode, switchTunneling, deleteItemSet) { item, checked, group ->
                    if (checked) {
                        deleteItemSet.add(item.packageName)
                        deleteGroup.add(group)
                    } else {
                        deleteItemSet.remove(item.packageName)
                        deleteGroup.remove(group)
                    }
                }
            })
        }
        // The adapter always receives a one-element list that holds appSection.
        dataGroups.add(appSection)
        return dataGroups
    }

    /**
     * Sorting uses a Collator for the default locale. For example, "Éa" sorts next to "Ea" instead
     * of after "Zz", as raw character codes would place it.
     */
    internal fun getExcludedApps(): MutableList<AppInfo> {
        return PreferenceUtils.getExcludedApps(this)
                .filter { packageName ->
                    try {
                        // A name whose lookup throws NameNotFoundException is filtered out, so
                        // only resolvable packages reach getApplicationInfo below.
                        packageManager.getPackageInfo(packageName, 0) != null
                    } catch (e: PackageManager.NameNotFoundException) {
                        false
                    }
                }
                .map { packageName ->
                    val info = packageManager.getApplicationInfo(packageName, 0)
                    // The icon falls back to the default activity icon when the app has no icon
                    // resource id. The last argument is true when the FLAG_SYSTEM bit is set.
                    AppInfo(
                            info.loadLabel(packageManager).toString(),
                            info.packageName,
                            if (info.icon > 0) info.loadIcon(packageManager) else packageManager.defaultActivityIcon,
                            (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                    )
                }
                .sortedWith(Comparator { o1, o2 -> Collator.getInstance(Locale.getDefault()).compare(o1.name, o2.name) })
                .toMutableList()
    }
}
