/*
 * Gives each screen a main-thread coroutine scope that ends with the activity, a reused loading
 * dialog and the HttpObserver callbacks.
 */
package com.galdalio.clash.base

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

abstract class BaseActivity : AppCompatActivity(), CoroutineScope by MainScope(), HttpObserver {
    private var loadingDialog: RxDialogShapeLoading? = null

    fun showLoading(msg: String, context: Context) {
        // Created once and then reused, so later calls only change the message.
        if (loadingDialog == null) {
            loadingDialog = RxDialogShapeLoading(context)
        }
        loadingDialog?.setMessage(msg)
        loadingDialog?.show()
    }

    fun hideLoading() {
        loadingDialog?.dismiss()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels every coroutine launched on this activity, so none of them runs after destroy.
        cancel()
    }
}
