package com.galdalio.clash.net.http.entity

/**
 * Heartbeat answer: 0 for a valid session, -2 or -4 when the account is no longer valid.
 */
class HeartBeatRsp(val code: Int = 0)
