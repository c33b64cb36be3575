package com.galdalio.clash.base

import androidx.lifecycle.LifecycleOwner
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.vm.BaseViewModel

/**
 * Routes a view model's HttpStatus to the three http callbacks.
 */
interface HttpObserver {
    fun observe(owner: LifecycleOwner, vm: BaseViewModel) {
        vm.httpStatus.observe(owner) { status ->
            when (status) {
                is HttpStatus.Loading -> httpLoading(status)
                is HttpStatus.Success -> httpSuccess(status)
                is HttpStatus.Failure -> httpFailure(status)
            }
        }
    }

    fun httpLoading(httpStatus: HttpStatus.Loading) {}

    fun httpSuccess(httpStatus: HttpStatus.Success) {}

    fun httpFailure(httpStatus: HttpStatus.Failure) {}
}
