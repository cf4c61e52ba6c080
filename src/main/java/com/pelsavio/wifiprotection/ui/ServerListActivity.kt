/*
 * Lists the servers from ServerLocationSpinner.SERVERS for selection, using intent extras for the
 * recommended, selected and maintained codes. Tapping a server that is not under maintenance marks
 * it selected. After 150 ms it returns that code as RESULT_OK under the "selected" extra and
 * finishes. A switch reads and writes the auto region setting in SharedFileControl.
 */
package com.pelsavio.wifiprotection.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ListView
import androidx.appcompat.widget.SwitchCompat
import com.pelsavio.mainui.ToolbarActivity
import com.pelsavio.uicomponent.ServerLocationSpinner
import com.pelsavio.util.SharedFileControl
import com.pelsavio.wifiprotection.us.R

class ServerListActivity: ToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_normal_list)
        initToolbar(R.id.toolbar)

        val adapter = ServerLocationSpinner.LocationSpinnerAdapter(this)
        adapter.setServers(ServerLocationSpinner.SERVERS)
        adapter.setRecommendPosition(intent.getStringExtra("recommend"))
        adapter.setSelectedServerCode(intent.getStringExtra("selected"))
        // A missing maintained list passes null to the adapter; otherwise the codes become a set.
        adapter.updateMaintenanceServers(intent.getStringArrayListExtra("maintained")?.toHashSet())

        val listView: ListView = findViewById(R.id.list_view)
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            val server = adapter.getItem(position)
            // Taps on maintained servers are ignored and the list stays open.
            if (!server.maintained) {
                adapter.setSelectedServerCode(server.serverCode)
                // return the selected server after a short delay
                listView.postDelayed({
                    val result = Intent()
                    result.putExtra("selected", server.serverCode)
                    setResult(Activity.RESULT_OK, result)
                    finish()
                }, 150)
            }
        }

        val autoRegionRb = findViewById<SwitchCompat>(R.id.sw_auto_region)
        autoRegionRb.isChecked = SharedFileControl.getAutoSwitchRegion()
        autoRegionRb.setOnClickListener {
            // Saves the switch's new state on every click and turns off the auto region highlight
            // flag.
            SharedFileControl.setAutoSwitchRegion((it as SwitchCompat).isChecked)
            SharedFileControl.setNeedHighlightAutoRegion(false)
        }
    }

    companion object {
        /**
         * Request code that callers can use when starting this activity for a result.
         */
        const val REQ_SELECT_SERVER = 1000
    }
}
