package com.galdalio.clash.act

import android.Manifest
import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.baidu.mobads.action.BaiduAction
import com.cncat.vpn.common.log.Log
import com.cncat.vpn.core.model.LogMessage
import com.cncat.vpn.service.ClashManager
import com.cncat.vpn.service.ProfileManager
import com.cncat.vpn.service.model.Profile
import com.cncat.vpn.service.remote.IClashManager
import com.cncat.vpn.service.remote.ILogObserver
import com.cncat.vpn.service.remote.IProfileManager
import com.cncat.vpn.service.remote.wrap
import com.google.gson.Gson
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.fragment.NewAccFragment
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.AppVersionCheckRsp
import com.galdalio.clash.net.http.entity.ExpensesRecordRsp
import com.galdalio.clash.net.http.entity.GetActivityRsp
import com.galdalio.clash.net.http.entity.HeartBeatRsp
import com.galdalio.clash.net.http.entity.ParamData
import com.galdalio.clash.net.http.entity.PhDownloadUrlRsp
import com.galdalio.clash.net.http.entity.ShowNode
import com.galdalio.clash.net.http.entity.SubscriptionRsp
import com.galdalio.clash.net.http.entity.UploadParamData
import com.galdalio.clash.net.http.entity.VipSignRsp
import com.galdalio.clash.remote.Remote
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.DataUtils
import com.galdalio.clash.util.Utils
import com.galdalio.clash.util.stopClashService
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.adapter.MainVPAdapter
import com.galdalio.clash.view.dialog.ActivityViewDialog
import com.galdalio.clash.view.dialog.DialogBandChoose
import com.galdalio.clash.view.dialog.DialogDoMainChoose
import com.galdalio.clash.view.dialog.DialogNotice
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import com.galdalio.clash.vm.MainAtyVM
import com.galdalio.clash.webview.CustomerServiceWebView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.seconds

/**
 * Main screen. It holds the drawer menu and a single-page pager, and it handles every HTTP result
 * the view model reports.
 */
class NewMainActivity : BaseActivity() {

    // 日志上传回调
    class LogUploadCallback internal constructor(
        private val list: List<String>,
        private val activity: NewMainActivity
    ) : OSSCompletedCallback<PutObjectRequest?, PutObjectResult> {
        override fun onSuccess(
            request: PutObjectRequest?,
            result: PutObjectResult
        ) {
            // Only an HTTP 200 result removes the local log file, and only the first path in list;
            // list must hold at least one entry or list[0] throws.
            if (result.statusCode == 200) {
                DataUtils.deleteFile(list[0])
            }
            // runOnUiThread moves hiding the loading and the toast onto the main thread, which
            // views and toasts need.
            activity.runOnUiThread { showUploadSuccess() }
            android.util.Log.d("PutObjectRequest", request.toString())
            android.util.Log.d("PutObjectResult", result.toString())
            android.util.Log.d("PutObject", "UploadSuccess")
            android.util.Log.d("ETag", result.eTag)
            android.util.Log.d("RequestId", result.requestId)
        }

        override fun onFailure(
            request: PutObjectRequest?,
            clientException: ClientException?,
            serviceException: ServiceException?
        ) {
            // Failure feedback is posted to the UI thread for the same reason as on success.
            activity.runOnUiThread { showUploadFailure() }
            // 请求异常
            clientException?.printStackTrace()
            // 服务异常
            android.util.Log.e("ErrorCode", "" + serviceException?.errorCode)
            android.util.Log.e("RequestId", "" + serviceException?.requestId)
            android.util.Log.e("HostId", "" + serviceException?.hostId)
            android.util.Log.e("RawMessage", "" + serviceException?.rawMessage)
        }

        private fun showUploadSuccess() {
            activity.hideLoading()
            RxToast.info(activity.resources.getString(R.string.LogUploadedSuccessfully))
        }

        private fun showUploadFailure() {
            activity.hideLoading()
            RxToast.error(activity.resources.getString(R.string.LogUploadedFiler))
        }
    }

    // 线路选择
    class DomainChooseListener internal constructor(
        private val activity: NewMainActivity
    ) : DialogDoMainChoose.OnTryButtonListener {
        override fun tryButton() {
            // Both buttons just dismiss the dialog; the safe call skips this when no dialog is
            // set.
            activity.dialogDoMainChoose?.dismiss()
        }

        override fun cancel() {
            activity.dialogDoMainChoose?.dismiss()
        }
    }

    // 线路列表项点击
    class DomainItemClickListener internal constructor(
        private val activity: NewMainActivity
    ) : DialogDoMainChoose.OnListItemListener {
        override fun listItemClick() {
            RxToast.info(activity.getString(R.string.Switching))
            try {
                // Any exception from restarting is caught, so a failed switch is only logged.
                MainApplication.restartApp(activity, RestartAppCallback(activity))
            } catch (e: Exception) {
                e.printStackTrace()
                android.util.Log.i("ErrorInfo", "err::$e")
            }
        }
    }

    // 重启提示：取消时关闭线路选择
    class RestartAppCallback internal constructor(
        private val activity: NewMainActivity
    ) : MainApplication.OnRestartButtonListener {
        override fun cancelButton() {
            activity.dialogDoMainChoose?.dismiss()
        }

        override fun enterButton() {
        }
    }

    // 公告点击阅读 即将阅读
    class ReadNoticeClickListener internal constructor(
        private val notice: DialogNotice
    ) : DialogNotice.OnReadClickListener {
        override fun onReadClick() {
            notice.dismiss()
        }
    }

    // 重置配置
    class ResetProfilesJob internal constructor(
        private val activity: NewMainActivity
    ) {
        suspend fun run() {
            // With no profile binder nothing is deleted and no toast is shown; the loading is hidden.
            val binder = profileBinder ?: return withContext(Dispatchers.Main) { activity.hideLoading() }
            // Every stored profile is deleted before the subscription is set again from subUrl.
            for (profile in binder.queryAll()) {
                Log.d("setting profile delete ==>" + profile.name)
                binder.delete(profile.uuid)
            }
            // withTimeoutOrNull gives null both after 8 seconds and when subUrl is null, so a
            // missing URL also ends in the timeout toast below.
            val resultData = withTimeoutOrNull(8.seconds) {
                val url = subUrl ?: return@withTimeoutOrNull null

                setSub2(url)
            }

            if (resultData == null) { //超时了
                android.util.Log.d("resultData", "resultData:$resultData")
                // withContext(Dispatchers.Main) runs the UI work on the main thread whatever
                // dispatcher run was called from.
                withContext(Dispatchers.Main) {
                    activity.hideLoading()
                    RxToast.error(activity.resources.getString(R.string.FixTimeout))
                }
            } else {
                android.util.Log.d("resultData", "resultData:$resultData")
                withContext(Dispatchers.Main) {
                    activity.hideLoading()
                    RxToast.info(activity.resources.getString(R.string.RepairCompletedInit))
                }
            }
        }
    }

