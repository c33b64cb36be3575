// Stand-in for the VPN core API (com.cncat.vpn), which no registry serves: the members the app calls.
package com.cncat.vpn.core

object Clash {
    enum class OverrideSlot { Session }
}
