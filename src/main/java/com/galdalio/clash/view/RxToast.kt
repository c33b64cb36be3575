package com.galdalio.clash.view

import android.widget.Toast
import com.galdalio.clash.util.CommonUtils

/**
 * info, error and success all show the same short toast through the application context.
 */
object RxToast {
    fun info(msg: String) = show(msg)

    fun error(msg: String) = show(msg)

    fun success(msg: String) = show(msg)

    private fun show(msg: String) {
        Toast.makeText(CommonUtils.getApp(), msg, Toast.LENGTH_SHORT).show()
    }
}