    /**
     *  更新
     */
    private lateinit var updateLayout: ConstraintLayout

    /**
     *  切换加速源
     */
    private lateinit var switchChangeLayout: ConstraintLayout

    /**
     *  更多
     */
    private lateinit var moreLayout: ConstraintLayout

    /**
     *  版本
     */
    private lateinit var versionText: TextView

    /**
     *  位置
     */
    private lateinit var locationLayout: ConstraintLayout

    /**
     * 位置text
     */
    private lateinit var locationText: TextView

    /**
     *  个人中心dialog
     */
    private var accountDialog: MaterialDialog? = null

    /**
     *  账号绑定dialog
     */
    private var bindAccountDialog: MaterialDialog? = null

    /**
     *  域名选择dialog
     */
    var dialogDoMainChoose: DialogDoMainChoose? = null

    /**
     * 加载对话框
     */
    private var loadingDialog: RxDialogShapeLoading? = null

    private var loadingJob: Job? = null

    /**
     *  侧边栏Icon
     */
    private lateinit var sliderIcon: ImageView

    /**
     *  滑动抽拉view
     */
    private lateinit var sliderLayout: ConstraintLayout

    /**
     *  退出
     */
    private lateinit var exitButton: AppCompatImageView

    /**
     *  viewPager
     */
    private lateinit var viewPager: ViewPager2

    /**
     *  用户名
     */
    private lateinit var usernameText: TextView

    /**
     *  到期时间
     */
    private lateinit var expireDateText: TextView

    /**
     *  侧边栏
     */
    private lateinit var drawer: DrawerLayout

    /**
     *  AndroidViewModel
     */
    private lateinit var mainAtyVM: MainAtyVM

    /**
     *  活动
     */
    private var activityDialog: ActivityViewDialog? = null

    /**
     * Process-wide state. It outlives this activity and is read and written from IO coroutines,
     * timer threads and the main thread.
     */
    companion object {
        const val REQUEST_CODE_PAY_WEB_VIEW_ACTIVITY = 1000

        /**
         * 心跳失败次数
         */
        var HEART_BEAT_FAILURE_COUNT = 0
        /**
         * Set by setSub2 to the uuid of the profile it last activated. It stays null until a
         * subscription has succeeded.
         */
        var newUuid: String? = null
        /**
         * The subscription URL from the last node response, or the locally saved override. It is
         * empty until GET_AIRNODES has succeeded.
         */
        var subUrl: String? = null
        var isSubbed = false
        var clashBinder: IClashManager? = null
        var profileBinder: IProfileManager? = null
        var newMainActGlo = false
        /**
         * Guard that keeps uploadLogHttp from running twice at the same time.
         */
        var isUpload = false
        /**
         * Entries have the form "<host>{yyyy-MM-dd HH:mm:ss", so each host carries the time it was
         * first recorded.
         */
        var hostsMem = ArrayList<String>()

        /**
         * 只保留本应用的订阅，并把它指向 url
         */
        suspend fun setSub2(url: String) {
            val binder = profileBinder ?: return
            for (profile in binder.queryAll()) {
                // Only the app's own configuration name survives, so a second profile with that
                // name is also kept.
                if (profile.name != Conf.getClashConfName(MainApplication.app?.applicationContext)) {
                    binder.delete(profile.uuid)
                }
            }
            val pro = binder.queryAll().firstOrNull { profile ->
                profile.name == Conf.getClashConfName(MainApplication.app?.applicationContext)
            }
            if (pro == null) {
                // No app profile exists yet, so create one and wait for the service to fill it in
                // before patching.
                val profileUUID =
                    binder.create(Profile.Type.Url, Conf.getClashConfName(MainApplication.app?.applicationContext))
                // 等待Profile数据设置
                delay(500)
                val newPro = binder.queryByUUID(profileUUID) ?: return
                binder.setActive(newPro)
                // 1800000 ms is the auto-update interval: 30 minutes.
                binder.patch(newPro.uuid, newPro.name, url, 1800000L)
                // commit applies the patch and starts the download. The callback only logs
                // progress.
                binder.commit(newPro.uuid) { status ->
                    android.util.Log.d(
                        Conf.TAG,
                        "new updateStatus: " + Gson().toJson(status.args) + ", pro==>" + status.progress
                    )
                }
                newUuid = newPro.uuid.toString()
                isSubbed = true
                return
            }
            // The existing profile is activated before its source is compared, so it becomes
            // active even if nothing else changes.
            binder.setActive(pro)
            // 等待Profile数据设置
            delay(500)
            // A profile with an empty source is not patched. The update call below then refreshes
            // it with whatever source it already has.
            if (!TextUtils.isEmpty(pro.source)) {
                Log.d("setSub2 pro.source==>${pro.source}, url==>$url")
                // 不一致，patch并更新， 一致， update
                if (pro.source != url) {
                    binder.patch(pro.uuid, pro.name, url, 1800000L)
                    binder.commit(pro.uuid) { status ->
                        android.util.Log.d(
                            Conf.TAG,
                            "new updateStatus: " + Gson().toJson(status.args) + ", pro==>" + status.progress
                        )
                    }
                }
            }
            // Reached both after a patch and when the source already matches, so the profile is
            // always refreshed.
            binder.update(pro.uuid)
            newUuid = pro.uuid.toString()
            isSubbed = true
        }
    }

    /**
     * Paging state for the expenses record request. It is 1-based.
     */
    class PageInfo {
        var page = 1

        val isFirstPage: Boolean
            get() = page == 1

        fun nextPage() {
            page += 1
        }

        fun reset() {
            page = 1
        }
    }

    // uploadTimer
    private var uploadTimer: Timer? = null

    private var uploadTimerTask: TimerTask? = null

