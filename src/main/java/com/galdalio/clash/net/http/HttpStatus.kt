/*
 * The class is sealed, so HttpObserver's when covers all three cases without an else. rsp is Any?,
 * so receivers cast it according to reqType.
 */
package com.galdalio.clash.net.http

/**
 * State of one request: Loading when it starts, then Success with the parsed answer or Failure
 * with a message.
 */
sealed class HttpStatus(val reqType: HttpReqType) {
    class Loading(reqType: HttpReqType) : HttpStatus(reqType)

    class Success(reqType: HttpReqType, val rsp: Any?) : HttpStatus(reqType)

    class Failure(reqType: HttpReqType, val msg: String?) : HttpStatus(reqType)
}
