/*
 * Base for the Robolectric tests: it starts an ApiServer per test, seeds MMKV as a logged-in
 * session aimed at it, and resets the static flags on NewMainActivity and NewAccFragment that
 * outlive a single screen. The helpers drive the UI by clicking views and idling the main looper,
 * and waitFor polls a condition because much of the app's work finishes off the main thread.
 * Dialog helpers find dialogs by the text they show.
 */
package com.galdalio.clash

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galdalio.clash.act.NewMainActivity
import com.galdalio.clash.fragment.NewAccFragment
import com.galdalio.clash.remote.Remote
import com.galdalio.server.ApiServer
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/**
 * Each test gets the API stand-in on a free local port and an account as the login screen
 * leaves it: token, username and current_host in MMKV.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val token = "test-token"
    lateinit var server: ApiServer
    /**
     * Read afresh on every use, so it always refers to the current default instance.
     */
    val mmkv: MMKV get() = MMKV.defaultMMKV()
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = ApiServer().start()
        server.createAccount(token, "tester")
        mmkv.encode("token", token)
        mmkv.encode("remember_username", "tester")
        mmkv.encode("current_host", server.url)
        // These statics are not tied to any one activity, so each is put back to its starting
        // value for every test.
        NewMainActivity.subUrl = null
        NewMainActivity.newUuid = null
        NewMainActivity.isSubbed = false
        NewMainActivity.hostsMem.clear()
        NewMainActivity.HEART_BEAT_FAILURE_COUNT = 0
        NewAccFragment.clashRunning = false
        NewAccFragment.isGlo = false
        // With a null prepare result VPN permission counts as held unless a test sets one.
        ShadowVpnService.setPrepareResult(null)
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /**
     * Billing is the stand-in's: a test's own call pays, and the app learns it through its own
     * check login, the accelerate page's expiry line. Returns that main screen.
     */
    fun paid(until: Long = System.currentTimeMillis() + 30L * 24 * 3600 * 1000, activity: NewMainActivity = openMain()): NewMainActivity {
        // The default until is 30 days ahead, 30 × 86,400,000 = 2,592,000,000 ms; tapping the
        // expiry line makes the app query the server, and MMKV holding exactly until proves the
        // new value was saved.
        server.setExpiry(token, until)
        click(activity, R.id.tvTimeEnter)
        waitFor("expiry learnt") { mmkv.decodeLong("vpn_valid_period") == until }
        return activity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (true) {
            // Idles the main looper before each check so posted work runs, and sleeps 20 ms
            // between polls so background threads can progress; after 15 000 ms check throws
            // IllegalStateException naming what was awaited.
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    fun openMain(): NewMainActivity {
        val activity = Robolectric.buildActivity(NewMainActivity::class.java).setup().get()
        // setup takes the activity to resumed, but the subscription is applied later, so tests
        // begin only once isSubbed is set.
        waitFor("subscription applied") { NewMainActivity.isSubbed }
        return activity
    }

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** Every activity started so far, oldest first; reading them empties the record. */
    fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed()

    /**
     * The newest started activity that names a component; implicit intents such as a home intent
     * are skipped, and the read drains the record.
     */
    fun startedClass(): String? = started().lastOrNull { it.component != null }?.component?.className

    /**
     * Collects TextViews depth-first in child order; Buttons extend TextView, so they are found
     * too.
     */
    fun texts(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The newest open dialog that shows text. */
    fun dialogWith(text: String): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { dialog ->
        dialog.isShowing && texts(dialog.window!!.decorView).any { it.text.toString() == text }
    }

    /** Clicks the view showing text in the newest open dialog that has it. */
    fun clickInDialog(text: String) {
        // Throws if no open dialog shows the text, or if that dialog has no such view.
        texts(dialogWith(text)!!.window!!.decorView).first { it.text.toString() == text }.performClick()
        idle()
    }

    fun running(value: Boolean) {
        // Sets the running flag in both places the app reads, so either check sees the VPN as on.
        NewAccFragment.clashRunning = value
        Remote.broadcasts.clashRunning = value
    }
}
