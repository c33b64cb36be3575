/*
 * One receiver lives for the whole process. MainApplication registers it, and it keeps
 * clashRunning in step with the VPN start and stop broadcasts.
 */
package com.galdalio.clash.remote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.cncat.vpn.common.constants.Intents

/**
 * Follows the VPN service's broadcasts for the whole process.
 */
object Remote {
    val broadcasts = Broadcasts()

    class Broadcasts : BroadcastReceiver() {
        // This is only as current as the last broadcast. It reads false after register even if the
        // VPN is already running, until a start broadcast arrives.
        var clashRunning = false

        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intents.ACTION_CLASH_STARTED -> clashRunning = true
                Intents.ACTION_CLASH_STOPPED -> clashRunning = false
            }
        }

        fun register(context: Context) {
            clashRunning = false
            val filter = IntentFilter(Intents.ACTION_CLASH_STARTED)
            filter.addAction(Intents.ACTION_CLASH_STOPPED)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 the receiver is registered as not exported, so no other app's
                // broadcasts reach it.
                context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(this, filter)
            }
        }
    }
}
