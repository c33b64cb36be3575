/*
 * Picks an API host that answers before the app goes on. It probes the current host first, then
 * walks the saved router hosts, and rewrites the MMKV keys current_host and router_host, which
 * ApiClient and DialogDoMainChoose read.
 */
package com.galdalio.clash.act

import androidx.lifecycle.viewModelScope
import com.galdalio.clash.net.http.ApiClient
import com.galdalio.clash.vm.MainAtyVM
import com.tencent.mmkv.MMKV
import java.util.HashSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Finds an API host that answers: the current one, else the first saved router host.
 */
class SplashHelper(private val vm: MainAtyVM) {

    /**
     * Asks current_host for its host list and saves it as router_host. If current_host does not
     * answer, the saved router hosts are tried in turn and the first that answers becomes
     * current_host. cb gets whether a host answered, on an IO thread.
     */
    fun getHostWithFallback(cb: (Boolean) -> Unit) {
        vm.viewModelScope.launch(Dispatchers.IO) {
            val mmkv = MMKV.defaultMMKV()
            val currentHost = ApiClient.currentHost()
            val hosts = vm.getHostList(currentHost)
            if (hosts != null) {
                // The answering host's list replaces the saved one, so the next fallback walk uses
                // the newest hosts.
                mmkv.encode("router_host", hosts.toSet())
                cb(true)
                return@launch
            }
            val routerHosts = mmkv.decodeStringSet("router_host", HashSet()) ?: HashSet()
            for (host in routerHosts) {
                // The current host has just failed, so probing it again would only cost another
                // timeout.
                if (host == currentHost) {
                    continue
                }
                val list = vm.getHostList(host) ?: continue
                // current_host is written before cb runs, so requests made from cb already go to
                // the new host.
                mmkv.encode("current_host", host)
                mmkv.encode("router_host", list.toSet())
                cb(true)
                return@launch
            }
            cb(false)
        }
    }
}
