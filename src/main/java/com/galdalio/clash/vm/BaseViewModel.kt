/*
 * Every request runs through send, which posts Loading and then Success or Failure on httpStatus.
 * request starts send in the view model scope, and checkLogin is the one request that all screens
 * share.
 */
package com.galdalio.clash.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.net.http.ApiClient
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the HttpStatus that BaseActivity/BaseFragment observe. Every value is set on the main
 * thread with setValue, so none is dropped; the network runs on Dispatchers.IO.
 */
open class BaseViewModel(application: Application) : AndroidViewModel(application) {

    val httpStatus = MutableLiveData<HttpStatus>()

    /**
     * Starts one request. It may be called from any thread.
     */
    protected fun request(reqType: HttpReqType, call: () -> Any?) {
        // viewModelScope runs on the main dispatcher and is cancelled when the view model is
        // cleared, which ends any pending requests.
        viewModelScope.launch { send(reqType, call) }
    }

    /**
     * Loading, then Success with call's answer or Failure with the error's message. Runs on the
     * main thread.
     */
    protected suspend fun send(reqType: HttpReqType, call: () -> Any?) {
        httpStatus.value = HttpStatus.Loading(reqType)
        val rsp = try {
            withContext(Dispatchers.IO) { call() }
        } catch (e: CancellationException) {
            // Rethrown so that a cancelled request ends quietly instead of posting a Failure.
            throw e
        } catch (e: Exception) {
            // A failure without a message shows as the exception's toString, for example its class
            // name.
            httpStatus.value = HttpStatus.Failure(reqType, e.message ?: e.toString())
            return
        }
        httpStatus.value = HttpStatus.Success(reqType, rsp)
    }

    /**
     * 检查登录, asked by the main screen, the personal centre and the accelerate page alike
     */
    fun checkLogin() {
        request(HttpReqType.CHECK_LOGIN) {
            // The answer arrives as a Success whose rsp is a CheckLoginRsp.
            ApiClient.get("api/user/check", CheckLoginRsp::class.java)
        }
    }
}
