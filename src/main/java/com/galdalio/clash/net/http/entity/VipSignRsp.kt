/*
 * code is a string, so success is the text 1000. signGiftmins stays null when there is no data.
 */
package com.galdalio.clash.net.http.entity

/**
 * Daily sign-in answer. code "1000" is success, any other code comes with a message.
 */
class VipSignRsp(val code: String? = null, val message: String? = null, val data: Data? = null) {
    class Data(val signGiftmins: Int? = null)
}
