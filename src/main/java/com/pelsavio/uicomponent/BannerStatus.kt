/*
 * Tracks which banner conditions are active as bits of one integer, each companion constant being
 * a bit index. updateStatus sets or clears one bit, and the query methods test a single bit, any
 * bit, or a fixed mask.
 */
package com.pelsavio.uicomponent

import android.util.Log

class BannerStatus {
    var status = 0

    fun updateStatus(flag: Int, required: Boolean) {
        status = if (required) {
            status or (1 shl flag)
        } else {
            // Clears only this flag's bit, for example status 0b1011 with flag 1 cleared becomes
            // 0b1001.
            status and (1 shl flag).inv()
        }
        Log.d(TAG, "updateStatus: $flag = $required, status = $status")
    }

    fun getStatus(flag: Int): Boolean {
        return (status and (1 shl flag)) > 0
    }

    fun isBannerRequired(): Boolean {
        return status > 0
    }

    fun needShowPermission(): Boolean {
        // True when any of the location permission, location service or VPN bits is set.
        return status and ((1 shl LOCATION_PERMISSION)
                or (1 shl LOCATION_SERVICE)
                or (1 shl VPN)) > 0
    }

    fun isLocationRelatedRequired(): Boolean {
        return status and ((1 shl LOCATION_PERMISSION) or (1 shl LOCATION_SERVICE)) > 0
    }

    companion object {
        const val TAG = "BannerStatus"
        const val LOCATION_PERMISSION = 0
        const val LOCATION_SERVICE = 1
        const val SERVER_MAINTAIN = 2
        const val VPN = 3
        const val NO_INTERNET = 4
    }
}
