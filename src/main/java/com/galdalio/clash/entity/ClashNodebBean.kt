package com.galdalio.clash.entity

/**
 * One entry of a subscription's `proxies:` list.
 */
class ClashNodebBean(
    val name: String? = null,
    val type: String? = null,
    val server: String? = null,
    val port: Int? = null
)
