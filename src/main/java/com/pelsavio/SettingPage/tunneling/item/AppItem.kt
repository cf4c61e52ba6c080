/*
 * Shows one app row in a Groupie list with an add action that works once. Tapping a row that is
 * not yet added passes its adapter position and app to the block. The row is then marked added and
 * redrawn, so the add icon gives way to the added label.
 */
package com.pelsavio.SettingPage.tunneling.item

import android.view.View

import com.pelsavio.SettingPage.tunneling.AppInfo
import com.pelsavio.wifiprotection.us.R
import com.xwray.groupie.Item

open class AppItem(
    private val appInfo: AppInfo,
    var isAdded: Boolean,
    val block: (Int, AppInfo) -> Unit
) : Item<AppViewHolder>() {
    override fun bind(viewHolder: AppViewHolder, position: Int) {
        viewHolder.run {
            textAppName.text = appInfo.name
            imgIcon.setImageDrawable(appInfo.iconDrawable)
            imgAdd.visibility = if (isAdded) View.GONE else View.VISIBLE
            textAdded.visibility = if (isAdded) View.VISIBLE else View.GONE

            itemView.setOnClickListener {
                // Once isAdded is true, later taps do nothing, so the block runs at most once
                // while the flag stays set.
                if(!isAdded){
                    block(position, appInfo)
                    isAdded = true
                    // notifyChanged makes Groupie rebind this item, and that rebind swaps the icon
                    // and label visibilities.
                    this@AppItem.notifyChanged()
                }
            }
        }

    }

    override fun getLayout(): Int = R.layout.item_apps

    override fun createViewHolder(itemView: View): AppViewHolder {
        return AppViewHolder(itemView)
    }

}
