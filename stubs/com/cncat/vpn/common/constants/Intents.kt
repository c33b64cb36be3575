// Stand-in for the VPN core API (com.cncat.vpn), which no registry serves: the members the app calls.
package com.cncat.vpn.common.constants

object Intents {
    const val ACTION_CLASH_STARTED = "com.cncat.vpn.intent.action.CLASH_STARTED"
    const val ACTION_CLASH_STOPPED = "com.cncat.vpn.intent.action.CLASH_STOPPED"
    const val ACTION_CLASH_REQUEST_STOP = "com.cncat.vpn.intent.action.CLASH_REQUEST_STOP"
    const val ACTION_Glo_Mode = "com.cncat.vpn.intent.action.GLO_MODE"
    const val ACTION_OVERRIDE_CHANGED = "com.cncat.vpn.intent.action.OVERRIDE_CHANGED"
}