    /**
     *  充值
     */
    private lateinit var topUpLayout: ConstraintLayout

    /**
     *  信息
     */
    private lateinit var messageLayout: ConstraintLayout

    /**
     *  活动
     */
    private lateinit var activityLayout: ConstraintLayout

    /**
     *  签到
     */
    private lateinit var signLayout: ConstraintLayout

    /**
     *  客服
     */
    private lateinit var customerServiceLayout: ConstraintLayout

    /**
     *  临时账号、会员账号
     */
    private lateinit var temporaryAccountText: TextView

    private lateinit var netStrText: TextView

    private lateinit var bindAccountLayout: ConstraintLayout

    private lateinit var initAccountLayout: ConstraintLayout

    val fragments: ArrayList<Fragment> = ArrayList()

    /**
     * The same instance is passed on every expenses-record request, so its page value is shared
     * between those calls.
     */
    private val pageInfo = PageInfo()

    private val dateFormat = SimpleDateFormat(
        "yyyy-MM-dd HH:mm:ss"
    )

    private val permissionRequestCode = 1

    /**
     * Seconds left before showLoadingDialog closes the dialog on its own.
     */
    private var loadingCountdown = 3

    /**
     * Read from the service broadcast state, not from any field of this activity.
     */
    val clashRunning: Boolean
        get() = Remote.broadcasts.clashRunning

    private fun showBandChooser() {
        val choose = DialogBandChoose(this)
        choose.setOnBandClickListener(object : DialogBandChoose.OnBandClickListener {
            override fun onBandClick(isPhone: Boolean) {
                val intent = Intent(CommonUtils.getApp(), BandPhoneActivity::class.java)
                intent.putExtra("isPhone", isPhone)
                startActivity(intent)
            }
        })
        choose.show()
    }

