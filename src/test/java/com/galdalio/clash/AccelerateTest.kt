/*
 * Drives the accelerate page of NewMainActivity under Robolectric against the local ApiServer,
 * covering connect, stop, VPN permission, expiry, proxy mode and node choice. Robolectric never
 * runs a started service by itself, so runService takes the queued start intent for one class and
 * builds and starts that service by hand. connect chains the button tap, ClashService and then
 * ConnectionService in that order. Every test starts in rule mode through ruleMode, and most start
 * from paid() so the account is unexpired. Assertions read the static flags on NewAccFragment and
 * the connections the server records.
 */
package com.galdalio.clash

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.cncat.vpn.common.constants.Intents
import com.cncat.vpn.core.Clash
import com.cncat.vpn.core.model.ConfigurationOverride
import com.cncat.vpn.core.model.TunnelState
import com.cncat.vpn.service.ClashManager
import com.cncat.vpn.service.ClashService
import com.cncat.vpn.service.model.Profile
import com.galdalio.clash.act.ChangeNodeActivity
import com.galdalio.clash.act.LoginActivity
import com.galdalio.clash.act.MemberRechargeActivity
import com.galdalio.clash.act.NewMainActivity
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.fragment.NewAccFragment
import com.galdalio.clash.service.ConnectionService
import com.galdalio.server.ApiServer
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService

class AccelerateTest : AppTest() {

    @Before
    fun ruleMode() {
        // Writes Rule into the session override slot before each test so mode checks start from a
        // known value; JUnit 4 runs AppTest's @Before methods first, so the server and account
        // already exist here.
        ClashManager(app).patchOverride(Clash.OverrideSlot.Session, ConfigurationOverride(TunnelState.Mode.Rule))
    }

    /**
     * Assumes the accelerate page is entry 0 of the activity's fragments list; if it is not, the
     * cast throws ClassCastException.
     */
    fun fragment(activity: NewMainActivity) = activity.fragments[0] as NewAccFragment

    /**
     * Reads back the same session slot that ruleMode writes; tests poll it with waitFor because
     * the app does not write it at once.
     */
    fun mode() = ClashManager(app).queryOverride(Clash.OverrideSlot.Session).mode

    /**
     * Drains the record of started services: each nextStartedService call removes what it returns
     * and generateSequence stops at the first null, so a later call sees only services started
     * after this one.
     */
    fun startedServices(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }.toList()

    /**
     * Reads the private uploadTimer field by reflection;
     * connectAsksForVpnPermissionAndStartsOnlyWhenGranted takes a non-null value as proof that the
     * connect path went past the permission step.
     */
    fun uploadTimer(activity: NewMainActivity): Any? =
        NewMainActivity::class.java.getDeclaredField("uploadTimer").apply { isAccessible = true }.get(activity)

