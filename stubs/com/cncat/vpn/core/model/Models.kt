// Stand-in for the VPN core API (com.cncat.vpn), which no registry serves: the members the app calls.
package com.cncat.vpn.core.model

class TunnelState {
    enum class Mode { Global, Rule }
}

class ConfigurationOverride(var mode: TunnelState.Mode? = null)

class LogMessage(val message: String)

class FetchStatus(val args: List<String>, val progress: Int)
