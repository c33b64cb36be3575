/*
 * In get_Node_Other each download ends in one of these calls, made on an IO thread.
 */
package com.galdalio.clash.listener

import okhttp3.Response

/**
 * Result of a download: suc with the parsed object, faild for a non-2xx answer, err when the
 * request or the parsing threw.
 */
interface AsyncCallBackListener {
    fun suc(obj: Any?)

    fun err(msg: String, e: Exception?)

    fun faild(rsp: Response)
}
