/*
 * Gson fills it from JSON, and fields missing from the answer keep these defaults.
 */
package com.galdalio.clash.entity

/**
 * Check-login answer: code 0 with the expiry, -2 when the token is unknown.
 */
class CheckLoginRsp(val code: Int = 0, val data: Data? = null) {
    class Data(val vpnExpireTime: Long = 0L, val expired: Boolean? = null)
}
