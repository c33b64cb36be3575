/*
 * Shows the signed-in user's account screen: the name, the expiry time, a membership label, and
 * rows that open recharge, notices, sign-in, node choice, domain switching, support and settings.
 * onCreate binds the views first, then initData sets up the view model and sends the
 * expense-record and node-info requests; httpSuccess handles their replies by request type and
 * updates labels. Account state is read from MMKV keys that other screens share, and any action
 * that touches the proxy first checks NewAccFragment.clashRunning and the account expiry. Logout
 * clears those keys, stops the service and heartbeat, deletes all profiles in the background, and
 * restarts at the login screen as a new task.
 */
package com.galdalio.clash.act

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.cncat.vpn.common.log.Log
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.fragment.NewAccFragment
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.ExpensesRecordRsp
import com.galdalio.clash.net.http.entity.ShowNode
import com.galdalio.clash.net.http.entity.VipSignRsp
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.stopClashService
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.DialogDoMainChoose
import com.galdalio.clash.view.dialog.DialogNotice
import com.galdalio.clash.vm.MainAtyVM
import com.galdalio.clash.webview.CustomerServiceWebView
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class PersonalCenterActivity : BaseActivity() {
    lateinit var rechargeLayout: ConstraintLayout
    lateinit var signLayout: ConstraintLayout
    lateinit var messageLayout: ConstraintLayout
    lateinit var activityLayout: ConstraintLayout
    lateinit var temporaryAccountView: TextView
    lateinit var usernameView: TextView
    lateinit var expireDateView: TextView
    lateinit var customerServiceLayout: ConstraintLayout
    lateinit var initAccountLayout: ConstraintLayout
    lateinit var switchChangeLayout: ConstraintLayout
    lateinit var moreLayout: ConstraintLayout
    lateinit var exitButton: AppCompatImageView
    lateinit var backButton: AppCompatImageView
    lateinit var locationLayout: ConstraintLayout
    lateinit var versionView: TextView
    lateinit var viewModel: MainAtyVM
    /**
     * Created lazily in showDomainList and reused on later clicks, so repeated taps check the same
     * instance's isShowing instead of stacking dialogs.
     */
    var dialogDoMainChoose: DialogDoMainChoose? = null

    /**
     * A default PageInfo, passed unchanged to getExpensesRecord in initData.
     */
    val pageInfo = NewMainActivity.PageInfo()


    /**
     * initViews must run before initData, because initData and setExpireDate write to the lateinit
     * text views; the reverse order would throw UninitializedPropertyAccessException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_persion_center)
        initViews()
        initData()
    }

    /**
     * Treats the stored value as an expiry timestamp in milliseconds. The result is false only
     * when the value is positive and not earlier than now; zero or negative counts as expired. For
     * example, validPeriod 5000 with nowTime 4000 is valid, and validPeriod 3000 with nowTime 4000
     * is expired.
     */
    private fun isAccountExpired(): Boolean {
        val validPeriod = MMKV.defaultMMKV().decodeLong("vpn_valid_period")
        if (validPeriod > 0) {
            val nowTime = System.currentTimeMillis()
            Log.d("validPeriod==>${validPeriod}, nowTime==>${nowTime}")
            if(validPeriod >= nowTime) return false
        }
        return true
    }

    /**
     * Removes only the selected node, the node list and the subscription URL. Token keys stay, so
     * the user remains signed in, unlike logout, which removes these keys and more.
     */
    private fun clearNodeCache(){
        MMKV.defaultMMKV().removeValueForKey("node_select_name_key")
        MMKV.defaultMMKV().removeValueForKey("NODE_All_ITEM_NAME_KEY")
        MMKV.defaultMMKV().removeValueForKey("PROFILE_SUB_URL")
    }

    /**
     * Uses GlobalScope instead of the activity's scope, so the deletes keep running after logout
     * finishes this activity right after calling it. With no profileBinder, nothing is deleted and
     * only a log line is written.
     */
    private fun cleanProfiles() {
        Log.d("cleanProfile start");
        GlobalScope.launch(Dispatchers.IO) {
            val profileBinder = NewMainActivity.profileBinder
            if(profileBinder == null) {
                Log.d("profileBinder is null")
                return@launch
            }
            for (profile in profileBinder.queryAll()) {
                Log.d("cleanProfile go delete name==>${profile.name}, uuid==>${profile.uuid}")
                profileBinder.delete(profile.uuid)
            }
        }
    }

    /**
     * The order is: clear the stored session and node keys, stop the proxy service only if it is
     * running, reset shared flags and the heartbeat, start the profile deletes, then open
     * LoginActivity. NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to
     * this screen.
     */
    private fun logout() {
        MMKV.defaultMMKV().removeValueForKey("ph_token")
        MMKV.defaultMMKV().removeValueForKey("token")
        MMKV.defaultMMKV().removeValueForKey("current_node")
        MMKV.defaultMMKV().removeValueForKey("node_select_name_key")
        MMKV.defaultMMKV().removeValueForKey("userCommand")
        MMKV.defaultMMKV().removeValueForKey("NODE_All_ITEM_NAME_KEY")
        MMKV.defaultMMKV().removeValueForKey("PROFILE_SUB_URL")
        MMKV.defaultMMKV().removeValueForKey("MMKV_KEY_Switch_Finsh_Set")

        Log.d("cleanUserInfo clashRunning==>${NewAccFragment.clashRunning}")
        if(NewAccFragment.clashRunning) stopClashService(this)

        NewMainActivity.isSubbed = false
        viewModel.stopHeartBeat()
        cleanProfiles()

        val intent = Intent(CommonUtils.getApp(), LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    /**
     * The view model is scoped to this activity, and observe is called before the three requests
     * below, whose replies arrive in httpSuccess.
     */
    private fun initData() {
        viewModel = ViewModelProvider(this)[MainAtyVM::class.java]
        observe(this, viewModel)

        // The username is read from MMKV, not from the server. If the key is missing, the TextView
        // gets null, which shows empty text.
        val username = MMKV.defaultMMKV().decodeString("remember_username")
        usernameView.setText(username)

        setExpireDate() // 检查账号到期时间
        viewModel.getExpensesRecord(pageInfo)
        viewModel.getSelectNodeInfo()
    }

    private fun initViews() {
        rechargeLayout = findViewById(R.id.clRecharge)
        signLayout = findViewById(R.id.clSing)
        messageLayout = findViewById(R.id.clMessage)
        activityLayout = findViewById(R.id.clActivity)
        temporaryAccountView = findViewById(R.id.tvTemporaryAccount)
        usernameView = findViewById(R.id.tv_username)
        expireDateView = findViewById(R.id.tv_expire_date)
        customerServiceLayout = findViewById(R.id.clCustomerService)
        initAccountLayout = findViewById(R.id.clInitAccount)
        switchChangeLayout = findViewById(R.id.clSwitchChange)
        moreLayout = findViewById(R.id.clMore)
        exitButton = findViewById(R.id.centExit)
        backButton = findViewById(R.id.aivBack)
        locationLayout = findViewById(R.id.clLocation)
        versionView = findViewById(R.id.tvVersion)
        versionView.text = resources.getString(R.string.edition) + "1.0.4.7.release.8585"

        // Each row only forwards to its onXClick method; the checks live in those methods.
        locationLayout.setOnClickListener { onLocationClick(it) }
        signLayout.setOnClickListener { onSignClick(it) }
        usernameView.setOnClickListener { onUsernameClick(it) }
        rechargeLayout.setOnClickListener { onRechargeClick(it) }
        messageLayout.setOnClickListener { onMessageClick(it) }
        activityLayout.setOnClickListener { onActivityClick(it) }
        customerServiceLayout.setOnClickListener { onCustomerServiceClick(it) }
        initAccountLayout.setOnClickListener { onInitAccountClick(it) }
        switchChangeLayout.setOnClickListener { onSwitchChangeClick(it) }
        moreLayout.setOnClickListener { onMoreClick(it) }
        exitButton.setOnClickListener { onExitClick(it) }
        backButton.setOnClickListener { onBackClick(it) }


    }

    /**
     * Expired accounts stop here with a toast. The current node and running flag are sent only
     * when newUuid is non-empty; otherwise ChangeNodeActivity starts with no extras.
     */
    private fun onLocationClick(view: View) {
        if (isAccountExpired()) {
            RxToast.info(resources.getString(R.string.AccountExpired))
            return
        }
        val i = Intent(this, ChangeNodeActivity::class.java)
        if (!TextUtils.isEmpty(NewMainActivity.newUuid)) {
            i.putExtra("current_node", NewMainActivity.newUuid)
            i.putExtra("vpn_is_runing", NewAccFragment.clashRunning)
        }
        // CHECK_NODE_REQUEST_CODE is what onActivityResult checks for.
        startActivityForResult(i, NewAccFragment.CHECK_NODE_REQUEST_CODE)
    }


    /**
     * The reply arrives in httpSuccess under HttpReqType.VIPSIGN, which shows the reward or the
     * failure message.
     */
    private fun onSignClick(view: View?) {
        viewModel.vipSign()
    }

    private fun onExitClick(view: View?) {
        logout()
        finish()
    }

    private fun onBackClick(view: View?) {
        finish()
    }

    /**
     * Copies the username stored in MMKV, read again here rather than taken from usernameView, as
     * plain text labelled "text".
     */
    private fun onUsernameClick(view: View?) {
        val username = MMKV.defaultMMKV().decodeString("remember_username")
        val clip = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        val clipData = ClipData.newPlainText("text", username)
        clip.setPrimaryClip(clipData)
        RxToast.info(resources.getString(R.string.CopyToClipboard))
    }

    private fun onRechargeClick(view: View?) {
        goBackupRechargeWeb()
    }

    /**
     * Both reads pass defaults, which the !! assertions below rely on. The dialog's read button
     * only dismisses it; nothing is marked as read here.
     */
    private fun onMessageClick(view: View?) {
        val message = MMKV.defaultMMKV().decodeString("have_read", "暂无新通知")
        val downloadUrl = MMKV.defaultMMKV().decodeString("have_download_read", "")
        val dialog = DialogNotice(this, message!!, downloadUrl!!)
        dialog.setOnReadClickListener(object : DialogNotice.OnReadClickListener {
            override fun onReadClick() {
                dialog.dismiss()
            }
        })
        dialog.show()
    }

    private fun onActivityClick(view: View?) {
        startActivity(Intent(this, ActivityActivity::class.java))
    }

    private fun onCustomerServiceClick(view: View?) {
        val intent = Intent(this, CustomerServiceWebView::class.java)
        startActivity(intent)
    }

    /**
     * The checks run in order: expired account, then a running proxy, then a missing subscription
     * URL. clearNodeCache runs before the subUrl check, so a click with an empty subUrl still
     * clears the node cache and then only shows the tooFast toast.
     */
    private fun onInitAccountClick(view: View?) {
        if (isAccountExpired()) {
            RxToast.info(resources.getString(R.string.AccountExpired))
            return
        }

        if(NewAccFragment.clashRunning) {
            RxToast.info("请关闭加速后在进行初始化操作")
            return
        } else {
            clearNodeCache()
            if (TextUtils.isEmpty(NewMainActivity.subUrl)) {
                RxToast.success(resources.getString(R.string.tooFast))
                return
            }

            showLoading(resources.getString(R.string.UnderRepair), this)

            // On the IO dispatcher, every stored profile is deleted first, then the subscription
            // is loaded again through setSub2 within an 8-second limit.
            launch(Dispatchers.IO) {
                val profileBinder =
                    NewMainActivity.profileBinder ?: return@launch withContext(Dispatchers.Main) { hideLoading() }
                for (profile in profileBinder.queryAll()) {
                    Log.d("setting profile delete ==>${profile.name}")
                    profileBinder.delete(profile.uuid)
                }
                // setSub2 returns Unit, so a non-null resultData only means setSub2 returned within
                // 8 seconds. Null means either the timeout or subUrl becoming null after the earlier
                // check.
                val resultData = withTimeoutOrNull(8.seconds) {
                    val url = NewMainActivity.subUrl ?: return@withTimeoutOrNull null
                    NewMainActivity.setSub2(url)
                }
                android.util.Log.d("resultData","resultData:${resultData}" )
                // Both outcomes switch back to Dispatchers.Main, because hideLoading and the
                // toasts touch the UI and this block runs on IO.
                if (resultData == null) {
                    //链接失败
                    withContext(Dispatchers.Main) {
                        hideLoading()
                        RxToast.error(resources.getString(R.string.FixTimeout))
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        hideLoading()
                        RxToast.info(resources.getString(R.string.RepairCompletedInit))
                    }
                }
            }
        }
    }

    /**
     * Switching domains is allowed only while the proxy is stopped; while it runs, only a toast is
     * shown.
     */
    private fun onSwitchChangeClick(view: View) {
        if (NewAccFragment.clashRunning) {
            RxToast.info(getString(R.string.SwitchingSource))
        } else {
            RxToast.info(getString(R.string.Switching))
            showDomainList()
        }
    }

    private fun onMoreClick(view: View) {
        startActivity(Intent(this, SettingActivity::class.java))

    }

    /**
     * getHostWithFallback reports success through a callback, and MainScope moves the dialog work
     * onto the main dispatcher. A false result shows nothing. The outer try only catches
     * exceptions thrown while starting the lookup, not those inside the launched coroutine.
     */
    private fun showDomainList() {
        try {
            SplashHelper(viewModel).getHostWithFallback { success ->
                MainScope().launch {
                    if (success) {
                        if (dialogDoMainChoose == null) {
                            dialogDoMainChoose = DialogDoMainChoose(this@PersonalCenterActivity)
                        }
                        // The isShowing check stops a second tap from registering the listeners
                        // again and calling show while the dialog is open.
                        if (dialogDoMainChoose != null && !dialogDoMainChoose!!.isShowing()) {
                            dialogDoMainChoose?.setOnTryButtonListener(object :
                                DialogDoMainChoose.OnTryButtonListener {
                                override fun cancel() {
                                    dialogDoMainChoose?.dismiss()
                                }

                                override fun tryButton() {
                                    dialogDoMainChoose?.dismiss()
                                }


                            })
                            dialogDoMainChoose?.setOnListItemListener(object :
                                DialogDoMainChoose.OnListItemListener {
                                // Picking a list item shows a toast and asks
                                // MainApplication.restartApp to restart the app. Its cancel button
                                // dismisses the domain dialog, and its enter button does nothing
                                // here. Exceptions from restartApp are printed and logged, not
                                // rethrown.
                                override fun listItemClick() {

                                    RxToast.info(getString(R.string.Switching))
                                    // 用户手动重启app
                                    try {
                                        MainApplication.restartApp(
                                            this@PersonalCenterActivity,
                                            object : MainApplication.OnRestartButtonListener {
                                                override fun cancelButton() {
                                                    dialogDoMainChoose?.dismiss()
                                                }

                                                override fun enterButton() {

                                                }
                                            })
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                        android.util.Log.i("ErrorInfo", "err::${e}")
                                    }
                                }
                            })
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
     * Opens MemberRechargeActivity with the pay request code and closes this screen at once.
     */
    fun goBackupRechargeWeb() {
        startActivityForResult(
            Intent(this, MemberRechargeActivity::class.java),
            NewMainActivity.REQUEST_CODE_PAY_WEB_VIEW_ACTIVITY
        )
        finish()
    }

    /**
     * Dispatches on reqType by reference (===). Only expense records, VIP sign-in and node info
     * are handled; other successful requests are ignored.
     */
    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        if (httpStatus.reqType === HttpReqType.EXPENSES_RECORD) {
            // The label is VIPMember only when code is "1000", data and expensesRecords are
            // non-null, and the list has at least one entry. Any other case, including an empty
            // list, shows TemporaryAccount.
            if (httpStatus.rsp is ExpensesRecordRsp) {
                val rsp = httpStatus.rsp
                if (rsp.code == "1000" && rsp.data != null && rsp.data!!.expensesRecords != null) {
                    if (rsp.data!!.expensesRecords!!.size > 0) {
                        temporaryAccountView.text = resources.getString(R.string.VIPMember)
                    } else {
                        temporaryAccountView.text =
                            resources.getString(R.string.TemporaryAccount)
                    }
                    // A report is sent only when there is exactly one record, its reportFlag is
                    // null and its id is non-null. Two or more records, or a single record that
                    // already has a flag, send nothing.
                    if (rsp.data!!.expensesRecords!!.size == 1) {
                        val orderId = rsp.data!!.expensesRecords!![0].id
                        val reportFlag = rsp.data!!.expensesRecords!![0].reportFlag
                        android.util.Log.i("UPLoad:", "data:::" + reportFlag +"orderId:"+orderId)
                        if (reportFlag == null) {
                            if (orderId != null) {
                                viewModel.getReport(orderId)
                            }
                        }
                    }

                } else {
                    temporaryAccountView.text = resources.getString(R.string.TemporaryAccount)
                }
            }
        } else  if(httpStatus.reqType === HttpReqType.VIPSIGN) {
            val rsp = httpStatus.rsp as VipSignRsp
            if(rsp.code == "1000"){

                // The reward defaults to 30 and is replaced by signGiftmins converted with
                // toInt(). Every "%d" in the SingInGive string is swapped textually for that
                // number; for example, 15 turns "%d" into "15". A code other than "1000" shows
                // CheckFailed followed by the server message.
                var num = 30
                if(rsp.data != null && rsp.data!!.signGiftmins != null)
                    num = rsp.data!!.signGiftmins!!.toInt()

                RxToast.success(resources.getString(R.string.SingInGive).replace("%d", num.toString()))
            }else{
                RxToast.error(resources.getString(R.string.CheckFailed)+rsp.message)
            }
        } else if (httpStatus.reqType === HttpReqType.SelectNode) {
            // The location row is made visible only when code is 200, data is non-null and
            // countryFlag is true. It is never hidden here, so otherwise it keeps its visibility
            // from the layout.
            val rsp = httpStatus.rsp as ShowNode
            if (rsp.code == 200) {
                if (rsp.data != null) {
                    if (rsp.data.countryFlag) {
                        locationLayout.visibility = View.VISIBLE
                    }
                }

            }
        }
    }

    /**
     * CHECK_NODE_REQUEST_CODE matches the launch in onLocationClick. A chosen node is passed on
     * to the caller with result code 2 only while the VPN is stopped. While it runs, the result
     * is dropped and this screen stays open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == NewAccFragment.CHECK_NODE_REQUEST_CODE) {
            val nodeName: String? = data?.extras?.getString("select_node_name")
            // Null when the result Intent or its extras are missing; it is forwarded as-is in the
            // result below.
            val vpnIsRunning = data?.extras?.getBoolean("vpn_is_runing")
            if (nodeName != null) {
                if (NewAccFragment.clashRunning) {
                    android.util.Log.i("onActivityResult", "clashRunning ${NewAccFragment.clashRunning}")
                } else {
                    val i = Intent()
                    i.putExtra("select_node_name", nodeName)
                    i.putExtra("vpn_is_runing", vpnIsRunning)
                    setResult(2, i)
                    finish()
                }
            }
        }
    }

    /**
     * Reads the same expiry value that isAccountExpired checks, so an expired or missing value
     * shows the AccountExpired text instead of a date. The shown text is the expire_date label, a
     * colon, then the formatted time in the device's default time zone.
     */
    @SuppressLint("SimpleDateFormat", "SetTextI18n")
    fun setExpireDate() {
        val date = MMKV.defaultMMKV().decodeLong("vpn_valid_period")
        var time: String
        if (isAccountExpired()) {
            time = resources.getString(R.string.AccountExpired)
        } else {
            // An empty languageInfo falls back to the system locale. Otherwise only the exact
            // value "English" picks the MM/dd/yyyy pattern, and any other value gets the Chinese
            // year-month-day pattern.
            val languageInfo = MMKV.defaultMMKV().decodeString("languageInfo", "")
            if (languageInfo.isNullOrEmpty()) {
                // Only the language part of the configuration locale is compared, so a device set
                // to en-GB also gets the MM/dd/yyyy pattern.
                val locale = resources.configuration.locale
                if (locale.language == "en") time =
                    SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH).format(date)
                else time =
                    SimpleDateFormat("yyyy年MM月dd日 HH:mm").format(date)
            } else {
                if (languageInfo == "English") time =
                    SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH).format(date)
                else {
                    time =
                        SimpleDateFormat("yyyy年MM月dd日 HH:mm").format(date)
                }
            }
        }
        expireDateView.text = resources.getString(R.string.expire_date) + ":" + time

    }
}
