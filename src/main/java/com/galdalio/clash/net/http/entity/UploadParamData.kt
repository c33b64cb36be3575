package com.galdalio.clash.net.http.entity

/**
 * Log-upload parameters. code 1000 is success.
 */
class UploadParamData(val code: Int = 0, val data: ParamData? = null)
