// Stand-in for the VPN core API (com.cncat.vpn), which no registry serves: the members the app calls.
package com.cncat.vpn.service.remote

import com.cncat.vpn.core.Clash
import com.cncat.vpn.core.model.ConfigurationOverride
import com.cncat.vpn.core.model.FetchStatus
import com.cncat.vpn.core.model.LogMessage
import com.cncat.vpn.service.model.Profile
import java.util.UUID

interface IProfileManager {
    fun create(type: Profile.Type, name: String): UUID
    fun queryAll(): List<Profile>
    fun queryByUUID(uuid: UUID): Profile?
    fun queryActive(): Profile?
    fun setActive(profile: Profile)
    fun delete(uuid: UUID)
    fun patch(uuid: UUID, name: String, source: String, interval: Long)
    suspend fun commit(uuid: UUID, callback: ((FetchStatus) -> Unit)? = null)
    suspend fun update(uuid: UUID)
}

interface IClashManager {
    fun setLogObserver(observer: ILogObserver?)
    fun queryOverride(slot: Clash.OverrideSlot): ConfigurationOverride
    fun patchOverride(slot: Clash.OverrideSlot, configuration: ConfigurationOverride)
    fun patchSelector(group: String, name: String): Boolean
    fun queryProxyGroupNames(excludeNotSelectable: Boolean): List<String>
}

interface ILogObserver {
    fun newItem(log: LogMessage)
}

// Across a process the core hands out binder proxies; in one process the manager is its own.
fun IProfileManager.wrap(): IProfileManager = this

fun IClashManager.wrap(): IClashManager = this
