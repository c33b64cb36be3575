// Stand-in for the VPN core API (com.cncat.vpn), which no registry serves: the members the app calls.
package com.cncat.vpn.service.model

import java.util.UUID

data class Profile(
    val uuid: UUID,
    val name: String,
    val type: Type,
    val source: String,
    val interval: Long,
    val active: Boolean
) {
    enum class Type { Url }
}
