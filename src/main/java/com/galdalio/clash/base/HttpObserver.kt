/*
 * Screens implement it and call observe once per view model. observe connects that model's
 * httpStatus to the loading, success and failure hooks, which do nothing unless a screen overrides
 * them.
 */
package com.galdalio.clash.base

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.vm.BaseViewModel

/**
 * Routes a view model's HttpStatus to the three http callbacks. Every status reaches them until
 * the owner is destroyed, also one that arrives before the owner has started, which a
 * lifecycle-bound LiveData observer would drop for the next value.
 */
interface HttpObserver {
    fun observe(owner: LifecycleOwner, vm: BaseViewModel) {
        val observer = Observer<HttpStatus> { status ->
            when (status) {
                is HttpStatus.Loading -> httpLoading(status)
                is HttpStatus.Success -> httpSuccess(status)
                is HttpStatus.Failure -> httpFailure(status)
            }
        }
        // Each call adds its own observer, so observing the same view model twice delivers every
        // status twice.
        vm.httpStatus.observeForever(observer)
        // observeForever has no owner, so this lifecycle hook is the only thing that detaches the
        // observer, at ON_DESTROY.
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) vm.httpStatus.removeObserver(observer)
        })
    }

    fun httpLoading(httpStatus: HttpStatus.Loading) {}

    fun httpSuccess(httpStatus: HttpStatus.Success) {}

    fun httpFailure(httpStatus: HttpStatus.Failure) {}
}
