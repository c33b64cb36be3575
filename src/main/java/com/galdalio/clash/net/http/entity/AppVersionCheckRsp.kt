package com.galdalio.clash.net.http.entity

/**
 * Answer to the order report: code 200 when the order was reported.
 */
class AppVersionCheckRsp(val code: Int = 0)
