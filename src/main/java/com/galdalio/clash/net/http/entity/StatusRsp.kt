package com.galdalio.clash.net.http.entity

/**
 * Plain answer with a code and a message: connection status ping and stop, recorded hosts.
 */
class StatusRsp(val code: Int = 0, val msg: String? = null)
