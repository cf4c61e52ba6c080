/*
 * Carries three integer resource values across a Parcel, writing them in field order and
 * rebuilding them through the CREATOR companion.
 */
package com.pelsavio.service.WiFiDection

import android.os.Parcel
import android.os.Parcelable

data class WiFiIssueReportData(
    val message: Int,
    val vpnOnMessage: Int,
    val icon: Int
): Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(message)
        parcel.writeInt(vpnOnMessage)
        parcel.writeInt(icon)
    }

    companion object CREATOR : Parcelable.Creator<WiFiIssueReportData> {
        /**
         * Reads message, vpnOnMessage and icon in exactly the order writeToParcel wrote them;
         * changing the order on either side silently swaps the values.
         */
        override fun createFromParcel(parcel: Parcel): WiFiIssueReportData {
            return WiFiIssueReportData(
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<WiFiIssueReportData?> {
            return arrayOfNulls(size)
        }
    }
}
