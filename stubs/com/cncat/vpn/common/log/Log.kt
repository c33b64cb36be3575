// Stand-in for the VPN core API (com.cncat.vpn), which no registry serves: the members the app calls.
package com.cncat.vpn.common.log

object Log {
    private const val TAG = "ClashCore"

    fun d(message: String) {
        android.util.Log.d(TAG, message)
    }

    fun i(message: String) {
        android.util.Log.i(TAG, message)
    }
}
