/*
 * A single httpStatus stream carries the states of every request, so this tag is how a callback
 * tells them apart.
 */
package com.galdalio.clash.net.http

/**
 * The request an HttpStatus belongs to. The screens branch on it in their http callbacks.
 */
enum class HttpReqType {
    HEARTBEAT,
    CHECK_LOGIN,
    GET_AIRNODES,
    VIPSIGN,
    PHDOWNLOADURL,
    GetActivity,
    EXPENSES_RECORD,
    SelectNode,
    Report,
    UploadParameters,
    AppStartupStatus,
    AppStopStatus,
    AppUpStatus
}
