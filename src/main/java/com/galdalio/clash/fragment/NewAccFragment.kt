/*
 * Runs a Clash-based VPN from one screen: tapping the animation starts or stops the tunnel, and
 * the expiry label shows the stored validity period and can refresh it through a login check. A
 * start goes through startClash, which makes sure a profile is active and gets an intent from
 * startClashService, shown for a result when non-null. It then reports startup through the view
 * model, and the id in that server reply drives ConnectionService, whose ResultReceiver callbacks
 * send status updates. The broadcast receiver ClashBP sets the shared flags clashRunning and
 * isGlo, which startClash callers, onResume, checkGlo and the click handler read. Background work
 * runs on the fragment's own IO scope, cancelled in onDestroy, with view updates switched to Main.
 */
package com.galdalio.clash.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.ResultReceiver
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.airbnb.lottie.LottieAnimationView
import com.cncat.vpn.common.constants.Intents
import com.cncat.vpn.common.log.Log
import com.cncat.vpn.core.Clash
import com.cncat.vpn.core.model.TunnelState
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.act.LoginActivity
import com.galdalio.clash.act.NewMainActivity
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.entity.ClashNodebBean
import com.galdalio.clash.listener.AsyncCallBackListener
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.AppStartupStatus
import com.galdalio.clash.service.ConnectionService
import com.galdalio.clash.util.ActivityResultLifecycle
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.Utils
import com.galdalio.clash.util.startClashService
import com.galdalio.clash.util.stopClashService
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import com.galdalio.clash.view.dialog.RxDialogSureCancel
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import okhttp3.Response

/**
 * Delegating CoroutineScope to an IO scope means a bare launch here runs off the main thread, and
 * cancel() in onDestroy stops every coroutine started that way.
 */
class NewAccFragment : BaseFragment(), CoroutineScope by CoroutineScope(Dispatchers.IO) {
    /**
     * Created lazily by showLoading and closed by hideLoading; it is a separate dialog from
     * rxDialogShapeLoading.
     */
    private var loadingDialog: RxDialogShapeLoading? = null
    /**
     * Start guard: set by startClash before its coroutine, cleared when that coroutine completes
     * or by the stop confirmation.
     */
    private var accelerating = false
    private var clashReceiver: ClashBP? = null

    private lateinit var lottieView: LottieAnimationView
    private lateinit var tvTimeEnter: TextView
    private lateinit var tvShow: TextView
    var proList: List<ClashNodebBean>? = null
    /**
     * Holds the id from the AppStartupStatus reply; -1 means no id has arrived, so neither the
     * stop report nor the ResultReceiver status update is sent.
     */
    private var connectId: Int = -1
    /**
     * Gives every launchActivityResult call its own registry key ("0", "1", ...), so overlapping
     * requests never share a callback.
     */
    private val requestCounter = AtomicInteger(0)
    private var rxDialogShapeLoading: RxDialogShapeLoading? = null

    /**
     * Suspends until the launched activity returns, then yields the contract's output. It runs on
     * Main because the activity result registry is used from the main thread. The callback is
     * registered under a fresh key with the lifecycle handed out by ActivityResultLifecycle.use,
     * started, and then launched with the input.
     */
    suspend fun <I, O> launchActivityResult(
        contract: ActivityResultContract<I, O>, input: I
    ): O = withContext(Dispatchers.Main) {
        val key = requestCounter.getAndIncrement().toString()
        val activityLife = ActivityResultLifecycle()

        activityLife.use { lifecycle, start ->
            suspendCoroutine { c ->
                requireActivity().activityResultRegistry.register(key, lifecycle, contract) {
                    // The continuation resumes once, with whatever the contract parsed from the
                    // result.
                    c.resume(it)
                }.apply { start() }.launch(input)
            }
        }
    }


