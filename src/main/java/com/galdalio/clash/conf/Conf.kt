/*
 * Names the log tag and the config file. Package a.b gives a.b.yaml, and a null context gives the
 * default name.
 */
package com.galdalio.clash.conf

import android.content.Context

object Conf {
    const val TAG = "GaldalioClash"

    /**
     * 本应用订阅的配置名
     */
    fun getClashConfName(context: Context?): String = (context?.packageName ?: "com.galdalio.clash") + ".yaml"
}
