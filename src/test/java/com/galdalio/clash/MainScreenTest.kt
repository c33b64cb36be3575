/*
 * Exercises the rest of NewMainActivity, meaning its rows, menu and background work, against the
 * server AppTest prepares. Each test opens the screen through openMain, or builds it directly when
 * the subscription will never apply, then taps a row. It then checks what follows: a toast, a
 * dialog, the next started activity, MMKV keys, the server's records or the profiles held by the
 * static profileBinder. Heartbeat timing is driven by advancing the main looper's clock, while
 * network results are polled with waitFor.
 */
package com.galdalio.clash

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import com.cncat.vpn.common.constants.Intents
import com.cncat.vpn.service.ClashManager
import com.cncat.vpn.service.ProfileManager
import com.cncat.vpn.service.model.Profile
import com.cncat.vpn.service.remote.wrap
import com.galdalio.clash.act.ActivityActivity
import com.galdalio.clash.act.BandPhoneActivity
import com.galdalio.clash.act.ChangeNodeActivity
import com.galdalio.clash.act.LoginActivity
import com.galdalio.clash.act.MemberRechargeActivity
import com.galdalio.clash.act.NewMainActivity
import com.galdalio.clash.act.PersonalCenterActivity
import com.galdalio.clash.act.SettingActivity
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.vm.MainAtyVM
import com.galdalio.clash.webview.CustomerServiceWebView
import com.galdalio.server.ApiServer
import java.io.File
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

class MainScreenTest : AppTest() {

    /**
     * Reads every profile through the static binder the screen bound; the !! throws if that binder
     * is null.
     */
    private fun appProfiles() = NewMainActivity.profileBinder!!.queryAll()

    private fun crashLog(activity: Activity): File {
        // Registers an external storage directory so getExternalFilesDir returns a path, then
        // names crash.txt under CrashLog, the file the upload row is tested against.
        ShadowEnvironment.addExternalDir("external")
        return File(activity.getExternalFilesDir("CrashLog"), "crash.txt")
    }

    @Test
    fun openShowsTheAccountAndAppliesTheSubscription() {
        // An expense record and the countryFlag switch make opening the screen report the order
        // and show the location row.
        server.addExpenseRecord(token, 7)
        server.countryFlag = true
        val activity = openMain()
        waitFor("order reported") { server.expenseRecords(token)[0].reportFlag == true }
        waitFor("location row") { activity.findViewById<View>(R.id.clLocation).visibility == View.VISIBLE }
        assertEquals("tester", text(activity, R.id.tv_username))
        // No paid call, so the account shows as expired.
        assertEquals("Expires:Account expired", text(activity, R.id.tv_expire_date))
        assertEquals("VIP member", text(activity, R.id.tvTemporaryAccount))
        assertEquals("Version: 1.0.4.7.release.8585", text(activity, R.id.tvVersion))
        // The subscription applied at open must be the active profile, pointing at this account's
        // URL.
        val active = NewMainActivity.profileBinder!!.queryActive()!!
        assertEquals(server.subscriptionUrl(token), active.source)
        waitFor("notice") { dialogWith(server.notice) != null }
    }

    @Test
    fun heartbeatAnsweredMinusTwoLogsOut() {
        // The screen is built directly because the subscription never applies for an unknown
        // token; the rejected heartbeat must finish it, clear the token and open LoginActivity.
        mmkv.encode("token", "unknown")
        val activity = Robolectric.buildActivity(NewMainActivity::class.java).setup().get()
        waitFor("logout") { activity.isFinishing }
        assertNull(mmkv.decodeString("token"))
        assertEquals(LoginActivity::class.java.name, startedClass())
    }

    @Test
    fun heartbeatFailuresCountUntilTheSixthLogsOut() {
        val activity = openMain()
        fun beat(done: () -> Boolean) {
            // Each beat advances the main looper by one HEART_BEAT_INTERVAL to fire the next
            // heartbeat, then polls for the expected result.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainAtyVM.HEART_BEAT_INTERVAL))
            waitFor("heartbeat", done)
        }
        server.stop()
        // One failure and then a success take the counter to 1 and back to 0, so only consecutive
        // failures add up; restarting on the same port keeps current_host valid.
        beat { NewMainActivity.HEART_BEAT_FAILURE_COUNT == 1 }
        server.start(server.port)
        beat { NewMainActivity.HEART_BEAT_FAILURE_COUNT == 0 }
        server.stop()
        // Five failures in a row leave the screen open, and the sixth finishes it and opens
        // LoginActivity.
        for (failures in 1..5) beat { NewMainActivity.HEART_BEAT_FAILURE_COUNT == failures }
        assertFalse(activity.isFinishing)
        beat { activity.isFinishing }
        assertEquals(LoginActivity::class.java.name, startedClass())
    }