    /**
     * Returns false only when a positive period is stored and it is not earlier than now. A
     * missing key decodes as 0 and counts as expired; a period 1000 ms ahead counts as valid.
     */
    private fun isVpnExpired(): Boolean {
        val mmkv = MMKV.defaultMMKV()
        val vpnValidPeriod = mmkv.decodeLong("vpn_valid_period")
        if (vpnValidPeriod > 0) {
            val nowTime = System.currentTimeMillis()
            Log.d("validPeriod==>$vpnValidPeriod, nowTime==>$nowTime")
            // Equality counts as still valid.
            if (vpnValidPeriod >= nowTime) {
                return false
            }
        }
        return true
    }

    @SuppressLint("SimpleDateFormat", "SetTextI18n")
    fun setExpireDate() {
        val date = if (isVpnExpired()) {
            resources.getString(R.string.AccountExpired)
        } else {
            val mmkv = MMKV.defaultMMKV()
            val validPeriod = mmkv.decodeLong("vpn_valid_period")
            // A saved language choice wins over the system locale: "English" gives 03/15/2030
            // 14:05 style, and any other saved value gives the yyyy年MM月dd日 pattern.
            val languageInfo = mmkv.decodeString("languageInfo", "")
            // No saved choice, so the system locale decides: only language "en" switches to the
            // English pattern.
            if (languageInfo.isNullOrEmpty()) {
                val locale = resources.configuration.locale
                //系统语言为英语时，日期改成英语格式
                if (locale.language == "en") {
                    SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH).format(validPeriod)
                } else {
                    SimpleDateFormat("yyyy年MM月dd日 HH:mm").format(validPeriod)
                }
            } else {
                //英文转成英文格式，其他转成中文格式
                if (languageInfo == "English") {
                    SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH).format(validPeriod)
                } else {
                    SimpleDateFormat("yyyy年MM月dd日 HH:mm").format(validPeriod)
                }
            }
        }
        android.util.Log.i("bbbbbbbbb", "into::$date")

        tvTimeEnter.text = date
    }

    /**
     * 清理profile
     */
    private fun cleanProfiles() {
        Log.d("cleanProfile start")
        GlobalScope.launch(Dispatchers.IO) {
            val profileBinder = NewMainActivity.profileBinder
            // Without a binder nothing is deleted and the call just logs.
            if (profileBinder == null) {
                Log.d("profileBinder is null")
                return@launch
            }
            // Each queried profile is deleted by uuid; an empty list deletes nothing.
            profileBinder.queryAll().forEach {
                Log.d("cleanProfile go delete name==>${it.name}, uuid==>${it.uuid}")
                profileBinder.delete(it.uuid)
            }
        }
    }

    /**
     * 清理用户数据
     */
    private fun cleanUserInfo() {
        MMKV.defaultMMKV().removeValueForKey("ph_token")
        MMKV.defaultMMKV().removeValueForKey("token")
        MMKV.defaultMMKV().removeValueForKey("current_node")
        MMKV.defaultMMKV().removeValueForKey("node_select_name_key")
        MMKV.defaultMMKV().removeValueForKey("userCommand")
        MMKV.defaultMMKV().removeValueForKey("NODE_All_ITEM_NAME_KEY")
        MMKV.defaultMMKV().removeValueForKey("PROFILE_SUB_URL")
        MMKV.defaultMMKV().removeValueForKey("MMKV_KEY_Switch_Finsh_Set")
        Log.d("cleanUserInfo clashRunning==>$clashRunning")
        // clashRunning only reflects the last STARTED or STOPPED broadcast, so a tunnel still
        // starting is not stopped here.
        if (clashRunning) {
            stopClash()
        }
        NewMainActivity.isSubbed = false

        //清理profile
        cleanProfiles()
        val intent = Intent(CommonUtils.getApp(), LoginActivity::class.java)
        // NEW_TASK is needed because the intent is built from the application context. CLEAR_TASK
        // drops every screen left over from the logged-out session.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        // requireActivity throws if the fragment is already detached.
        requireActivity().finish()
    }

    /**
     * isStart is true only when the user taps the button, and only that path waits 2 s first. Node
     * changes and permission results start immediately. clashRunning only follows the broadcast,
     * so accelerating marks a start under way until its coroutine ends, and a second call returns.
     */
    fun startClash(isStart: Boolean) {
        // A second call while a start is in progress returns here, which is how the repeated calls
        // in onActivityResult and onCheckNodeChange collapse into one start.
        if (accelerating) return
        accelerating = true
        launch {
            if (isStart) {
                // Only the button path waits; the loading dialog shown by the click handler stays
                // up during this delay.
                delay(2000)
            }

            // Without a profile binder this returns before the try block, hiding the loading first.
            val profileBinder = NewMainActivity.profileBinder
                ?: return@launch withContext(Dispatchers.Main) { hideLoading() }

            // When no profile is active, one is picked before starting: the profile named by
            // Conf.getClashConfName wins.
            val active = profileBinder.queryActive()
            if (active == null) {
                //没有选中active
                Log.d("startClash: 未选择")
                val defaultYAML = profileBinder.queryAll().find {
                    it.name == Conf.getClashConfName(context)
                }
                // Without that name, every profile is activated in turn, so the last one in the
                // list stays active and its uuid is stored. An empty list activates nothing and
                // leaves isSubbed untouched.
                if (defaultYAML == null) {
                    profileBinder.queryAll().forEach { profile ->
                        profileBinder.setActive(profile)
                        NewMainActivity.newUuid = profile.uuid.toString()
                        NewMainActivity.isSubbed = true
                    }
                } else {
                    Log.d("new setactive name ${defaultYAML.name}")
                    profileBinder.setActive(defaultYAML)
                    NewMainActivity.newUuid = defaultYAML.uuid.toString()
                    NewMainActivity.isSubbed = true

                }
                // Brief pause after changing the active profile before the service is started.
                delay(500)
            }

            // The context is read again after the delays; if the fragment has been detached by
            // then, no service start is attempted and intent stays null.
            val context = this@NewAccFragment.context

            val intent = if (null != context) {
                startClashService(context)
            } else {
                null
            }
            try {
                // The upload timer starts before the outcome is known, so every failure path below
                // stops it again.
                startUploadTimer()

                // A non-null intent from startClashService is shown as an activity. The service is
                // started a second time only when that activity returns RESULT_OK. Any other
                // result leaves the UI unchanged and stops the upload timer.
                if (null != intent) {
                    val result =
                        launchActivityResult(ActivityResultContracts.StartActivityForResult(), intent)
                    if (result.resultCode == Activity.RESULT_OK) {
                        //用户点击了允许
                        stateChanged(Clash_Starting, true)
                        // Second service start after the user allows it; the first call only
                        // produced the intent to show.
                        this@NewAccFragment.context?.let { startClashService(it) }
                        withContext(Dispatchers.Main) {
                            lottieView.playAnimation()
                            tvShow.text = resources.getString(R.string.CloseLink)
                        }
                        // Reports startup to the server; the reply is handled in httpSuccess,
                        // which sets connectId and starts ConnectionService.
                        accelerateViewModel.appStartupStatus()
                    } else {
                        stopUploadTimer()
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        lottieView.playAnimation()
                        tvShow.text = resources.getString(R.string.CloseLink)
                    }
                    accelerateViewModel.appStartupStatus()
                }

            } catch (e: Exception) {
                stopUploadTimer()
                e.printStackTrace()
            }
            withContext(Dispatchers.Main) {
                hideLoading()
            }

        }.invokeOnCompletion { accelerating = false }
    }

    /**
     * 消失loading
     */
    fun hideLoading() {
        // Only closes the dialog created by showLoading, and only while it is visible.
        if (loadingDialog?.isShowing == true) {
            loadingDialog?.cancel()
        }
    }


    lateinit var accelerateViewModel: AccelerateViewModel

    fun checkGlo() {
        // The tunnel mode follows isGlo, which ClashBP sets from ACTION_Glo_Mode; global_model is
        // only logged here.
        val isGlobal = isGlo
        val globalModel = MMKV.defaultMMKV().decodeBool("global_model", false)
        Log.i("checkGlo isGlobal==>$isGlobal, global_model==>$globalModel")
        // Reads the session override, changes only its mode to Global or Rule, and writes it back,
        // so other session settings are kept.
        launch(Dispatchers.IO) {
            val binder = NewMainActivity.clashBinder ?: return@launch
            val configOv = binder.queryOverride(Clash.OverrideSlot.Session)
            configOv.mode = if (isGlobal) TunnelState.Mode.Global else TunnelState.Mode.Rule
            binder.patchOverride(Clash.OverrideSlot.Session, configOv)
        }

    }

    /**
     * load失败
     */
    override fun httpFailure(httpStatus: HttpStatus.Failure) {

        // Failures of the startup and stop reports are only logged; other request types are
        // ignored.
        when (httpStatus.reqType) {
            HttpReqType.AppStartupStatus -> {
                Log.d("AppStartupStatus is Failure ${httpStatus.msg}")
            }

            HttpReqType.AppStopStatus -> {
                Log.d("AppStopStatus is Failure ${httpStatus.msg}")
            }

            else -> {
            }
        }
    }

    /**
     * load状态定义
     */
    override fun httpLoading(httpStatus: HttpStatus.Loading) {
    }

    /**
     * 请求成功
     */
    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        // Dispatches on the request type; each rsp cast assumes the reply class that belongs to
        // that type.
        when (httpStatus.reqType) {
            HttpReqType.AppStartupStatus -> {
                Log.d("AppStartupStatus is Success ${httpStatus.rsp}")
                val rsp = httpStatus.rsp as AppStartupStatus
                // A reply without an id changes nothing, so connectId stays as before.
                rsp.data?.id?.let {
                    connectId = it
                    val serviceIntent: Intent =
                        Intent(requireContext(), ConnectionService::class.java)
                    // The service gets this fragment's ResultReceiver so it can send results back
                    // to onReceiveResult.
                    serviceIntent.putExtra("receiver", receiver)
                    val serviceRunning = Utils.isServiceRunning(requireContext(), ConnectionService::class.java)
                    android.util.Log.i("AppStartupStatus", "data::$serviceRunning")
                    // An already running ConnectionService is not started again, even though
                    // connectId may have changed.
                    if (!serviceRunning) {
                        requireContext().startService(serviceIntent)
                    }
                }

            }

            HttpReqType.AppStopStatus -> {
                Log.d("AppStopStatus is Success ${httpStatus.rsp}")
                val serviceIntent: Intent =
                    Intent(requireContext(), ConnectionService::class.java)
                // A successful stop report also stops ConnectionService.
                requireContext().stopService(serviceIntent)

            }

            HttpReqType.CHECK_LOGIN -> {
                val rsp = httpStatus.rsp as CheckLoginRsp
                // Only 0 (logged in) and -2 (logged out) are handled; any other code, for example
                // 1, shows the failure toast and stops here.
                if (rsp.code != 0 && rsp.code != -2) {
                    RxToast.info(resources.getString(R.string.QueryFailed))
                    return
                }
                //未登录状态
                if (rsp.code == -2) {
                    RxToast.info(resources.getString(R.string.LoginOut)) //登录过期后 会跳转到登陆窗口
                    // Clears local data and moves to the login screen.
                    cleanUserInfo()
                    return
                }
                //登录成功
                //保存vpnValidPeriod
                val mmkv = MMKV.defaultMMKV()
                val vpnValidPeriod = mmkv.decodeLong("vpn_valid_period", 0L)
                // With code 0 the reply is expected to carry data; a null data here throws.
                val serverTime = rsp.data!!.vpnExpireTime

                // Only a later server time is stored: with 2000 stored and 1500 from the server,
                // nothing is written and no toast is shown.
                if (serverTime > vpnValidPeriod) {
                    //只有新的时间更晚才存
                    val expired = rsp.data!!.expired
                    // A missing expired flag is stored as true.
                    mmkv.encode("expired", expired ?: true)
                    mmkv.encode("vpn_valid_period", serverTime)
                    //设置日期
                    setExpireDate()
                    RxToast.info(resources.getString(R.string.SuccessfullyUpdatedUserInformation))
                }
            }

            else -> {
            }

        }
    }

    /**
     * Hides the title bar's back, more and title views while keeping the bar visible, then
     * inflates the screen and binds its views before adding it to the container.
     */
    override fun init(
        titleBarRl: RelativeLayout,
        backIv: ImageView,
        moreTv: TextView,
        titleTv: TextView,
        container: FrameLayout
    ) {
        titleBarRl.visibility = View.VISIBLE
        backIv.visibility = View.INVISIBLE
        moreTv.visibility = View.INVISIBLE
        titleTv.visibility = View.INVISIBLE
        val v = View.inflate(activity, R.layout.fragment_accelerate, null)
        initViews(v)
        container.addView(v)


    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Logger.d("onActivityCreated")
        // The view model exists only from here on, so click handlers that call it depend on this
        // having run.
        accelerateViewModel = ViewModelProvider(this)[AccelerateViewModel::class.java]
        observe(this, accelerateViewModel)
        // The receiver registered here is the one onDestroy unregisters.
        registerClashReceiver()

        afterViewCreated()
    }

    fun afterViewCreated() {

    }

    /**
     * Handles results for the request codes defined in the companion object.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        android.util.Log.i(
            "requestCode:", "onActivityResult ==>>>  "
                    + "requestCode:" + requestCode + "  resultCode:" + resultCode
        )
        when (requestCode) {
            REQUEST_CONNECT -> {
                // A granted connect request starts without the 2 s delay, unless the broadcast
                // flag already says the tunnel runs.
                if (resultCode == Activity.RESULT_OK) {
                    if (clashRunning) {
                        Log.d("clashRunning $clashRunning")
                        return
                    } else {
                        startClash(false)
                    }
                } else {
                    rxDialogShapeLoading?.cancel()
                }
            }

            CHECK_NODE_REQUEST_CODE -> {
                val clickNodeName: String? = data?.extras?.getString("select_node_name")
                val clickVpnIsRunning: Boolean? = data?.extras?.getBoolean("vpn_is_runing")
                Log.d("onActivityResult ==>>>  Node:$clickNodeName")
                //选择了节点
                if (clickNodeName != null) {
                    if (clashRunning) {
                        Log.d("clashRunning $clashRunning")
                    } else {
                        startClash(false)
                    }
                    checkGlo()
                    if (clickVpnIsRunning == true) {
                        if (!clashRunning) {
                            startClash(false)
                        }
                    }
                }
            }

            Proxy_Mode_REQUEST_CODE -> {
                // Returning from the proxy mode screen only reapplies the session mode.
                checkGlo()
            }
        }
    }

    /**
     * Same sequence as a node pick in onActivityResult; the node name is not used. The second
     * startClash call is absorbed by the accelerating guard because clashRunning changes only when
     * a broadcast arrives.
     */
    fun onCheckNodeChange(node: String) {
        if (clashRunning) {
            Log.d("clashRunning $clashRunning")
        } else {
            startClash(false)
        }
        checkGlo()
        if (!clashRunning) {
            startClash(false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels every coroutine on this fragment's scope, including a start still in its delay.
        cancel()
        clashReceiver?.let { requireContext().unregisterReceiver(it) }
        clashReceiver = null
        // Leaving the screen also stops ConnectionService, so no more status pings arrive after
        // this.
        if (Utils.isServiceRunning(requireContext(), ConnectionService::class.java)) {
            val serviceIntent: Intent = Intent(requireContext(), ConnectionService::class.java)
            requireContext().stopService(serviceIntent)
        }
    }


    override fun onResume() {
        super.onResume()
        // Brings the animation's selected state back in line with the shared flag without a toast,
        // since the broadcasts may have arrived while the fragment was paused.
        lifecycleScope.launch {
            Log.d("clashRunning==>$clashRunning")
            if (clashRunning) {
                stateChanged(Clash_Started, false)
            } else {
                stateChanged(Clash_Stop, false)
            }
        }
    }


    /**
     * An empty str falls back to the default text. The dialog is created with the first context
     * passed and reused afterwards, with only its message updated.
     */
    fun showLoading(str: String, context: Context) {
        val message = if (TextUtils.isEmpty(str)) {
            "进行中..."
        } else {
            str
        }
        if (loadingDialog == null) {
            loadingDialog = RxDialogShapeLoading(context)
        }
        loadingDialog?.setMessage(message)
        // Calling again while visible just updates the message.
        if (loadingDialog?.isShowing == false) {
            loadingDialog?.show()
        }
    }

    /**
     * Inner class, so broadcasts write straight into this fragment's state and the shared
     * companion flags.
     */
    inner class ClashBP : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.i("action==>${intent?.action}")
            when (intent?.action) {
                // The tunnel is up: the flag is set, a toast is shown only while attached because
                // resources throws otherwise, and the mode is reapplied.
                Intents.ACTION_CLASH_STARTED -> {
                    rxDialogShapeLoading?.cancel()
                    clashRunning = true
                    if (isAdded) {
                        RxToast.success(resources.getString(R.string.AccelerateSuccess))
                    }
                    checkGlo()
                }

                Intents.ACTION_CLASH_STOPPED -> {
                    rxDialogShapeLoading?.cancel()
                    clashRunning = false
                    // The upload timer stops whenever the tunnel reports it has stopped, whoever
                    // stopped it.
                    stopUploadTimer()
                }

                Intents.ACTION_CLASH_REQUEST_STOP -> {
                    Log.d("ACTION_CLASH_REQUEST_STOP")
                    if (rxDialogShapeLoading?.isShowing == false) {
                        if (isAdded) {
                            rxDialogShapeLoading?.setMessage(
                                resources.getString(
                                    R.string.Disconnecting
                                )
                            )
                        }
                        rxDialogShapeLoading?.show()
                    }

                }

                Intents.ACTION_Glo_Mode -> {
                    val mode = intent.getBooleanExtra("mode", false)
                    Log.d("ACTION_Glo_Mode mode==>$mode")
                    // Only stores the mode; it takes effect at the next checkGlo call.
                    isGlo = mode

                }
            }
        }
    }

    /**
     * Codes other than the three state constants fall through and do nothing.
     */
    fun stateChanged(state: Int, isShowToast: Boolean) {
        Logger.i("!!!!!!!!!!:" + state)
        when (state) {
            Clash_Starting ->
                if (rxDialogShapeLoading?.isShowing == false) {
                    if (isAdded) {
                        rxDialogShapeLoading?.setMessage(
                            resources.getString(
                                R.string.ConnectingInProgress
                            )
                        )
                    }
                    rxDialogShapeLoading?.show()
                }

            Clash_Started -> {
                rxDialogShapeLoading?.cancel()
                // The selected state of the animation view marks the tunnel as up; Clash_Stop
                // clears it.
                lottieView.isSelected = true
                if (isShowToast) {
                    if (isAdded) {
                        RxToast.success(resources.getString(R.string.AccelerateSuccess))
                    }
                }
            }

            Clash_Stop -> {
                rxDialogShapeLoading?.cancel()
                lottieView.isSelected = false
            }

        }

    }

    fun stopClash() {
        // Does nothing while detached; clashRunning only turns false later, when
        // ACTION_CLASH_STOPPED arrives.
        context?.let { stopClashService(it) }
    }

    fun goRecharge() {
        // These helpers cast the host to NewMainActivity, so any other host activity throws
        // ClassCastException.
        if (null != activity) {
            (activity as NewMainActivity).goBackupRechargeWeb()
        }
    }

    fun startUploadTimer() {
        if (null != activity) {
            (activity as NewMainActivity).startUploadTimer()
        }
    }

    fun stopUploadTimer() {
        if (null != activity) {
            (activity as NewMainActivity).stopUploadTimer()
        }
    }


    /**
     * Registers ClashBP for the tunnel state, stop request, mode and override actions.
     */
    fun registerClashReceiver() {
        val filter = IntentFilter()
        filter.addAction(Intents.ACTION_CLASH_STARTED)
        filter.addAction(Intents.ACTION_CLASH_STOPPED)
        filter.addAction(Intents.ACTION_CLASH_REQUEST_STOP)
        filter.addAction(Intents.ACTION_Glo_Mode)
        filter.addAction(Intents.ACTION_OVERRIDE_CHANGED) //更新了override

        clashReceiver = ClashBP()
        // From API 33 an export flag is required; RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps out.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(clashReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            requireContext().registerReceiver(clashReceiver, filter)
        }
    }


    fun initViews(v: View) {
        lottieView = v.findViewById(R.id.lottieView)
        // The animation is loaded paused; it plays only after a successful start.
        lottieView.setAnimation(R.raw.xinyuhome)
        lottieView.pauseAnimation()

        tvTimeEnter = v.findViewById(R.id.tvTimeEnter)
        tvShow = v.findViewById(R.id.tvShow)

        tvTimeEnter.setOnClickListener {
            // Tapping the expiry label asks for a login check, whose reply in httpSuccess may
            // update the stored period and this label.
            accelerateViewModel.checkLogin()
        }

        lottieView.setOnClickListener {
            // While the broadcast flag says the tunnel runs, a tap asks for confirmation before
            // stopping.
            if (clashRunning) {
                //弹窗
                val rxDialogSureCancel = RxDialogSureCancel(activity)
                if (isAdded) {
                    rxDialogSureCancel.setContent(requireActivity().resources.getString(R.string.StopAccelerating))
                }
                rxDialogSureCancel.setCancelListener { rxDialogSureCancel.cancel() }
                rxDialogSureCancel.setSureListener {
                    stopUploadTimer()
                    stopClash()
                    rxDialogSureCancel.cancel()
                    // Clears the start guard so the next tap can call startClash again right away.
                    accelerating = false
                    Log.d("NewAccFragment  connectId：：："+ connectId.toString())
                    if (connectId != -1){
                        accelerateViewModel.appStopStatus(connectId)
                    }
                    if (isAdded) {
                        lottieView.pauseAnimation()
                        tvShow.text = resources.getString(R.string.OpenConnection)
                    }
                }
                rxDialogSureCancel.show()
            } else {
                //正常连接即可
                if (isVpnExpired()) {
                    //提示续费
                    if (isAdded) {
                        val mAlertDialog = MaterialDialog(requireContext())
                        mAlertDialog.cancelable(false)
                        mAlertDialog.cornerRadius(res = R.dimen.dp_10)
                        mAlertDialog.customView(
                            R.layout.expired_recharge__layout,
                            scrollable = false,
                            noVerticalPadding = true,
                            horizontalPadding = false,
                        )
                        mAlertDialog.getCustomView().findViewById<TextView>(R.id.tv_pay_finish)
                            .setOnClickListener {
                                goRecharge()
                                mAlertDialog.dismiss()
                            }
                        mAlertDialog.show()
                    }
                    return@setOnClickListener
                } else {
                    //去连接
                    //显示dialog
                    showLoading(resources.getString(R.string.Starting), requireContext())
                    startClash(true)
                }
            }
        }

        // Fills the expiry label as soon as the views exist.
        setExpireDate()
    }

    /**
     * 根据保存的名字选中节点
     */
    suspend fun getNodes() {
        //拿到选中的
        val selectedName = MMKV.defaultMMKV().decodeString("node_select_name_key","")
        Log.d("getNodes selected_name==>$selectedName")
        if (TextUtils.isEmpty(selectedName)) {
            // Without a subscription URL there is nothing to fetch.
            val subUrl = NewMainActivity.subUrl ?: return
            accelerateViewModel.get_Node_Other(subUrl,object : AsyncCallBackListener{
                override fun suc(obj: Any?) {
                    // The callback object is cast to a list of nodes; any other type throws here.
                    proList = obj as MutableList<ClashNodebBean>
                    proList?.firstOrNull()?.name?.let { name ->
                        if (!TextUtils.isEmpty(name)) {
                            // The binder call runs on this fragment's IO scope, so it is dropped
                            // once onDestroy cancels the scope.
                            launch(Dispatchers.IO) {
                                val binder = NewMainActivity.clashBinder ?: return@launch
                                binder.patchSelector("GLOBAL", name)
                                MMKV.defaultMMKV().encode("node_select_name_key", name)
                            }
                        }
                    }
                }

                override fun err(msg: String, e: Exception?) {

                }

                override fun faild(rsp: Response) {

                }

            })
        } else {
            val binder = NewMainActivity.clashBinder ?: return
            //切换全局
            val configOv = binder.queryOverride(Clash.OverrideSlot.Session)
            configOv.mode = TunnelState.Mode.Global
            binder.patchOverride(Clash.OverrideSlot.Session, configOv)
            // Gives the mode change time to apply before the group names are checked.
            delay(3000)
            var index = 0
            // index 0 to 3 allows four checks one second apart, so at most about 7 s pass after
            // the mode change.
            while (index <= 3) {
                val groupNames = binder.queryProxyGroupNames(false)
                if (groupNames.isNotEmpty()) {
                    //已经生效
                    if (groupNames[0] == "GLOBAL") {
                        //已全局模式
                        Log.d("repeat end")
                        break
                    }
                }
                Log.d("repeat agent")
                index++
                delay(1000)
            }

            // Selection happens even if GLOBAL never became the first group. selectedName is
            // non-null here because TextUtils.isEmpty treats null as empty.
            binder.patchSelector("GLOBAL", selectedName!!)
        }
    }

    companion object {
        const val REQUEST_CONNECT = 1
        const val CHECK_NODE_REQUEST_CODE = 2
        const val CHECK_NODE_RESULT_CODE = 3
        const val Proxy_Mode_REQUEST_CODE = 4

        const val Clash_Started = 11
        const val Clash_Starting = 22
        const val Clash_Stop = 33
        /**
         * Companion state is shared by every instance of this fragment and outlives any single
         * one; ClashBP writes both flags.
         */
        var clashRunning = false
        var isGlo = false
    }

    /**
     * Passed to ConnectionService in httpSuccess. With a null handler, onReceiveResult runs on
     * whatever thread delivers the result, not necessarily main.
     */
    private val receiver: ResultReceiver = @SuppressLint("RestrictedApi")
    object : ResultReceiver(null) {
        override fun onReceiveResult(resultCode: Int, result: Bundle) {
            // The "data" string is only logged.
            val info = result.getString("data")
            Log.d("ping to from Service: $info")
            connectId.let {
                // Each result received while connectId holds a server id sends a status update for
                // that id.
                if (it != -1) {
                    Log.d("activity  connectId: $it")
                    accelerateViewModel.appUpStatus(it)
                }
            }
        }
    }

}
