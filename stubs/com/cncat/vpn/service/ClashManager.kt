// Stand-in for the VPN core API (com.cncat.vpn), which no registry serves: the members the app calls.
// The session override and the selector choices live here; the proxy groups come from the active
// profile's kept configuration, and the core's log lines go to the one log observer.
package com.cncat.vpn.service

import android.content.Context
import com.cncat.vpn.core.Clash
import com.cncat.vpn.core.model.ConfigurationOverride
import com.cncat.vpn.core.model.LogMessage
import com.cncat.vpn.core.model.TunnelState
import com.cncat.vpn.service.remote.IClashManager
import com.cncat.vpn.service.remote.ILogObserver

class ClashManager(context: Context) : IClashManager {
    private val context = context.applicationContext

    companion object {
        private var observer: ILogObserver? = null
        private var session = ConfigurationOverride()

        fun selections(context: Context) = context.getSharedPreferences("cncat.selector", Context.MODE_PRIVATE)

        fun log(message: String) {
            observer?.newItem(LogMessage(message))
        }
    }

    override fun setLogObserver(observer: ILogObserver?) {
        Companion.observer = observer
    }

    override fun queryOverride(slot: Clash.OverrideSlot) = ConfigurationOverride(session.mode)

    override fun patchOverride(slot: Clash.OverrideSlot, configuration: ConfigurationOverride) {
        session = ConfigurationOverride(configuration.mode)
    }

    override fun patchSelector(group: String, name: String): Boolean =
        selections(context).edit().putString(group, name).commit()

    override fun queryProxyGroupNames(excludeNotSelectable: Boolean): List<String> {
        @Suppress("UNCHECKED_CAST")
        val groups = (ProfileManager.activeConfig(context)?.get("proxy-groups") as? List<Map<String, Any?>>).orEmpty()
            .filter { !excludeNotSelectable || it["type"] == "select" }
            .map { it["name"].toString() }
        return if (session.mode == TunnelState.Mode.Global) listOf("GLOBAL") + groups else groups
    }
}
