/*
 * Holds one installed app's label, package name, icon, and system-app flag.
 */
package com.pelsavio.SettingPage.tunneling

import android.graphics.drawable.Drawable

data class AppInfo(
    val name: String,
    val packageName: String,
    val iconDrawable: Drawable?,
    val isSystemApp: Boolean
)
