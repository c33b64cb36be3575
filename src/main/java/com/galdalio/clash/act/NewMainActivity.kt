package com.galdalio.clash.act

import android.util.Log
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.galdalio.clash.R
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.util.DataUtils
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.DialogDoMainChoose
import com.galdalio.clash.view.dialog.DialogNotice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.seconds

class NewMainActivity {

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
            Log.d("PutObjectRequest", request.toString())
            Log.d("PutObjectResult", result.toString())
            Log.d("PutObject", "UploadSuccess")
            Log.d("ETag", result.eTag)
            Log.d("RequestId", result.requestId)
        }

        override fun onFailure(
            request: PutObjectRequest?,
            clientExcepion: ClientException,
            serviceException: ServiceException
        ) {
            // Failure feedback is posted to the UI thread for the same reason as on success.
            activity.runOnUiThread { showUploadFailure() }
            // 请求异常
            clientExcepion.printStackTrace()
            // 服务异常
            Log.e("ErrorCode", serviceException.errorCode)
            Log.e("RequestId", serviceException.requestId)
            Log.e("HostId", serviceException.hostId)
            Log.e("RawMessage", serviceException.rawMessage)
        }

        private fun showUploadSuccess() {
            activity.hideLoading()
            val str = activity.resources.getString(R.string.LogUploadedSuccessfully)
            RxToast.info(str)
        }

        private fun showUploadFailure() {
            activity.hideLoading()
            val str = activity.resources.getString(R.string.LogUploadedFiler)
            RxToast.error(str)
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
            val str = activity.getString(R.string.Switching)
            RxToast.info(str)
            try {
                // Any exception from restarting is caught, so a failed switch is only logged.
                MainApplication.restartApp(activity, RestartAppCallback(activity))
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("ErrorInfo", "err::" + Unit)
            }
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
            // With no profile binder nothing is deleted and no toast is shown.
            val binder = profileBinder ?: return
            val prsFList = binder.queryAll()
            // Every stored profile is deleted before the subscription is set again from subUrl.
            for (prfF in prsFList) {
                com.cncat.vpn.common.log.Log.d("setting profile delete ==>" + prfF.name)
                binder.delete(prfF.uuid)
            }
            subUrl

            // withTimeoutOrNull gives null both after 8 seconds and when subUrl is null, so a
            // missing URL also ends in the timeout toast below.
            val resultData = withTimeoutOrNull(8.seconds) {
                val url = subUrl ?: return@withTimeoutOrNull null

                setSub2(url)
            }

            if (resultData == null) { //超时了
                Log.d("resultData", "resultData:$resultData")
                // withContext(Dispatchers.Main) runs the UI work on the main thread whatever
                // dispatcher run was called from.
                withContext(Dispatchers.Main) {
                    activity.hideLoading()
                    val str = activity.resources.getString(R.string.FixTimeout)
                    RxToast.error(str)
                }
            } else {
                Log.d("resultData", "resultData:$resultData")
                withContext(Dispatchers.Main) {
                    activity.hideLoading()
                    val str = activity.resources.getString(R.string.RepairCompletedInit)
                    RxToast.info(str)
                }
            }
        }
    }
}