    @Test
    fun noticeIsRecordedWhenReadAndTheMessageRowShowsIt() {
        val activity = openMain()
        waitFor("notice") { dialogWith(server.notice) != null }
        clickInDialog("Read")
        // Reading saves the notice text under have_read; the message row then reopens the same
        // dialog even though it was read.
        assertEquals(server.notice, mmkv.decodeString("have_read"))
        assertNull(dialogWith(server.notice))
        click(activity, R.id.clMessage)
        clickInDialog("Read")
        assertNull(dialogWith(server.notice))
    }

    @Test
    fun activityDialogRechargesAndTheRowOpensActivities() {
        val activity = openMain()
        // The server's activityContent makes the dialog appear at open; Recharge leads to
        // MemberRechargeActivity and the row to ActivityActivity.
        waitFor("activity dialog") { dialogWith(server.activityContent!!) != null }
        clickInDialog("Recharge")
        assertEquals(MemberRechargeActivity::class.java.name, startedClass())
        click(activity, R.id.clActivity)
        assertEquals(ActivityActivity::class.java.name, startedClass())
    }

    @Test
    fun returnFromRechargeSavesALaterExpiryThenOffersBinding() {
        val activity = openMain()
        click(activity, R.id.clTopUp)
        val recharge = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MemberRechargeActivity::class.java.name, recharge.component!!.className)
        // Sixty days ahead: 60 × 86,400,000 = 5,184,000,000 ms, beyond Int range, hence the Long
        // first factor.
        val later = System.currentTimeMillis() + 60L * 24 * 3600 * 1000
        server.setExpiry(token, later)
        // An OK result from recharge runs the login check, which saves the new expiry, updates the
        // label, toasts and then offers phone or email binding.
        shadowOf(activity).receiveResult(recharge, Activity.RESULT_OK, null)
        waitFor("login checked") { mmkv.decodeLong("vpn_valid_period") == later }
        val shown = SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH).format(later)
        assertEquals("Expires:$shown", text(activity, R.id.tv_expire_date))
        assertEquals("Account information updated", toast())
        assertNotNull(dialogWith("Bind a phone number or email to keep your account safe."))
    }

    @Test
    fun failedLoginCheckToastsAndAnUnknownTokenLogsOut() {
        val activity = openMain()
        click(activity, R.id.clTopUp)
        val recharge = shadowOf(activity).nextStartedActivityForResult.intent
        // With the server down the check only toasts Query failed and the screen stays open;
        // restarting on the same port keeps current_host valid for the second try.
        server.stop()
        shadowOf(activity).receiveResult(recharge, Activity.RESULT_OK, null)
        waitFor("failure toast") { toast() == "Query failed" }
        server.start(server.port)
        mmkv.encode("token", "unknown")
        shadowOf(activity).receiveResult(recharge, Activity.RESULT_OK, null)
        waitFor("logout") { activity.isFinishing }
        val login = started().last()
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // Masking the flags with FLAG_ACTIVITY_CLEAR_TASK isolates that bit, so the login intent
        // must carry it.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }

    @Test
    fun locationIsRefusedWhileExpiredElseTheChosenNodeIsShownAndUsed() {
        val activity = openMain()
        click(activity, R.id.clLocation)
        // While expired the row only toasts; paid then unlocks the chooser on the same screen.
        assertEquals("Account expired", toast())
        paid(activity = activity)
        click(activity, R.id.clLocation)
        val choose = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(ChangeNodeActivity::class.java.name, choose.component!!.className)
        // The chooser receives the active profile's uuid, kept in newUuid, as current_node.
        assertEquals(NewMainActivity.newUuid, choose.getStringExtra("current_node"))
        // The chooser replies with result code 2, and both labels must show the node name as soon
        // as the result is delivered.
        shadowOf(activity).receiveResult(choose, 2, Intent().putExtra("select_node_name", "JP-01"))
        assertEquals("JP-01", text(activity, R.id.tvLocation))
        assertEquals("JP-01", text(activity, R.id.tvNetStr))
    }

    @Test
    fun signInGivesMinutesOnceADay() {
        server.signGiftMinutes = 45
        val activity = openMain()
        click(activity, R.id.clSing)
        waitFor("gift toast") { toast() == "Signed in: 45 minutes added" }
        click(activity, R.id.clSing)
        // A second sign-in the same day is refused; the prefix Sign-in failed: with its trailing
        // space is 16 characters, so a length over 16 requires a reason after it.
        waitFor("failure toast") { toast()?.startsWith("Sign-in failed: ") == true && toast()!!.length > 16 }
    }

    @Test
    fun usernameIsCopiedToTheClipboard() {
        val activity = openMain()
        click(activity, R.id.tv_username)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("tester", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Copied to the clipboard", toast())
    }

    @Test
    fun bindAccountChoosesPhoneOrEmail() {
        val activity = openMain()
        click(activity, R.id.clBindAccount)
        // The row opens a first dialog and then a choice; Bind phone starts BandPhoneActivity with
        // isPhone true.
        clickInDialog("Bind account")
        clickInDialog("Bind phone")
        val bind = started().last()
        assertEquals(BandPhoneActivity::class.java.name, bind.component!!.className)
        assertTrue(bind.getBooleanExtra("isPhone", false))
    }

    @Test
    fun bindAccountRowIsHiddenForAnEmailOrPhoneUsername() {
        // For a username with an at-sign, or one with a leading plus and digits, the row must be
        // GONE straight after setup, without waiting for the subscription.
        for (username in listOf("tester@example.com", "+8613800138000")) {
            mmkv.encode("remember_username", username)
            val activity = Robolectric.buildActivity(NewMainActivity::class.java).setup().get()
            assertEquals(View.GONE, activity.findViewById<View>(R.id.clBindAccount).visibility)
        }
    }

    @Test
    fun initialiseIsRefusedWhileExpiredRunningOrBeforeTheSubscription() {
        val activity = openMain()
        // The guards are checked in order (expiry, then the running flag, then a null subUrl), and
        // each case is set up so the earlier guards pass.
        click(activity, R.id.clInitAccount)
        assertEquals("Account expired", toast())
        paid(activity = activity)
        running(true)
        click(activity, R.id.clInitAccount)
        assertEquals("请关闭加速后在进行初始化操作", toast())
        running(false)
        NewMainActivity.subUrl = null
        click(activity, R.id.clInitAccount)
        assertEquals("Too fast, please try again shortly", toast())
    }

    @Test
    fun initialiseClearsTheNodeChoiceAndResetsTheProfiles() {
        val activity = paid()
        val binder = NewMainActivity.profileBinder
        // With no profile binder the initialise tap must still hide its loading dialog; the binder
        // is then restored for the real reset.
        NewMainActivity.profileBinder = null
        click(activity, R.id.clInitAccount)
        waitFor("loading hidden without the profile service") { dialogWith("Initialising…") == null }
        NewMainActivity.profileBinder = binder
        mmkv.encode("node_select_name_key", "JP-01")
        NewMainActivity.profileBinder!!.create(Profile.Type.Url, "other")
        click(activity, R.id.clInitAccount)
        // Reset removes the extra profile and the saved node name, leaving one active profile on
        // the subscription URL.
        waitFor("reset") { toast() == "Initialisation complete" }
        assertNull(mmkv.decodeString("node_select_name_key"))
        val profile = appProfiles().single()
        assertEquals(server.subscriptionUrl(token), profile.source)
        assertTrue(profile.active)
    }

    @Test
    fun initialiseGivesUpOnASourceThatDoesNotAnswerAfterEightSeconds() {
        val activity = paid()
        // ServerSocket(0) binds a free port and never accepts, so a request to it gets no answer;
        // use closes the socket afterwards.
        ServerSocket(0).use { silent ->
            NewMainActivity.subUrl = "http://127.0.0.1:${silent.localPort}/sub"
            val tapped = System.currentTimeMillis()
            click(activity, R.id.clInitAccount)
            assertNotNull(dialogWith("Initialising…"))
            waitFor("timeout toast") { toast() == "Initialisation timed out" }
            // Elapsed time must fall between 8000 and 10000 ms: the eight-second limit plus up to
            // two seconds for polling and the toast.
            assertTrue(System.currentTimeMillis() - tapped in 8000L..10000L)
            assertNull(dialogWith("Initialising…"))
        }
    }

    @Test
    fun switchSourceListsTheHostsAndOffersARestart() {
        val backup = server.url + "backup/"
        server.hostList = listOf(server.url, backup)
        val activity = openMain()
        // While running the row only toasts and opens no list.
        running(true)
        click(activity, R.id.clSwitchChange)
        assertEquals("Stop accelerating before switching the source", toast())
        running(false)
        click(activity, R.id.clSwitchChange)
        waitFor("domain dialog") { dialogWith(backup) != null }
        clickInDialog(backup)
        // Choosing a host saves it as current_host at once, before the restart prompt is answered.
        assertEquals(backup, mmkv.decodeString("current_host"))
        assertNotNull(dialogWith("Restart the app to use the new source?"))
        // Cancelling closes both dialogs, and the next tap fetches the list again, so the changed
        // hostList shows and the old entry does not.
        clickInDialog("Cancel")
        assertNull(dialogWith(backup))
        val other = server.url + "other/"
        server.hostList = listOf(server.url, other)
        click(activity, R.id.clSwitchChange)
        waitFor("second domain dialog") { dialogWith(other) != null }
        assertNull(dialogWith(backup))
    }

    @Test
    fun crashLogsAreUploadedToTheStoreAndDeleted() {
        val activity = openMain()
        val log = crashLog(activity)
        click(activity, R.id.clUpDate)
        // Before the file exists the row only toasts.
        assertEquals("No error logs", toast())
        log.writeText("boom")
        // oss_endpoint sends uploads to the test server; the trailing slash is removed so the
        // store URL is built without a double slash.
        mmkv.encode("oss_endpoint", server.url.trimEnd('/'))
        click(activity, R.id.clUpDate)
        waitFor("upload") { toast() == "Log uploaded" }
        assertFalse(log.exists())
        val key = server.objects.keys.single()
        // The key must be app/errlog/, the username, an underscore and 14 digits; the key is the
        // assert message, so a mismatch prints it.
        assertTrue(key, key.matches(Regex("app/errlog/tester_\\d{14}\\.txt")))
        assertEquals("boom", String(server.objects.getValue(key)))
    }

    @Test
    fun failedUploadKeepsTheLog() {
        val activity = openMain()
        val log = crashLog(activity)
        log.writeText("boom")
        // Starting and then stopping a second server yields a URL on a port nothing listens on, so
        // the upload fails and the log is kept.
        val store = ApiServer().start()
        store.stop()
        mmkv.encode("oss_endpoint", store.url.trimEnd('/'))
        click(activity, R.id.clUpDate)
        waitFor("failure") { toast() == "Log upload failed" }
        assertTrue(log.exists())
    }

    @Test
    fun exitStopsTheVpnAndKeepsOnlyTheAppProfile() {
        val activity = openMain()
        NewMainActivity.profileBinder!!.create(Profile.Type.Url, "other")
        running(true)
        // Exit clears the token, finishes, opens LoginActivity and broadcasts the stop request
        // because running is set; profiles are then pruned down to the app's own one, which is
        // polled.
        click(activity, R.id.centExit)
        assertNull(mmkv.decodeString("token"))
        assertTrue(activity.isFinishing)
        assertEquals(LoginActivity::class.java.name, startedClass())
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == Intents.ACTION_CLASH_REQUEST_STOP })
        waitFor("profiles cleaned") { appProfiles().map { it.name } == listOf(Conf.getClashConfName(app)) }
    }

    @Test
    fun rowsOpenTheirScreensAndBackGoesHome() {
        val activity = openMain()
        click(activity, R.id.clCustomerService)
        assertEquals(CustomerServiceWebView::class.java.name, startedClass())
        click(activity, R.id.clMore)
        assertEquals(SettingActivity::class.java.name, startedClass())
        click(activity, R.id.iv_slider)
        val centre = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(PersonalCenterActivity::class.java.name, centre.component!!.className)
        // The personal centre also replies with code 2 and a node name, updating the location
        // label as the chooser does.
        shadowOf(activity).receiveResult(centre, 2, Intent().putExtra("select_node_name", "HK-01"))
        assertEquals("HK-01", text(activity, R.id.tvLocation))
        // Back starts a home-category intent rather than only finishing; started().last() is read
        // because startedClass skips intents without a component.
        activity.onBackPressed()
        assertTrue(started().last().hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun coreLogRecordsUnknownHostsOnceAndTheUploadSendsThem() {
        val activity = openMain()
        // Logged hosts are deduplicated and the server's own host is ignored; each stored entry
        // begins with the host followed by a brace.
        ClashManager.log("video.example.org")
        ClashManager.log("video.example.org")
        ClashManager.log(Uri.parse(server.url).host!!)
        assertEquals(1, NewMainActivity.hostsMem.size)
        assertTrue(NewMainActivity.hostsMem[0].startsWith("video.example.org{"))
        // uploadLogHttp sends the entries to the server, after which hostsMem must be empty and
        // isUpload false again.
        activity.uploadLogHttp()
        waitFor("hosts sent") { NewMainActivity.hostsMem.isEmpty() && !NewMainActivity.isUpload }
        assertTrue(server.recordedHosts(token).single().startsWith("video.example.org{"))
    }

    @Test
    fun setSub2KeepsOnlyTheAppProfileAndPointsItAtTheUrl() = runBlocking {
        // Wraps a ProfileManager directly, so no screen is needed and setSub2 works on this binder
        // alone.
        val binder = ProfileManager(app).wrap()
        NewMainActivity.profileBinder = binder
        binder.create(Profile.Type.Url, "other")
        val url = server.subscriptionUrl(token)
        NewMainActivity.setSub2(url)
        val created = binder.queryAll().single()
        assertEquals(Conf.getClashConfName(app), created.name)
        assertEquals(url, created.source)
        assertTrue(created.active)
        // A second call reuses the same profile uuid and changes only its source.
        NewMainActivity.setSub2("$url?renewed")
        val repointed = binder.queryAll().single()
        assertEquals(created.uuid, repointed.uuid)
        assertEquals("$url?renewed", repointed.source)
    }
}
