/*
 * Looks up the child views of the app row layout once per holder so that binds do not search the
 * view tree again. AppItem and ExcludedAppItem both use it.
 */
package com.pelsavio.SettingPage.tunneling.item

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import com.pelsavio.wifiprotection.us.R
import com.xwray.groupie.GroupieViewHolder

open class AppViewHolder(rootView: View): GroupieViewHolder(rootView) {
    val textAppName:TextView = rootView.findViewById(R.id.text_app_name)
    val imgIcon: ImageView = rootView.findViewById(R.id.img_icon)
    /**
     * Only ExcludedAppItem sets this checkbox; AppItem leaves it as inflated.
     */
    val checkBox: CheckBox = rootView.findViewById(R.id.checkbox)
    val textAdded: TextView = rootView.findViewById(R.id.text_added)
    val imgAdd: ImageView = rootView.findViewById(R.id.img_add)
}
