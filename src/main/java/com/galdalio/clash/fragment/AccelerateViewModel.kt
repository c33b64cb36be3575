/*
 * Sends the connection start, status and stop reports through BaseViewModel.request, so their
 * results arrive as HttpStatus values tagged with the request type. The node list takes a
 * different path: it skips HttpStatus and goes to a callback once the subscription YAML has been
 * parsed.
 */
package com.galdalio.clash.fragment

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.galdalio.clash.entity.ClashNodebBean
import com.galdalio.clash.listener.AsyncCallBackListener
import com.galdalio.clash.net.http.ApiClient
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.entity.AppStartupStatus
import com.galdalio.clash.net.http.entity.StatusRsp
import com.galdalio.clash.vm.BaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.yaml.snakeyaml.Yaml

/**
 * Requests of the accelerate page: the connection reports, the login check and the node list.
 */
class AccelerateViewModel(application: Application) : BaseViewModel(application) {

    /**
     * 连接开始, the answer carries the new connection id
     */
    fun appStartupStatus() {
        request(HttpReqType.AppStartupStatus) {
            // An empty map posts the JSON body {}.
            ApiClient.post("api/connection/start", emptyMap<String, Any>(), AppStartupStatus::class.java)
        }
    }

    /**
     * 连接结束
     */
    fun appStopStatus(id: Int) {
        request(HttpReqType.AppStopStatus) {
            ApiClient.post("api/connection/stop", mapOf("id" to id), StatusRsp::class.java)
        }
    }

    /**
     * 连接状态
     */
    fun appUpStatus(id: Int) {
        request(HttpReqType.AppUpStatus) {
            ApiClient.post("api/connection/status", mapOf("id" to id), StatusRsp::class.java)
        }
    }

    /**
     * Downloads the subscription at url and hands its `proxies:` to listener.suc as a
     * MutableList<ClashNodebBean>. The listener is called on an IO thread.
     */
    fun get_Node_Other(url: String, listener: AsyncCallBackListener) {
        viewModelScope.launch(Dispatchers.IO) {
            val nodes = mutableListOf<ClashNodebBean>()
            try {
                // use closes the response when the block ends, including on the early return.
                ApiClient.download(url).use { response ->
                    if (!response.isSuccessful) {
                        // This is called inside use, so the response body can be read only during
                        // this call.
                        listener.faild(response)
                        return@launch
                    }
                    // An empty body loads as null, so no node is added and suc receives an empty
                    // list, not an error.
                    val config = Yaml().load<Map<String, Any?>>(response.body?.string() ?: "")
                    (config?.get("proxies") as? List<*>)?.forEach { item ->
                        val proxy = item as? Map<*, *> ?: return@forEach
                        nodes.add(
                            ClashNodebBean(
                                proxy["name"]?.toString(),
                                proxy["type"]?.toString(),
                                proxy["server"]?.toString(),
                                proxy["port"]?.toString()?.toIntOrNull()
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                listener.err(e.message ?: e.toString(), e)
                return@launch
            }
            // suc runs outside the try, so an exception thrown by the listener itself is not
            // reported through err.
            listener.suc(nodes)
        }
    }
}
