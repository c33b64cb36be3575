/*
 * It runs the app once under the Robolectric test runner but prints results instead of asserting
 * them, so a person can see what a fresh paid-less account gets. The MMKV keys hold the token,
 * username and host that login would leave, and then the main activity is launched. After that it
 * runs the main looper for five seconds while the server's threads answer. Last, it prints the
 * main screen's labels and the text of every dialog still showing.
 */
package com.galdalio.clash

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galdalio.clash.act.NewMainActivity
import com.galdalio.server.ApiServer
import com.tencent.mmkv.MMKV
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app: the API stand-in on a local port, an account as the login screen leaves it, then
 * the launcher activity; prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // The api.port property fixes the port, and the default 0 lets the system pick a free one.
        val server = ApiServer().start(System.getProperty("api.port", "0").toInt())
        server.createAccount("start-token", "newuser")
        val mmkv = MMKV.defaultMMKV()
        mmkv.encode("token", "start-token")
        mmkv.encode("remember_username", "newuser")
        mmkv.encode("current_host", server.url)
        println("API stand-in at ${server.url}")

        val activity = Robolectric.buildActivity(NewMainActivity::class.java).setup().get()
        // The loop runs for the full five seconds and does not stop early on any condition.
        val deadline = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < deadline) {
            // idle() runs what the app has posted to the main looper, and the sleep lets the HTTP
            // answers arrive between passes.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        fun text(id: Int) = activity.findViewById<TextView>(id).text
        println("username: " + text(R.id.tv_username))
        println("expiry:   " + text(R.id.tv_expire_date))
        println("account:  " + text(R.id.tvTemporaryAccount))
        println("version:  " + text(R.id.tvVersion))
        println("accelerate page: " + activity.findViewById<TextView>(R.id.tvTimeEnter).text +
            " / " + activity.findViewById<TextView>(R.id.tvShow).text)
        // Only dialogs still showing are printed, so ones already dismissed are left out.
        ShadowDialog.getShownDialogs().filter(Dialog::isShowing).forEach { dialog ->
            println("dialog:   " + texts(dialog.window!!.decorView).joinToString(" | "))
        }
        server.stop()
    }

    /**
     * Collects text depth-first in child order, and views that are not text views or groups add
     * nothing.
     */
    private fun texts(view: View): List<CharSequence> = when (view) {
        is TextView -> listOf(view.text)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
