/*
 * Gson fills it from the data of UploadParamData, and each credential stays null when it is
 * absent.
 */
package com.galdalio.clash.net.http.entity

/**
 * Temporary credentials for the crash-log upload.
 */
class ParamData(val credentials: Credentials? = null) {
    class Credentials(
        val accessKeyId: String? = null,
        val accessKeySecret: String? = null,
        val securityToken: String? = null
    )
}
