// Stand-in for the VPN core API (com.cncat.vpn), which no registry serves: the members the app calls.
// The tunnel is a device and is not rebuilt: this plain VPN service, once started on the active
// profile, reports itself started to this package, logs the host of the node it would use, and
// on a stop request stops and reports itself stopped.
package com.cncat.vpn.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import com.cncat.vpn.common.constants.Intents

class ClashService : VpnService() {
    private var stopReceiver: BroadcastReceiver? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (stopReceiver != null) return START_STICKY
        val config = ProfileManager.activeConfig(this)
        if (config == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                unregisterReceiver(this)
                stopReceiver = null
                sendBroadcast(Intent(Intents.ACTION_CLASH_STOPPED).setPackage(packageName))
                stopSelf()
            }
        }
        val filter = IntentFilter(Intents.ACTION_CLASH_REQUEST_STOP)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
        stopReceiver = receiver
        sendBroadcast(Intent(Intents.ACTION_CLASH_STARTED).setPackage(packageName))
        @Suppress("UNCHECKED_CAST")
        val proxies = (config["proxies"] as? List<Map<String, Any?>>).orEmpty()
        val selected = ClashManager.selections(this).getString("GLOBAL", null)
        val node = proxies.firstOrNull { it["name"] == selected } ?: proxies.firstOrNull()
        node?.get("server")?.let { ClashManager.log(it.toString()) }
        return START_STICKY
    }
}
