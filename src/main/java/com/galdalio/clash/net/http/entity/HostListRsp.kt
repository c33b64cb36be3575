package com.galdalio.clash.net.http.entity

/**
 * The host list a server offers. code 200 is success.
 */
class HostListRsp(val code: Int = 0, val data: List<String>? = null)
