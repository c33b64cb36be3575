// Stand-in for the Baidu ad attribution SDK (com.baidu.mobads.action), an ad service that no
// registry serves and that is not rebuilt here: it only logs what the app reports.
package com.baidu.mobads.action

import android.content.Context
import android.util.Log

object BaiduAction {
    private const val TAG = "BaiduAction"

    @JvmStatic
    fun init(context: Context, userActionSetId: Long, appSecretKey: String) {
        Log.d(TAG, "init set $userActionSetId")
    }

    @JvmStatic
    fun logAction(action: String) {
        Log.d(TAG, "logAction $action")
    }
}
