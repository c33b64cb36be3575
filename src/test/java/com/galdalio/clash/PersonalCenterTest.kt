/*
 * The tests open the personal-centre screen through Robolectric and click its rows. They check the
 * results in server state, MMKV keys, toasts, dialogs, the clipboard and the activities started.
 * Requests to the server finish off the main thread, so each network effect is polled with waitFor
 * before it is asserted, not checked right after the click. The profile store reaches the screen
 * through the static NewMainActivity.profileBinder. A test that needs the store sets that binder
 * before it clicks, and the initialise test clears it on purpose.
 */
package com.galdalio.clash

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import com.cncat.vpn.service.ProfileManager
import com.cncat.vpn.service.model.Profile
import com.cncat.vpn.service.remote.wrap
import com.galdalio.clash.act.ActivityActivity
import com.galdalio.clash.act.ChangeNodeActivity
import com.galdalio.clash.act.LoginActivity
import com.galdalio.clash.act.MemberRechargeActivity
import com.galdalio.clash.act.NewMainActivity
import com.galdalio.clash.act.PersonalCenterActivity
import com.galdalio.clash.act.SettingActivity
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.webview.CustomerServiceWebView
import com.galdalio.server.ApiServer
import java.text.SimpleDateFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PersonalCenterTest : AppTest() {

    /**
     * setup() takes the activity through create, start and resume, so its views exist and its
     * first requests are under way before a test clicks anything.
     */
    private fun open() = Robolectric.buildActivity(PersonalCenterActivity::class.java).setup().get()

    /**
     * wrap returns the manager itself here, so the store the test queries is the same one the
     * screen sees through the static binder.
     */
    private fun binder() = ProfileManager(app).wrap().also { NewMainActivity.profileBinder = it }

    @Test
    fun openShowsTheAccount() {
        // Adding 3,600,000 ms puts the expiry one hour ahead, so the account counts as paid for
        // the whole test.
        val until = System.currentTimeMillis() + 3600_000
        val main = paid(until)
        // Waits until the screen that paid returns shows its account label, so this screen opens
        // only after that one has loaded.
        waitFor("main screen's records") { text(main, R.id.tvTemporaryAccount) == "Temporary account" }
        // With the language set to Chinese, the expiry line is expected in the yyyy年MM月dd日 HH:mm
        // pattern that is asserted below.
        mmkv.encode("languageInfo", "中文")
        // A new record starts with reportFlag null, and the server sets it to true when the app
        // reports order 9.
        server.addExpenseRecord(token, 9)
        // /api/node/show then answers countryFlag true, and the test expects that answer to make
        // the location row visible.
        server.countryFlag = true
        val activity = open()
        waitFor("order reported") { server.expenseRecords(token)[0].reportFlag == true }
        waitFor("location row") { activity.findViewById<View>(R.id.clLocation).visibility == View.VISIBLE }
        assertEquals("tester", text(activity, R.id.tv_username))
        assertEquals("Expires:" + SimpleDateFormat("yyyy年MM月dd日 HH:mm").format(until), text(activity, R.id.tv_expire_date))
        assertEquals("VIP member", text(activity, R.id.tvTemporaryAccount))
        assertEquals("Version: 1.0.4.7.release.8585", text(activity, R.id.tvVersion))
    }

    @Test
    fun chosenNodeIsPassedBackOnlyWhileTheVpnIsStopped() {
        val activity = open()
        // The account is still unpaid here, so the row answers with a toast instead of opening the
        // node list.
        click(activity, R.id.clLocation)
        assertEquals("Account expired", toast())
        paid()
        click(activity, R.id.clLocation)
        // The node list is opened for a result, so the reply goes back through receiveResult
        // below.
        val choose = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(ChangeNodeActivity::class.java.name, choose.component!!.className)
        val result = Intent().putExtra("select_node_name", "JP-01")
        // While the VPN counts as running, a chosen node is not passed back and the screen stays
        // open.
        running(true)
        // The result code is 2, and the extra is what the node list would return.
        shadowOf(activity).receiveResult(choose, 2, result)
        assertFalse(activity.isFinishing)
        running(false)
        // Once the VPN is stopped, the same result finishes the screen and hands code 2 and the
        // node name on unchanged.
        shadowOf(activity).receiveResult(choose, 2, result)
        assertTrue(activity.isFinishing)
        assertEquals(2, shadowOf(activity).resultCode)
        assertEquals("JP-01", shadowOf(activity).resultIntent.getStringExtra("select_node_name"))
    }

    @Test
    fun signInAndCopyUsername() {
        // The toast text carries the gift size, so a value other than the server's default of 30
        // shows it is taken from the answer.
        server.signGiftMinutes = 45
        val activity = open()
        click(activity, R.id.clSing)
        waitFor("gift toast") { toast() == "Signed in: 45 minutes added" }
        // A second sign-in on the same day gets code 1001 from the server, and its message appears
        // in the failure toast.
        click(activity, R.id.clSing)
        waitFor("failure toast") { toast() == "Sign-in failed: Already signed in today" }
        // A click on the username copies it to the system clipboard.
        click(activity, R.id.tv_username)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("tester", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun rowsOpenTheirScreens() {
        val activity = open()
        // The key is written after the screen opened, so the message row reads it when clicked
        // rather than when created.
        mmkv.encode("have_read", "Last notice")
        click(activity, R.id.clMessage)
        assertNotNull(dialogWith("Last notice"))
        // These rows start their screens with a plain start, which startedClass reads back.
        for ((row, screen) in listOf(
            R.id.clActivity to ActivityActivity::class.java,
            R.id.clCustomerService to CustomerServiceWebView::class.java,
            R.id.clMore to SettingActivity::class.java
        )) {
            click(activity, row)
            assertEquals(screen.name, startedClass())
        }
        // Recharge is started for a result, and the screen finishes itself as it leaves.
        click(activity, R.id.clRecharge)
        assertEquals(MemberRechargeActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
        assertTrue(activity.isFinishing)
        // A fresh screen is needed because the first one is already finishing.
        val other = open()
        click(other, R.id.aivBack)
        assertTrue(other.isFinishing)
    }

    @Test
    fun initialiseDeletesEveryProfileThenSetsTheSubscription() {
        paid()
        NewMainActivity.subUrl = server.subscriptionUrl(token)
        // With no binder, the first click has no profile store, and the loading dialog must still
        // close.
        NewMainActivity.profileBinder = null
        val activity = open()
        click(activity, R.id.clInitAccount)
        waitFor("loading hidden without the profile service") { dialogWith("Initialising…") == null }
        // An extra profile with another name shows that initialising removes every profile, not
        // only its own.
        binder().create(Profile.Type.Url, "other")
        click(activity, R.id.clInitAccount)
        waitFor("reset") { toast() == "Initialisation complete" }
        // single() fails unless exactly one profile is left.
        val profile = NewMainActivity.profileBinder!!.queryAll().single()
        // The profile left has the app's config name and the account's subscription URL as its
        // source.
        assertEquals(Conf.getClashConfName(app), profile.name)
        assertEquals(server.subscriptionUrl(token), profile.source)
    }

    @Test
    fun switchSourceFallsBackToASavedHostAndRestarts() {
        // A server that is started and then stopped gives a URL whose port no longer answers, so
        // the current host fails.
        val down = ApiServer().start()
        down.stop()
        mmkv.encode("current_host", down.url)
        // The saved host set holds the one working server for the screen to fall back to.
        mmkv.encode("router_host", setOf(server.url))
        val activity = open()
        click(activity, R.id.clSwitchChange)
        waitFor("domain dialog") { dialogWith(server.url) != null }
        // The current host has already been switched to the working saved host before anything is
        // picked in the dialog.
        assertEquals(server.url, mmkv.decodeString("current_host"))
        clickInDialog(server.url)
        clickInDialog("OK")
        // Choosing a host and confirming restarts the main screen.
        val restart = started().last()
        assertEquals(NewMainActivity::class.java.name, restart.component!!.className)
        // The mask checks only that CLEAR_TASK is set, so other flags may be on as well.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }

    @Test
    fun exitDeletesEveryProfileAndLogsOut() {
        val profiles = binder()
        // One profile uses the app's config name and one does not, and exit must delete both.
        profiles.create(Profile.Type.Url, Conf.getClashConfName(app))
        profiles.create(Profile.Type.Url, "other")
        val activity = open()
        click(activity, R.id.centExit)
        // The token is removed at once on exit, while the profiles are deleted in the background
        // and are awaited last.
        assertNull(mmkv.decodeString("token"))
        assertEquals(LoginActivity::class.java.name, startedClass())
        waitFor("profiles deleted") { profiles.queryAll().isEmpty() }
    }
}
