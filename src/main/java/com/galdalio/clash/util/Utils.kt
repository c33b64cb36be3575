package com.galdalio.clash.util

import android.app.ActivityManager
import android.content.Context

/**
 * Input format checks and a lookup for running services.
 */
object Utils {
    fun isEmail(text: String): Boolean = Regex("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$").matches(text)

    /**
     * An optional plus followed by 7 to 15 digits. +1234567 passes, while 123456 and 123-4567
     * fail.
     */
    fun isPhoneNumber(text: String): Boolean = Regex("^\\+?\\d{7,15}$").matches(text)

    @Suppress("DEPRECATION")
    fun isServiceRunning(context: Context, service: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // From API 26 this list holds only this app's own services.
        return manager.getRunningServices(Int.MAX_VALUE).any { it.service.className == service.name }
    }
}