    /** Waits for the service's start to be asked for, then runs it. */
    fun runService(type: Class<out android.app.Service>): Intent {
        var intent: Intent? = null
        waitFor(type.simpleName) {
            // Each poll drains the whole started-service queue and keeps only the first match, so
            // any other service queued before it is discarded and never reaches startedServices.
            intent = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == type.name }
            intent != null
        }
        // startCommand(0, 1) passes flags 0 and start id 1, delivering the captured intent to
        // onStartCommand after onCreate; idle then runs whatever the service posted to the main
        // looper.
        Robolectric.buildService(type, intent).create().startCommand(0, 1)
        idle()
        // The !! cannot fail here, because waitFor returns only once the loop has found an intent.
        return intent!!
    }

    /**
     * Returns only when the button reads Close connection and the running flag is set, so callers
     * can go straight on to the stop path.
     */
    fun connect(activity: NewMainActivity) {
        click(activity, R.id.lottieView)
        runService(ClashService::class.java)
        runService(ConnectionService::class.java)
        waitFor("connected") { text(activity, R.id.tvShow) == "Close connection" && NewAccFragment.clashRunning }
    }

    @Test
    fun tappingTheExpiryLineSavesAndShowsALaterExpiry() {
        val activity = paid()
        // Ninety days ahead in milliseconds: 90 × 24 × 3600 × 1000 = 7,776,000,000, beyond Int
        // range, so the first factor is a Long to keep the product from overflowing.
        val later = System.currentTimeMillis() + 90L * 24 * 3600 * 1000
        server.setExpiry(token, later)
        click(activity, R.id.tvTimeEnter)
        waitFor("expiry saved") { mmkv.decodeLong("vpn_valid_period") == later }
        // The line shows the saved time as month/day/year hour:minute in the English locale and
        // the default time zone.
        assertEquals(SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH).format(later), text(activity, R.id.tvTimeEnter))
    }

    @Test
    fun tappingTheExpiryLineWithAnUnknownTokenLogsOut() {
        // openMain without paid leaves the account expired; only the saved token is swapped, so
        // the server rejects it when the expiry line is tapped.
        val activity = openMain()
        mmkv.encode("token", "unknown-token")
        click(activity, R.id.tvTimeEnter)
        waitFor("logged out") { activity.isFinishing }
        // A rejected token must finish the screen, open LoginActivity and remove the token key
        // from MMKV.
        assertEquals(LoginActivity::class.java.name, startedClass())
        assertNull(mmkv.decodeString("token"))
    }

    @Test
    fun connectStartsTheVpnAndReportsTheConnectionAndItsPings() {
        val activity = paid()
        click(activity, R.id.lottieView)
        // The Starting… dialog appears during the tap itself, before either service has run.
        assertTrue(dialogWith("Starting…") != null)
        runService(ClashService::class.java)
        runService(ConnectionService::class.java)
        waitFor("connected") { text(activity, R.id.tvShow) == "Close connection" && dialogWith("Starting…") == null }
        // The active profile must point at this account's subscription URL, as applied when the
        // screen opened.
        assertEquals(server.subscriptionUrl(token), NewMainActivity.profileBinder!!.queryActive()!!.source)
        assertTrue(server.connection(1)!!.open)
        // Advancing the main looper by exactly one PING_PERIOD should yield one ping; the count is
        // polled because it reaches the server only after the looper step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ConnectionService.PING_PERIOD))
        waitFor("ping reported") { server.connection(1)!!.pings == 1 }
    }

    @Test
    fun connectWhileExpiredOffersRechargeAndStartsNoVpn() {
        val activity = openMain()
        click(activity, R.id.lottieView)
        // The latest dialog is the recharge offer shown for an expired account; its pay button
        // leads to MemberRechargeActivity.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_pay_finish).performClick()
        idle()
        assertEquals(MemberRechargeActivity::class.java.name, startedClass())
        // No VPN service may have been requested, and the button label must stay at Connect.
        assertTrue(startedServices().isEmpty())
        assertEquals("Connect", text(activity, R.id.tvShow))
    }

    @Test
    fun connectAsksForVpnPermissionAndStartsOnlyWhenGranted() {
        val activity = paid()
        val permission = Intent("vpn.permission")
        for (granted in listOf(false, true)) {
            // A non-null prepare result makes VpnService.prepare return an intent, which forces
            // the permission request; it is reset to null before the reply so a later prepare call
            // reports permission as held.
            ShadowVpnService.setPrepareResult(permission)
            click(activity, R.id.lottieView)
            var asked: Intent? = null
            waitFor("permission asked") {
                // Drains started-for-result activities until one carries the permission action;
                // both rounds tap the same button, so each round must find its own request.
                asked = generateSequence { shadowOf(activity).nextStartedActivityForResult }.map { it.intent }.firstOrNull { it.action == permission.action }
                asked != null
            }
            ShadowVpnService.setPrepareResult(null)
            // The first round denies and the second grants; the reply reaches the activity's
            // onActivityResult under the captured request.
            shadowOf(activity).receiveResult(asked, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            waitFor("loading hidden") { dialogWith("Starting…") == null }
            // Granting must both queue ClashService and set uploadTimer, and denying must do
            // neither; because startedServices drains the queue, the second round sees only its
            // own starts.
            assertEquals(granted, startedServices().any { it.component?.className == ClashService::class.java.name })
            assertEquals(granted, uploadTimer(activity) != null)
        }
        waitFor("connected") { text(activity, R.id.tvShow) == "Close connection" }
    }

    @Test
    fun connectWithNoActiveProfileChoosesTheAppsOne() {
        val activity = paid()
        val binder = NewMainActivity.profileBinder!!
        // Deletes every profile, then creates two that are not active so the app must choose the
        // one named by Conf.getClashConfName rather than simply the first.
        binder.queryAll().forEach { binder.delete(it.uuid) }
        binder.create(Profile.Type.Url, "other.yaml")
        val uuid = binder.create(Profile.Type.Url, Conf.getClashConfName(app))
        binder.patch(uuid, Conf.getClashConfName(app), server.subscriptionUrl(token), 0)
        // commit runs inside runBlocking because it is a suspend call; without it the profile
        // would have no committed source.
        runBlocking { binder.commit(uuid, null) }
        connect(activity)
        // Connecting must activate that uuid and also store its string form in
        // NewMainActivity.newUuid.
        assertEquals(uuid, binder.queryActive()!!.uuid)
        assertEquals(uuid.toString(), NewMainActivity.newUuid)
    }

    @Test
    fun connectBeforeTheProfileServiceIsBoundHidesTheLoading() {
        val activity = paid()
        // Clearing the static binder makes the profile service look unbound; the loading dialog
        // still appears and must then close without ClashService being requested.
        NewMainActivity.profileBinder = null
        click(activity, R.id.lottieView)
        assertNotNull(dialogWith("Starting…"))
        waitFor("loading hidden") { dialogWith("Starting…") == null }
        assertTrue(startedServices().none { it.component?.className == ClashService::class.java.name })
    }

    @Test
    fun confirmingStopStopsTheVpnAndReportsIt() {
        val activity = paid()
        connect(activity)
        click(activity, R.id.lottieView)
        // The first stop tap is cancelled in its dialog and must leave the VPN running.
        clickInDialog("Cancel")
        assertTrue(NewAccFragment.clashRunning)
        click(activity, R.id.lottieView)
        assertTrue(dialogWith("Stop accelerating?") != null)
        clickInDialog("OK")
        // Confirming must clear the running flag and close connection 1 on the server.
        waitFor("stop reported") { !NewAccFragment.clashRunning && !server.connection(1)!!.open }
        assertEquals("Connect", text(activity, R.id.tvShow))
        // ConnectionService stopping is read from the stopped-service record, which each read also
        // drains.
        waitFor("pings stopped") { shadowOf(app).nextStoppedService?.component?.className == ConnectionService::class.java.name }
    }

    @Test
    fun vpnBroadcastsUpdateTheRunningAndGlobalFlagsUntilTheScreenIsDestroyed() {
        // Builds its own screen rather than calling openMain so it can be destroyed later; that
        // screen's receivers are what react to the broadcasts.
        val screen = Robolectric.buildActivity(NewMainActivity::class.java).setup()
        fun send(action: String, mode: Boolean = false) {
            // setPackage keeps each broadcast to this app; the mode extra defaults to false, and
            // sending false with the global-mode action clears isGlo.
            app.sendBroadcast(Intent(action).setPackage(app.packageName).putExtra("mode", mode))
            idle()
        }
        send(Intents.ACTION_Glo_Mode, true)
        assertTrue(NewAccFragment.isGlo)
        send(Intents.ACTION_CLASH_STARTED)
        assertTrue(NewAccFragment.clashRunning)
        // With isGlo already set, the started broadcast toasts Accelerating and writes Global to
        // the session override; the write is polled since it lands after the looper step.
        assertEquals("Accelerating", toast())
        waitFor("global mode applied") { mode() == TunnelState.Mode.Global }
        send(Intents.ACTION_CLASH_STOPPED)
        assertFalse(NewAccFragment.clashRunning)
        send(Intents.ACTION_Glo_Mode, false)
        assertFalse(NewAccFragment.isGlo)
        // Once the screen is destroyed its receivers are gone, so a started broadcast no longer
        // sets the running flag.
        screen.destroy()
        send(Intents.ACTION_CLASH_STARTED)
        assertFalse(NewAccFragment.clashRunning)
    }

    @Test
    fun proxyModeResultWritesGlobalOrRuleToTheSession() {
        val fragment = fragment(openMain())
        for (global in listOf(true, false)) {
            // The result carries no data; the mode comes from the static isGlo flag, so that flag
            // is set before each call, and Global then Rule checks both branches against
            // ruleMode's starting Rule.
            NewAccFragment.isGlo = global
            fragment.onActivityResult(NewAccFragment.Proxy_Mode_REQUEST_CODE, Activity.RESULT_OK, null)
            waitFor("mode written") { mode() == if (global) TunnelState.Mode.Global else TunnelState.Mode.Rule }
        }
    }

    @Test
    fun nodeChosenOnTheMainScreenStartsTheVpn() {
        val activity = paid()
        click(activity, R.id.clLocation)
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(ChangeNodeActivity::class.java.name, chooser.component?.className)
        // The chooser replies with the node name under select_node_name, and an OK result must
        // start the VPN.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().putExtra("select_node_name", "Japan 01"))
        idle()
        runService(ClashService::class.java)
        waitFor("connected") { text(activity, R.id.tvShow) == "Close connection" && NewAccFragment.clashRunning }
        waitFor("connection reported") { server.connection(1) != null }
        // The half-second sleep gives a duplicate start time to appear: either a second server
        // connection or another ClashService request would fail the asserts, since runService
        // already drained the first.
        Thread.sleep(500)
        idle()
        assertNull(server.connection(2))
        assertTrue(startedServices().none { it.component?.className == ClashService::class.java.name })
    }

    @Test
    fun fragmentResultsStartTheVpnOnlyForAConfirmedConnectOrAChosenNode() {
        val fragment = fragment(paid())
        // A cancelled connect and an OK node result with no data must start nothing; the sleep and
        // idle give a wrong start time to be queued before the check.
        fragment.onActivityResult(NewAccFragment.REQUEST_CONNECT, Activity.RESULT_CANCELED, null)
        fragment.onActivityResult(NewAccFragment.CHECK_NODE_REQUEST_CODE, Activity.RESULT_OK, null)
        Thread.sleep(500)
        idle()
        assertTrue(startedServices().isEmpty())
        // A confirmed connect queues ClashService; a node result that follows must not queue a
        // second one.
        fragment.onActivityResult(NewAccFragment.REQUEST_CONNECT, Activity.RESULT_OK, null)
        runService(ClashService::class.java)
        fragment.onActivityResult(NewAccFragment.CHECK_NODE_REQUEST_CODE, Activity.RESULT_OK, Intent().putExtra("select_node_name", "Japan 01"))
        Thread.sleep(500)
        idle()
        assertTrue(startedServices().none { it.component?.className == ClashService::class.java.name })
    }

    @Test
    fun getNodesSelectsTheFirstNodeThenTheSavedOneInGlobalMode() {
        val fragment = fragment(openMain())
        val selections = ClashManager.selections(app)
        val crashes = ArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Crashes on background threads are caught by swapping the default uncaught-exception
        // handler, which is put back before the assert so a failure here leaves no handler
        // replaced.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        server.setNodes(token, emptyList())
        runBlocking { fragment.getNodes() }
        // An empty node list must still set proList, raise nothing and save no node name.
        waitFor("empty node list") { fragment.proList != null }
        Thread.sleep(200)
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertEquals(emptyList<Throwable>(), crashes)
        assertNull(mmkv.decodeString("node_select_name_key"))
        server.setNodes(token, listOf(ApiServer.Node("Hong Kong 01", "ss", "hk01.nodes.example", 8388)))
        runBlocking { fragment.getNodes() }
        // With one node and no saved name, the first node's name is saved and also written as the
        // GLOBAL selection.
        waitFor("first node saved") { mmkv.decodeString("node_select_name_key") == "Hong Kong 01" }
        assertEquals("Hong Kong 01", selections.getString("GLOBAL", null))
        mmkv.encode("node_select_name_key", "Japan 01")
        // A saved name wins over the list's first node even though Japan 01 is not in the list,
        // and getNodes leaves the mode at Global; getNodes is a suspend call, so the asserts that
        // follow need no polling.
        runBlocking { fragment.getNodes() }
        assertEquals("Japan 01", selections.getString("GLOBAL", null))
        assertEquals(TunnelState.Mode.Global, mode())
    }
}
