/*
 * Starts the VPN service once the user has granted VPN permission, and stops it by a broadcast.
 */
package com.galdalio.clash.util

import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.cncat.vpn.common.constants.Intents
import com.cncat.vpn.service.ClashService

/**
 * Returns the VPN permission intent while one is needed; else starts the VPN service and returns
 * null.
 */
fun startClashService(context: Context): Intent? {
    val vpnRequest = VpnService.prepare(context)
    // A non-null result means consent is missing. The caller launches this intent and calls again
    // after approval.
    if (vpnRequest != null) return vpnRequest
    context.startService(Intent(context, ClashService::class.java))
    return null
}

fun stopClashService(context: Context) {
    // setPackage keeps the stop request inside this app.
    context.sendBroadcast(Intent(Intents.ACTION_CLASH_REQUEST_STOP).setPackage(context.packageName))
}