    /**
     *  域名列表
     */
    private fun showDomainList() {
        try {
            SplashHelper(mainAtyVM).getHostWithFallback { success ->
                MainScope().launch {
                    if (success) {
                        mainAtyVM.getAirNodes()
                        if (dialogDoMainChoose == null) {
                            dialogDoMainChoose = DialogDoMainChoose(this@NewMainActivity)
                        }
                        if (!dialogDoMainChoose!!.isShowing) {
                            dialogDoMainChoose?.setOnTryButtonListener(DomainChooseListener(this@NewMainActivity))
                            dialogDoMainChoose?.setOnListItemListener(DomainItemClickListener(this@NewMainActivity))
                            dialogDoMainChoose?.show()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 加载中
     */
    private fun showLoadingDialog(msg: String) {
        loadingDialog = RxDialogShapeLoading(this)
        loadingDialog!!.setMessage(msg)
        loadingDialog!!.show()

        loadingCountdown = 3
        loadingJob = launch {
            // Four passes, with the countdown at 3, 2, 1, 0. The dismiss runs on the fourth pass,
            // after three 1 s delays.
            repeat(4) {
                Log.d("loadingTimeoutNum==>$loadingCountdown")
                if (loadingCountdown == 0) {
                    loadingDialog?.dismiss()
                }
                loadingCountdown--
                delay(1000)
            }
        }
    }

    /**
     * Routes every Clash log line into addOrSendHost. clashBinder must already be set, which
     * onCreate does before initData.
     */
    fun startLog() {
        launch(Dispatchers.IO) {
            val observer = object : ILogObserver {
                override fun newItem(log: LogMessage) {
                    addOrSendHost(log.message)
                }
            }
            clashBinder?.setLogObserver(observer)
        }
    }

    /**
     * 上传日志文件
     */
    fun uploadForAliOss(data: ParamData, filePath: List<String>, objectKey: String) {
        val credentials = data.credentials
        val credentialProvider = OSSStsTokenCredentialProvider(
            credentials?.accessKeyId, credentials?.accessKeySecret, credentials?.securityToken
        )
        val endpoint = MMKV.defaultMMKV().decodeString("oss_endpoint", "oss-cn-hongkong.aliyuncs.com")
        val oss = OSSClient(applicationContext, endpoint, credentialProvider)

        android.util.Log.i("uploadForAliOss", "filePath::::${filePath[0]}")
        val put = PutObjectRequest("galdalio", objectKey, filePath[0])
        put.setProgressCallback { _, currentSize, totalSize ->
            android.util.Log.d("PutObject", "currentSize: $currentSize totalSize: $totalSize")
        }

        // The SDK callbacks do not run on the main thread; LogUploadCallback hides the loading
        // through runOnUiThread on both success and failure.
        oss.asyncPutObject(put, LogUploadCallback(filePath, this))
    }

    fun fetchActivity() {
        mainAtyVM.getActivity()
    }

    /**
     *  用户账号是否过期
     */
    fun isAccountExpired(): Boolean {
        val validPeriod = MMKV.defaultMMKV().decodeLong("vpn_valid_period")
        if (validPeriod > 0) {
            val nowTime = System.currentTimeMillis()
            Log.d("validPeriod==>$validPeriod, nowTime==>$nowTime")
            if (validPeriod >= nowTime) {
                return false
            }
        }
        return true
    }

    /**
     * 请求存储读写权限
     */
    fun requestStoragePermission() {
        XXPermissions.with(this)
            .permission(Permission.MANAGE_EXTERNAL_STORAGE)
            .permission(Permission.Group.STORAGE)
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                    if (!all) {
                        showLoading(resources.getString(R.string.UploadingInProgress), this@NewMainActivity)
                        val externalFileDir = getExternalFilesDir("CrashLog")
                        if (externalFileDir?.path != null) {
                            val allFilePath = DataUtils.getAllFilePath(externalFileDir.path)
                            if (allFilePath.isNotEmpty()) {
                                mainAtyVM.getUploadParameters()
                            } else {
                                hideLoading()
                                RxToast.info(resources.getString(R.string.NoErrorLogs))
                            }
                        } else {
                            hideLoading()
                            RxToast.error(resources.getString(R.string.ReadPermissionsDenied))
                        }
                    }
                }

                override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                    if (never) {
                        RxToast.error(resources.getString(R.string.ReadPermissionsDenied))
                        XXPermissions.startPermissionActivity(applicationContext, permissions)
                        hideLoading()
                    } else {
                        RxToast.error(resources.getString(R.string.ReadPermissionsDenied))
                        hideLoading()
                    }
                }
            })
    }

    /**
     *  清除节点选择记录
     */
    fun clearNodeSelection() {
        // The same keys are also cleared by logout, so this resets the node choice and the saved
        // subscription override without logging out.
        MMKV.defaultMMKV().removeValueForKey("node_select_name_key")
        MMKV.defaultMMKV().removeValueForKey("NODE_All_ITEM_NAME_KEY")
        MMKV.defaultMMKV().removeValueForKey("PROFILE_SUB_URL")
    }

    /**
     * Hosts already covered by the current API host or a router host are skipped. The others are
     * recorded with a timestamp suffix.
     */
    fun addOrSendHost(host: String) {
        Log.d("hostsMem size==>${hostsMem.size}")
        if (hostsMem.none { it.substringBefore("{") == host }) {
            if (!hostRegistered(host)) {
                hostsMem.add("$host{${dateFormat.format(Date())}")
            }
        }
    }

    /**
     * Same clean-up as clearUserInfo. The difference is that the login screen opens in a cleared
     * task, so no older activity stays on the back stack.
     */
    fun logoutToLogin() {
        // 清除缓存用户数据
        MMKV.defaultMMKV().removeValueForKey("ph_token")
        MMKV.defaultMMKV().removeValueForKey("token")
        MMKV.defaultMMKV().removeValueForKey("current_node")
        MMKV.defaultMMKV().removeValueForKey("node_select_name_key")
        MMKV.defaultMMKV().removeValueForKey("userCommand")
        MMKV.defaultMMKV().removeValueForKey("NODE_All_ITEM_NAME_KEY")
        MMKV.defaultMMKV().removeValueForKey("PROFILE_SUB_URL")
        MMKV.defaultMMKV().removeValueForKey("MMKV_KEY_Switch_Finsh_Set")
        Log.d("cleanUserInfo clashRunning==>$clashRunning")
        // The VPN service is stopped before the profiles are reset, so it no longer runs on the
        // old subscription.
        if (clashRunning) {
            stopClashService(this)
        }
        isSubbed = false
        stopUploadTimer()
        mainAtyVM.stopHeartBeat()
        cleanProfile()

        //  跳转到登录
        val intent = Intent(CommonUtils.getApp(), LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    /**
     * Runs in GlobalScope so that it can finish after this activity has called finish(). It keeps
     * the app's own profile active and deletes all others.
     */
    private fun cleanProfile() {
        Log.d("cleanProfile start")
        GlobalScope.launch(Dispatchers.IO) {
            val profiles = profileBinder?.queryAll()
            if (profiles != null) {
                for (pro in profiles) {
                    val profileNodeName = Conf.getClashConfName(MainApplication.app?.applicationContext)
                    if (pro.name == profileNodeName) {
                        profileBinder?.setActive(pro)
                    } else {
                        profileBinder?.delete(pro.uuid)
                    }
                }
            }
        }
    }

    /**
     * 退出登录
     */
    private fun clearUserInfo() {
        // 清除缓存用户数据
        MMKV.defaultMMKV().removeValueForKey("ph_token")
        MMKV.defaultMMKV().removeValueForKey("token")
        MMKV.defaultMMKV().removeValueForKey("current_node")
        MMKV.defaultMMKV().removeValueForKey("node_select_name_key")
        MMKV.defaultMMKV().removeValueForKey("userCommand")
        MMKV.defaultMMKV().removeValueForKey("NODE_All_ITEM_NAME_KEY")
        MMKV.defaultMMKV().removeValueForKey("PROFILE_SUB_URL")
        MMKV.defaultMMKV().removeValueForKey("MMKV_KEY_Switch_Finsh_Set")
        Log.d("cleanUserInfo clashRunning==>$clashRunning")
        if (clashRunning) {
            stopClashService(this)
        }
        isSubbed = false
        stopUploadTimer()
        mainAtyVM.stopHeartBeat()
        cleanProfile()
        val intent = Intent(CommonUtils.getApp(), LoginActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * 检测初始化
     */
    fun checkInitialization() {
        val isInitialization = MMKV.defaultMMKV().decodeBool("is_initialization", false)
        if (isInitialization) {
            val dialog = MaterialDialog(this)
            dialog.cancelable(true)
            dialog.cornerRadius(res = R.dimen.dp_10)
            dialog.customView(
                viewRes = R.layout.first_entry_layout,
                noVerticalPadding = true
            )
            dialog.getCustomView().findViewById<TextView>(R.id.determine).setOnClickListener {
                MMKV.defaultMMKV().encode("is_initialization", false)
                dialog.dismiss()
            }
            dialog.show()
        } else {
            // 公告
            mainAtyVM.getNoticeInfo()
            fetchActivity()
        }
    }

    /**
     * 检测登录信息
     */
    fun checkLogin() {
        mainAtyVM.checkLogin()
    }

    fun finishLog() {
        finish()
    }

    /**
     * The result arrives in onActivityResult under REQUEST_CODE_PAY_WEB_VIEW_ACTIVITY and triggers
     * a login re-check.
     */
    fun goBackupRechargeWeb() {
        val intent = Intent(this, MemberRechargeActivity::class.java)
        startActivityForResult(intent, REQUEST_CODE_PAY_WEB_VIEW_ACTIVITY)
    }

    /**
     *  初始化数据
     */
    private fun initData() {
        // 关闭上次是否是全局
        MMKV.defaultMMKV().encode("global_model", false)
        // 获取节点
        mainAtyVM.getAirNodes()
        // global_model was written as false just above, so this always reads false.
        newMainActGlo = MMKV.defaultMMKV().decodeBool("global_model", false)
        // 消费记录
        mainAtyVM.getExpensesRecord(pageInfo)

        startLog()

        // 检测是否初始化
        checkInitialization()

        // registerForActivityResult must be called before the activity reaches STARTED. initData
        // is only called from onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 权限请求callback
            val requestPermissionLauncher =
                registerForActivityResult(
                    ActivityResultContracts.RequestPermission()
                ) { }
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        mainAtyVM.getSelectNodeInfo()
    }

    /**
     *  初始化控件
     */
    private fun initViews() {
        topUpLayout = findViewById(R.id.clTopUp)

        viewPager = findViewById(R.id.container)
        temporaryAccountText = findViewById(R.id.tvTemporaryAccount)
        expireDateText = findViewById(R.id.tv_expire_date)
        usernameText = findViewById(R.id.tv_username)
        sliderIcon = findViewById(R.id.iv_slider)
        sliderLayout = findViewById(R.id.ll_slider)
        exitButton = findViewById(R.id.centExit)
        drawer = findViewById(R.id.drawer)
        messageLayout = findViewById(R.id.clMessage)
        activityLayout = findViewById(R.id.clActivity)
        signLayout = findViewById(R.id.clSing)
        customerServiceLayout = findViewById(R.id.clCustomerService)

        // Net String
        netStrText = findViewById(R.id.tvNetStr)

        // 账号绑定
        bindAccountLayout = findViewById(R.id.clBindAccount)
        // 安全初始化 +
        initAccountLayout = findViewById(R.id.clInitAccount)
        // 更新
        updateLayout = findViewById(R.id.clUpDate)
        // 切换加速源
        switchChangeLayout = findViewById(R.id.clSwitchChange)
        // 更多
        moreLayout = findViewById(R.id.clMore)
        // 版本
        versionText = findViewById(R.id.tvVersion)
        // 位置
        locationLayout = findViewById(R.id.clLocation)
        locationText = findViewById(R.id.tvLocation)
        // CHECK_NODE_REQUEST_CODE is shared with the personal center. The chosen node name comes back in
        // onActivityResult.
        locationLayout.setOnClickListener {
            // 当到期的时候
            if (isAccountExpired()) {
                RxToast.info(resources.getString(R.string.AccountExpired))
            } else {
                val intent = Intent(this@NewMainActivity, ChangeNodeActivity::class.java)
                // 检测currentNode是否为空
                if (!TextUtils.isEmpty(newUuid)) {
                    intent.putExtra("current_node", newUuid)
                    intent.putExtra("vpn_is_runing", clashRunning)
                }
                startActivityForResult(intent, NewAccFragment.CHECK_NODE_REQUEST_CODE)
                drawer.close()
            }
        }
        // 版本号
        versionText.text =
            resources.getString(R.string.edition) + "1.0.4.7.release.8585"
        // 更多
        moreLayout.setOnClickListener {
            startActivity(Intent(this, SettingActivity::class.java))
            drawer.close()
        }
        // 切换加速源
        switchChangeLayout.setOnClickListener {
            if (NewAccFragment.clashRunning) {
                RxToast.info(getString(R.string.SwitchingSource))
            } else {
                RxToast.info(getString(R.string.Switching))
                showDomainList()
            }
        }
        // 更新
        updateLayout.setOnClickListener {
            // On Android 11 and later, reading the crash logs needs all-files access. Without it
            // the user is sent to the system settings page. Earlier versions go through runtime
            // permissions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    showLoading(resources.getString(R.string.UploadingInProgress), this)
                    val externalFileDir = getExternalFilesDir("CrashLog")
                    if (externalFileDir?.path != null) {
                        val allFilePath = DataUtils.getAllFilePath(externalFileDir.path)
                        if (allFilePath.isNotEmpty()) {
                            mainAtyVM.getUploadParameters()
                        } else {
                            android.util.Log.i("checkPermission", "allFilePath is empty")
                            hideLoading()
                            RxToast.info(resources.getString(R.string.NoErrorLogs))
                        }
                    } else {
                        hideLoading()
                        RxToast.error(resources.getString(R.string.NoErrorLogs))
                    }
                } else {
                    startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
                    hideLoading()
                }
            } else {
                requestStoragePermission()
            }
        }
        // 安全初始化 +
        initAccountLayout.setOnClickListener {
            if (isAccountExpired()) {
                RxToast.info(resources.getString(R.string.AccountExpired))
            } else {
                // A running VPN blocks re-initialisation, because setSub2 would replace the
                // profile it is using.
                if (clashRunning) {
                    RxToast.info("请关闭加速后在进行初始化操作")
                    return@setOnClickListener
                }
                // 清除上次选中的
                clearNodeSelection()

                // subUrl is only set after a successful node fetch. Until then the user is told to
                // wait.
                if (TextUtils.isEmpty(subUrl)) {
                    RxToast.success(resources.getString(R.string.tooFast))
                    return@setOnClickListener
                }
                showLoading(resources.getString(R.string.UnderRepair), this@NewMainActivity)

                // ResetProfilesJob calls into the profile service and waits, so it runs on IO. It
                // hides the dialog on Main afterwards.
                launch(Dispatchers.IO) {
                    ResetProfilesJob(this@NewMainActivity).run()
                }
            }
        }

        // 已绑定邮箱或手机号时隐藏绑定入口
        val rememberUsername = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        // The username doubles as the bound account. An email or a phone number means binding is
        // already done.
        if (Utils.isEmail(rememberUsername) || Utils.isPhoneNumber(rememberUsername)) {
            bindAccountLayout.visibility = View.GONE
        }

        bindAccountLayout.setOnClickListener {
            val dialog = MaterialDialog(this)
            dialog.cancelable(false)
            dialog.cornerRadius(res = R.dimen.dp_10)
            dialog.customView(
                viewRes = R.layout.bind_account_dialog_layout,
                noVerticalPadding = true
            )
            dialog.getCustomView().findViewById<TextView>(R.id.tv_pay_finish).setOnClickListener {
                showBandChooser()
                dialog.dismiss()
            }
            dialog.getCustomView().findViewById<TextView>(R.id.tv_pay_cancle).setOnClickListener {
                dialog.dismiss()
            }
            dialog.show()
            bindAccountDialog = dialog
        }

        topUpLayout.setOnClickListener {
            goBackupRechargeWeb()
        }

        // There is always exactly one NewAccFragment, and swiping is disabled, so the pager stays
        // on page 0.
        viewPager.offscreenPageLimit = 1
        if (fragments.isNotEmpty()) {
            fragments.clear()
            fragments.add(NewAccFragment())
        } else {
            fragments.add(NewAccFragment())
        }
        viewPager.adapter = MainVPAdapter(fragments, supportFragmentManager, lifecycle)
        viewPager.isUserInputEnabled = false
        setExpireDate()

        usernameText.text = MMKV.defaultMMKV().decodeString("remember_username")

        // clearUserInfo already calls finish(). The second call has no further effect.
        exitButton.setOnClickListener {
            clearUserInfo()
            finish()
        }

        messageLayout.setOnClickListener {
            val noticeInfo = MMKV.defaultMMKV().decodeString("have_read", "暂无新通知")!!
            val downloadData = MMKV.defaultMMKV().decodeString("have_download_read", "")!!
            val notice = DialogNotice(this, noticeInfo, downloadData)
            notice.setOnReadClickListener(ReadNoticeClickListener(notice))
            notice.show()
            drawer.close()
        }

        // 点击拷贝用户名
        usernameText.setOnClickListener {
            val username = MMKV.defaultMMKV().decodeString("remember_username")
            val mClipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // 通过ClipData描述数据
            val mClipData = ClipData.newPlainText("text", username)
            //把ClipData内容放到系统剪切板里。
            mClipboardManager.setPrimaryClip(mClipData)
            // 拷贝成功
            RxToast.info(resources.getString(R.string.CopyToClipboard))
        }

        // 活动
        activityLayout.setOnClickListener {
            startActivity(Intent(this, ActivityActivity::class.java))
            drawer.close()
        }

        // 签到
        signLayout.setOnClickListener {
            mainAtyVM.vipSign()
        }
        // 客服
        customerServiceLayout.setOnClickListener {
            startActivity(Intent(this, CustomerServiceWebView::class.java))
            drawer.close()
        }

        sliderIcon.setOnClickListener {
            val intent = Intent(this, PersonalCenterActivity::class.java)
            startActivityForResult(intent, NewAccFragment.CHECK_NODE_REQUEST_CODE)
        }
    }

    /**
     *  检测是否绑定账号
     */
    fun checkBindAccount() {
        val username = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        if (!Utils.isEmail(username) && !Utils.isPhoneNumber(username)) {
            val dialog = MaterialDialog(this)
            dialog.cancelable(false)
            dialog.cornerRadius(res = R.dimen.dp_10)
            dialog.customView(
                viewRes = R.layout.bind_account_dialog_layout,
                noVerticalPadding = true
            )
            dialog.getCustomView().findViewById<TextView>(R.id.tv_pay_finish).setOnClickListener {
                showBandChooser()
                dialog.dismiss()
            }
            dialog.getCustomView().findViewById<TextView>(R.id.tv_pay_cancle).setOnClickListener {
                dialog.dismiss()
            }
            dialog.show()
            bindAccountDialog = dialog
        }
    }

    @SuppressLint("SimpleDateFormat", "SetTextI18n")
    fun setExpireDate() {
        val expireDate: String =
            if (isAccountExpired()) {
                resources.getString(R.string.AccountExpired)
            } else {
                val expire = MMKV.defaultMMKV().decodeLong("vpn_valid_period")
                val languageInfo = MMKV.defaultMMKV().decodeString("languageInfo", "")
                if (languageInfo != null && languageInfo.isNotEmpty()) {
                    if (languageInfo == "English") {
                        SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH).format(expire)
                    } else {
                        SimpleDateFormat("yyyy年MM月dd日 HH:mm").format(expire)
                    }
                } else {
                    val locale = resources.configuration.locale
                    if (locale.language == "en")
                        SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH).format(expire)
                    else
                        SimpleDateFormat("yyyy年MM月dd日 HH:mm").format(expire)
                }
            }
        expireDateText.text = resources.getString(R.string.expire_date) + ":" + expireDate
    }

    /**
     * 查询主机是否注册
     */
    fun hostRegistered(host: String): Boolean {
        val defaultMMKV = MMKV.defaultMMKV()
        val currentHost = defaultMMKV.decodeString("current_host", "https://api.service.example/")
        val routerHostList = defaultMMKV.decodeStringSet("router_host", HashSet())
        var routerRegistered = false
        if (currentHost != null && currentHost.contains(host)) {
            return true
        }
        routerHostList?.forEach {
            if (it.contains(host)) {
                routerRegistered = true
            }
        }
        return routerRegistered
    }

    /**
     * Http请求错误
     */

    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        // The check runs before the increment. Failures 1 to 5 raise the counter to 5, and the
        // sixth straight failure logs the user out, leaving the counter at 1. A heartbeat that
        // returns 0, -2 or -4 resets it.
        if (httpStatus.reqType == HttpReqType.HEARTBEAT) {
            Logger.d("心跳失败")
            if (HEART_BEAT_FAILURE_COUNT >= 5) {
                HEART_BEAT_FAILURE_COUNT = 0
                Logger.d("心跳失败次数超过10次，退出登录")
                clearUserInfo()
            }
            HEART_BEAT_FAILURE_COUNT++
        } else if (httpStatus.reqType == HttpReqType.CHECK_LOGIN) {
            loadingDialog?.dismiss()
            RxToast.error(resources.getString(R.string.QueryFailed))
        }
        else if (httpStatus.reqType == HttpReqType.GET_AIRNODES) {
            Logger.e("获取节点异常：" + httpStatus.msg)
        } else if (httpStatus.reqType == HttpReqType.VIPSIGN) {
            // 签到
            RxToast.error(resources.getString(R.string.CheckFailed) + httpStatus.msg)
        }
    }

    /**
     * Http加载中
     */
    override fun httpLoading(httpStatus: HttpStatus.Loading) {
        if (httpStatus.reqType == HttpReqType.HEARTBEAT) {
            Logger.d("心跳中")
        } else if (httpStatus.reqType == HttpReqType.CHECK_LOGIN) {
            showLoadingDialog(resources.getString(R.string.QueryingPaymentResults))
        }
    }

    /**
     *  Http请求成功
     */

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        Logger.d("心跳成功")
        if (httpStatus.reqType == HttpReqType.HEARTBEAT) {
            val rsp = httpStatus.rsp
            if (rsp is HeartBeatRsp) {
                val mmkv = MMKV.defaultMMKV()
                // -2 and -4 mean the account is no longer valid, so the user is logged out. Other
                // codes leave the failure counter unchanged.
                when (rsp.code) {
                    -4, -2 -> {
                        //  账号异常
                        mmkv.encode("expired", false)
                        HEART_BEAT_FAILURE_COUNT = 0
                        //  退回到登录
                        clearUserInfo()
                    }
                    0 -> {
                        mmkv.encode("expired", false)
                        HEART_BEAT_FAILURE_COUNT = 0
                    }
                }
            }
        } else if (httpStatus.reqType == HttpReqType.PHDOWNLOADURL) {
            // 下载地址
            val rsp = httpStatus.rsp as PhDownloadUrlRsp
            if (rsp.code == 1000) {
                val haveRead = MMKV.defaultMMKV().decodeString("have_read", "")
                val data = rsp.data
                // A notice is shown only if it differs from the last one the user confirmed.
                // Dismissing it any other way does not record it, so it shows again next time.
                if (data?.notice != null && haveRead != data.notice) {
                    val notice = data.notice
                    val downloadDialog = DialogNotice(this, notice, data.downloadUrl)
                    downloadDialog.setOnReadClickListener(object : DialogNotice.OnReadClickListener {
                        override fun onReadClick() {
                            MMKV.defaultMMKV().encode("have_read", data.notice)
                            MMKV.defaultMMKV().encode("have_download_read", data.downloadUrl)
                            downloadDialog.dismiss()
                        }
                    })
                    downloadDialog.show()
                }
            }
        } else if (httpStatus.reqType == HttpReqType.CHECK_LOGIN) {  // 检查登录
            // The result has arrived, so the loading dialog's self-close countdown is stopped. The
            // dialog itself is dismissed after the branch.
            loadingJob?.cancel()
            val rsp = httpStatus.rsp as CheckLoginRsp
            when (rsp.code) {
                0 -> {
                    val mmkv = MMKV.defaultMMKV()
                    val localValidPeriod = mmkv.decodeLong("vpn_valid_period", 0)
                    // A code of 0 is expected to carry data. A null here throws.
                    val data = rsp.data!!
                    val serverValidPeriod = data.vpnExpireTime
                    // Local expiry is only ever extended. An older or equal server time leaves the
                    // stored period and the UI as they are.
                    if (serverValidPeriod > localValidPeriod) {
                        mmkv.encode("expired", data.expired ?: true)
                        mmkv.encode("vpn_valid_period", serverValidPeriod)

                        setExpireDate()

                        fragments.filterIsInstance<NewAccFragment>().forEach {
                            it.setExpireDate()
                        }

                        // 关掉旧的dialog
                        accountDialog?.dismiss()
                        // 重新获取节点
                        mainAtyVM.getAirNodes()
                        RxToast.info(resources.getString(R.string.SuccessfullyUpdatedUserInformation))

                        // 刷新消费记录
                        mainAtyVM.getExpensesRecord(pageInfo)
                    }
                }
                -2 -> {
                    RxToast.info(resources.getString(R.string.LoginOut))
                    logoutToLogin()
                }
                else -> {
                    RxToast.info(resources.getString(R.string.QueryFailed))
                }
            }
            loadingDialog?.dismiss()
        } else if (httpStatus.reqType == HttpReqType.GET_AIRNODES) {  // 获取airports
            var data: String?
            val rsp = httpStatus.rsp as SubscriptionRsp
            // A failure code only shows a toast. The data is still used below, and a null data
            // throws.
            if (rsp.code != "1000") {
                RxToast.error(resources.getString(R.string.NodeAcquisitionFailed) + rsp.msg)
            }
            data = rsp.data
            android.util.Log.e("Data", "机场URL：=$data")
            if (data!!.isNotEmpty()) {
                val profileSubUrl = MMKV.defaultMMKV().decodeString("PROFILE_SUB_URL", "")
                // A saved PROFILE_SUB_URL overrides the server URL. Clearing the node selection or
                // logging out removes it.
                if (!TextUtils.isEmpty(profileSubUrl) && profileSubUrl != data) {
                    data = profileSubUrl
                }
                subUrl = data
                android.util.Log.i("AAAAAAAAAAA", "pro_sub_url data:::${profileSubUrl}::subUrl::${subUrl}")
                lifecycleScope.launch(Dispatchers.IO) {
                    subUrl?.let { setSub2(it) }
                }
            }
        } else if (httpStatus.reqType == HttpReqType.VIPSIGN) {  // 签到
            val rsp = httpStatus.rsp as VipSignRsp
            if (rsp.code == "1000") {
                val data = rsp.data
                // Falls back to 30 minutes when the response has no gift value. "%d" is replaced
                // in the string by hand.
                val giftMins = data?.signGiftmins?.toInt() ?: 30
                RxToast.success(resources.getString(R.string.SingInGive).replace("%d", giftMins.toString()))
            } else {
                RxToast.error(resources.getString(R.string.CheckFailed) + rsp.message)
            }
        } else if (httpStatus.reqType == HttpReqType.GetActivity) {  // 活动
            val rsp = httpStatus.rsp as GetActivityRsp
            val data = rsp.data
            val page = data?.data
            val list = page?.list
            if (rsp.code == 200) {
                if (list != null && list.isNotEmpty()) {
                    // The activity dialog is created only once per activity instance, so later
                    // GetActivity results do not show it again.
                    if (activityDialog == null) {
                        activityDialog = ActivityViewDialog(this, list[0].content)
                        activityDialog?.setOnDialogClickListener(object : ActivityViewDialog.OnDialogClickListener {
                            override fun onCancelClickListener() {
                                activityDialog?.dismiss()
                            }
                            override fun onRechargeClickListener() {
                                goBackupRechargeWeb()
                            }
                        })
                        activityDialog?.show()
                    }
                }
            }
        } else if (httpStatus.reqType == HttpReqType.EXPENSES_RECORD) { // 消费记录
            if (httpStatus.rsp is ExpensesRecordRsp) {
                val expensesRecord = httpStatus.rsp
                if (expensesRecord.code == "1000") {
                    if (expensesRecord.data != null) {
                        val expensesRecords = expensesRecord.data!!.expensesRecords
                        if (expensesRecords != null) {
                            // Any record at all marks the user as a VIP member. Every failure path
                            // shows the temporary-account label instead.
                            if (expensesRecords.size > 0) {
                                temporaryAccountText.text = resources.getString(R.string.VIPMember)
                            } else {
                                temporaryAccountText.text = resources.getString(R.string.TemporaryAccount)
                            }
                            // 上报
                            if (expensesRecords.size == 1) {
                                val orderId = expensesRecords[0].id
                                val reportFlag = expensesRecords[0].reportFlag
                                android.util.Log.i("UPLoad:", "data:::${reportFlag}" + "orderId:" + orderId)
                                if (reportFlag == null && orderId != null) {
                                    mainAtyVM.getReport(orderId)
                                }
                            }
                        } else {
                            temporaryAccountText.text = resources.getString(R.string.TemporaryAccount)
                        }
                    } else {
                        temporaryAccountText.text = resources.getString(R.string.TemporaryAccount)
                    }
                } else {
                    temporaryAccountText.text = resources.getString(R.string.TemporaryAccount)
                }
            }
        } else if (httpStatus.reqType == HttpReqType.SelectNode) {  //  节点location
            val rsp = httpStatus.rsp as ShowNode
            if (rsp.code == 200) {
                val data = rsp.data
                val countryFlag: Boolean = data?.countryFlag ?: false
                // This only ever shows the location entry. A false flag leaves the current
                // visibility unchanged.
                if (countryFlag) {
                    locationLayout.visibility = View.VISIBLE
                }
            }
        } else if (httpStatus.reqType == HttpReqType.Report) {  //  上报
            val rsp = httpStatus.rsp as AppVersionCheckRsp
            if (rsp.code == 200) {
                android.util.Log.i("reqType:", "data:::${rsp.code}")
                BaiduAction.logAction("PURCHASE")
            }
        } else if (httpStatus.reqType == HttpReqType.UploadParameters) {  //  获取上传日志参数
            val rsp = httpStatus.rsp as UploadParamData
            if (rsp.code == 1000) {
                val externalFileDir = getExternalFilesDir("CrashLog")
                if (externalFileDir?.path != null) {
                    val allFilePath = DataUtils.getAllFilePath(externalFileDir.path)
                    val data = rsp.data
                    if (data != null && allFilePath.isNotEmpty()) {
                        val username = MMKV.defaultMMKV().decodeString("remember_username", "")!!
                        // "kk" is the 1–24 hour field, so midnight prints as 24. The object key is
                        // app/errlog/<username>_<timestamp>.txt.
                        val timeFormatter = SimpleDateFormat("yyyyMMddkkmmss", Locale.getDefault())
                        val timestamp = timeFormatter.format(Date(System.currentTimeMillis()))
                        val fileName = String.format("%s_%s.txt", username, timestamp)
                        val objectKey = "app/errlog/$fileName"
                        uploadForAliOss(data, allFilePath, objectKey)
                    }
                }
            } else {
                hideLoading()
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        android.util.Log.i("TTTTTTTTTT", "TAAAAA:" + requestCode)
        // Returning from recharge closes the activity dialog and re-checks the login. That
        // re-check is what picks up a longer expiry.
        if (requestCode == REQUEST_CODE_PAY_WEB_VIEW_ACTIVITY) {
            activityDialog?.dismiss()
            checkLogin()
            checkBindAccount()
        } else if (requestCode == NewAccFragment.CHECK_NODE_REQUEST_CODE) {
            // Falls back to "自动选择" when the extra is missing. With no result intent the name is
            // null: the text is cleared and fragments are not told.
            val nodeName = data?.extras?.getString("select_node_name", "自动选择")
            netStrText.text = nodeName
            locationText.text = nodeName
            fragments.filterIsInstance<NewAccFragment>().forEach {
                if (nodeName != null) {
                    it.onCheckNodeChange(nodeName)
                }
            }
        }
    }

    override fun onBackPressed() {
        // With one page, currentItem is always 0, so back sends the user to the home screen and
        // this activity keeps running.
        if (viewPager.currentItem != 0) {
            sliderIcon.setImageResource(R.drawable.ic_s_menu)
            viewPager.setCurrentItem(0, true)
            super.onBackPressed()
        } else {
            val backHome = Intent(Intent.ACTION_MAIN)
            backHome.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            backHome.addCategory(Intent.CATEGORY_HOME)
            startActivity(backHome)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.new_main_activity)
        // Both binders must be set before initData, because startLog and setSub2 read them.
        profileBinder = MainApplication.app?.let { ProfileManager(it).wrap() }
        clashBinder = MainApplication.app?.let { ClashManager(it).wrap() }

        mainAtyVM = ViewModelProvider(this)[MainAtyVM::class.java]
        // The view model is observed before the heartbeat and initData start requests, so their
        // results reach the http callbacks.
        observe(this, mainAtyVM)

        // 开启心跳
        mainAtyVM.startHeartBeat()

        // Views are bound before initData, because the response handlers write to them.
        initViews()
        initData()
    }

    override fun onDestroy() {
        if (activityDialog != null && activityDialog!!.isShowing) {
            activityDialog!!.dismiss()
        }
        super.onDestroy()
        // Both are also stopped by logout, so stopping them again here has no effect.
        stopUploadTimer()
        mainAtyVM.stopHeartBeat()

        if (dialogDoMainChoose != null && dialogDoMainChoose!!.isShowing) {
            dialogDoMainChoose!!.dismiss()
            dialogDoMainChoose = null
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == permissionRequestCode) {
            // Only request code 1 is handled. The rationale toast appears when the user denied
            // without choosing "don't ask again".
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) { // 用户拒绝后
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val showTip =
                        shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    //此处返回false则表示用户选择了禁止后不再询问
                    if (showTip) {
                        RxToast.info(resources.getString(R.string.giveMyPermission))
                    }
                }
            }
        }
    }

    fun startUploadTimer() {
        // Always cancels first, so at most one timer runs. A cancelled TimerTask cannot be
        // scheduled again, so a new one is built each time.
        stopUploadTimer()
        if (uploadTimer === null) {
            uploadTimer = Timer()
            uploadTimerTask =
                object : TimerTask() {
                    override fun run() {
                        uploadLogHttp()
                    }
                }
        }
        // First run after 60 s, then every 60 s, on the Timer's own thread rather than the main
        // thread.
        uploadTimer?.schedule(uploadTimerTask, 60000L, 60000L)
    }

    fun stopUploadTimer() {
        uploadTimer?.cancel()
        uploadTimer = null
        uploadTimerTask?.cancel()
        uploadTimerTask = null
    }

    fun uploadLogHttp() {
        //当前日志大于0 并且不处于正在上传状态 执行
        if (hostsMem.size <= 0) {
            return
        }

        if (isUpload) {
            return
        }
        isUpload = true

        GlobalScope.async {
            val sent = ArrayList(hostsMem)
            if (mainAtyVM.uploadHosts(sent)) {
                hostsMem.removeAll(sent.toSet())
            }
            isUpload = false
        }
    }
}
