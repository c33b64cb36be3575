/*
 * Each public call fires one request, and its outcome reaches the screens as an HttpStatus tagged
 * with its HttpReqType. The heartbeat repeats this through one cancellable job. getHostList and
 * uploadHosts skip httpStatus and return their result to the suspending caller instead.
 */
package com.galdalio.clash.vm

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.galdalio.clash.act.NewMainActivity
import com.galdalio.clash.net.http.ApiClient
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.entity.AppVersionCheckRsp
import com.galdalio.clash.net.http.entity.ExpensesRecordRsp
import com.galdalio.clash.net.http.entity.GetActivityRsp
import com.galdalio.clash.net.http.entity.HeartBeatRsp
import com.galdalio.clash.net.http.entity.HostListRsp
import com.galdalio.clash.net.http.entity.PhDownloadUrlRsp
import com.galdalio.clash.net.http.entity.ShowNode
import com.galdalio.clash.net.http.entity.StatusRsp
import com.galdalio.clash.net.http.entity.SubscriptionRsp
import com.galdalio.clash.net.http.entity.UploadParamData
import com.galdalio.clash.net.http.entity.VipSignRsp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Requests of the main screen and the personal centre. Each result arrives as an HttpStatus.
 */
class MainAtyVM(application: Application) : BaseViewModel(application) {

    companion object {
        /**
         * Time between two heartbeats.
         */
        const val HEART_BEAT_INTERVAL = 60_000L
    }

    /**
     * The running heartbeat loop, or null once it has stopped.
     */
    private var heartBeatJob: Job? = null

    /**
     * 订阅地址
     */
    fun getAirNodes() {
        request(HttpReqType.GET_AIRNODES) {
            ApiClient.get("api/subscription", SubscriptionRsp::class.java)
        }
    }

    /**
     * 消费记录
     */
    fun getExpensesRecord(pageInfo: NewMainActivity.PageInfo) {
        // The page is read now, so a later change to pageInfo does not alter this request.
        val page = pageInfo.page
        request(HttpReqType.EXPENSES_RECORD) {
            ApiClient.get("api/expenses?page=$page", ExpensesRecordRsp::class.java)
        }
    }

    /**
     * 公告
     */
    fun getNoticeInfo() {
        // Tagged PHDOWNLOADURL; its answer carries both the notice and the download URL.
        request(HttpReqType.PHDOWNLOADURL) {
            ApiClient.get("api/notice", PhDownloadUrlRsp::class.java)
        }
    }

    /**
     * 活动
     */
    fun getActivity() {
        request(HttpReqType.GetActivity) {
            ApiClient.get("api/activity", GetActivityRsp::class.java)
        }
    }

    /**
     * 签到
     */
    fun vipSign() {
        request(HttpReqType.VIPSIGN) {
            ApiClient.post("api/sign", emptyMap<String, Any>(), VipSignRsp::class.java)
        }
    }

    /**
     * 节点location
     */
    fun getSelectNodeInfo() {
        request(HttpReqType.SelectNode) {
            ApiClient.get("api/node/show", ShowNode::class.java)
        }
    }

    /**
     * 上报订单
     */
    fun getReport(id: Int) {
        request(HttpReqType.Report) {
            ApiClient.post("api/order/report", mapOf("id" to id), AppVersionCheckRsp::class.java)
        }
    }

    /**
     * 上传日志参数
     */
    fun getUploadParameters() {
        request(HttpReqType.UploadParameters) {
            ApiClient.get("api/log/params", UploadParamData::class.java)
        }
    }

    /**
     * Beats right away, then every HEART_BEAT_INTERVAL on the main thread until stopHeartBeat.
     * A second start replaces the running one.
     */
    fun startHeartBeat() {
        // Cancelling first keeps at most one loop running.
        heartBeatJob?.cancel()
        heartBeatJob = viewModelScope.launch {
            while (true) {
                // send suspends until the answer or the failure, so the interval counts from the
                // end of a beat. A beat that starts at time 0 and takes 2 s puts the next one at
                // 62 s.
                send(HttpReqType.HEARTBEAT) {
                    ApiClient.post("api/heartbeat", emptyMap<String, Any>(), HeartBeatRsp::class.java)
                }
                // A failed beat only posts a Failure, because send catches the error, and the loop
                // then waits and beats again. Cancelling during the wait ends the loop.
                delay(HEART_BEAT_INTERVAL)
            }
        }
    }

    fun stopHeartBeat() {
        heartBeatJob?.cancel()
        // Cleared so that a later start finds no job to cancel.
        heartBeatJob = null
    }

    /**
     * The host list that host offers, or null when it does not answer.
     */
    suspend fun getHostList(host: String): List<String>? = withContext(Dispatchers.IO) {
        try {
            // Goes to the given host, not current_host, so hosts other than the saved one can be
            // probed.
            val rsp = ApiClient.get("api/hosts", HostListRsp::class.java, host)
            // Any code other than 200 counts as no answer.
            if (rsp.code == 200) rsp.data else null
        } catch (e: Exception) {
            // Timeouts, HTTP errors and bad JSON all become null, which SplashHelper treats as a
            // dead host.
            null
        }
    }

    /**
     * Sends the recorded hosts. True once the server has accepted them.
     */
    suspend fun uploadHosts(hosts: List<String>): Boolean = withContext(Dispatchers.IO) {
        try {
            // The body is {"hosts": [...]}. Only code 200 counts as accepted, and any exception
            // gives false.
            ApiClient.post("api/hosts/record", mapOf("hosts" to hosts), StatusRsp::class.java).code == 200
        } catch (e: Exception) {
            false
        }
    }
}
