/*
 * Both fields may be null. DialogNotice needs a notice but accepts a missing downloadUrl.
 */
package com.galdalio.clash.net.http.entity

/**
 * Notice with the app's download URL. code 1000 is success.
 */
class PhDownloadUrlRsp(val code: Int = 0, val data: Data? = null) {
    class Data(val notice: String? = null, val downloadUrl: String? = null)
}
