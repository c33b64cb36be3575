package com.galdalio.clash.util

import android.app.Application
import com.galdalio.clash.app.MainApplication

/**
 * Returns MainApplication.app, and the !! throws if MainApplication.onCreate has not run yet.
 */
object CommonUtils {
    fun getApp(): Application = MainApplication.app!!
}
