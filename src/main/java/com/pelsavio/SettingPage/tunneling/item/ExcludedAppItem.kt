/*
 * Shows an app row for a selection list. In edit mode, a tap toggles a checkbox and reports the
 * app, its new checked state and this item to the block. The caller's deletePackageSet holds the
 * checked package names, and bind reads it so checks last across rebinds. The name is greyed while
 * the given switch is off.
 */
package com.pelsavio.SettingPage.tunneling.item

import android.view.View

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

import com.pelsavio.SettingPage.tunneling.AppInfo
import com.pelsavio.wifiprotection.us.R
import com.xwray.groupie.Group
import com.xwray.groupie.Item

class ExcludedAppItem(
    private val appInfo: AppInfo,
    private val editMode: Boolean,
    private val switchCompat: SwitchCompat,
    private val deletePackageSet: MutableSet<String>,
    val block: (AppInfo, Boolean, Group) -> Unit
) : Item<AppViewHolder>() {
    override fun bind(viewHolder: AppViewHolder, position: Int) {
        viewHolder.run {
            textAppName.text = appInfo.name
            // The colour comes from the switch state at bind time, so a switch change shows only
            // after a rebind.
            textAppName.setTextColor(
                if(switchCompat.isChecked){
                    ContextCompat.getColor(viewHolder.itemView.context, R.color.normal_text_color)
                } else {
                    ContextCompat.getColor(viewHolder.itemView.context, R.color.disabled_text_color)
                }
            )
            imgIcon.setImageDrawable(appInfo.iconDrawable)
            // The state comes from the set, not the view, because a recycled holder still shows
            // the previous row's check.
            checkBox.isChecked = deletePackageSet.contains(appInfo.packageName)
            checkBox.visibility = if (editMode) View.VISIBLE else View.GONE

            itemView.setOnClickListener {
                // Outside edit mode a tap does nothing.
                if (editMode) {
                    checkBox.toggle()
                    // The block gets the state after the toggle, so an unchecked box tapped
                    // reports true.
                    block(appInfo, checkBox.isChecked, this@ExcludedAppItem)
                }
            }
        }

    }

    override fun getLayout(): Int = R.layout.item_apps

    override fun createViewHolder(itemView: View): AppViewHolder {
        return AppViewHolder(itemView)
    }
}
