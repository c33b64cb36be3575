/*
 * Sets up the process at start. It keeps the application in a static field, prepares MMKV storage
 * and logging, starts following the VPN broadcasts and initialises BaiduAction. The companion also
 * offers a restart prompt that any activity can show.
 */
package com.galdalio.clash.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.baidu.mobads.action.BaiduAction
import com.galdalio.clash.R
import com.galdalio.clash.act.NewMainActivity
import com.galdalio.clash.conf.Constants
import com.galdalio.clash.remote.Remote
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV

class MainApplication : Application() {

    interface OnRestartButtonListener {
        fun cancelButton()

        fun enterButton()
    }

    companion object {
        /**
         * Set in onCreate and read by CommonUtils.getApp, which throws while it is still null.
         */
        var app: MainApplication? = null

        /**
         * 询问是否重启：确定时在新任务中重新打开启动页
         */
        fun restartApp(activity: Activity, listener: OnRestartButtonListener) {
            AlertDialog.Builder(activity)
                .setMessage(R.string.RestartApp)
                .setCancelable(false)
                .setPositiveButton(R.string.sure) { _, _ ->
                    listener.enterButton()
                    val intent = Intent(activity, NewMainActivity::class.java)
                    // CLEAR_TASK together with NEW_TASK drops every activity of the current task,
                    // so NewMainActivity starts alone as the root of a new task.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    activity.startActivity(intent)
                }
                .setNegativeButton(R.string.cancel) { _, _ -> listener.cancelButton() }
                .show()
        }
    }

    override fun onCreate() {
        super.onCreate()
        app = this
        // Must run before anything reads MMKV, for example ApiClient looking up the host and the
        // token.
        MMKV.initialize(this)
        Logger.clearLogAdapters()
        Logger.addLogAdapter(AndroidLogAdapter())
        Remote.broadcasts.register(this)
        BaiduAction.init(this, Constants.USER_ACTION_SET_ID, Constants.APP_SECRET_KEY)
    }
}
