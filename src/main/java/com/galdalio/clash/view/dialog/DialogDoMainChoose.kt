/*
 * A host picker rebuilt on every show. A tapped host becomes the saved current host, which
 * ApiClient reads on its next call.
 */
package com.galdalio.clash.view.dialog

import android.app.Dialog
import android.content.Context
import com.galdalio.clash.R
import com.galdalio.clash.net.http.ApiClient
import com.tencent.mmkv.MMKV

/**
 * 线路选择：每次显示时列出当前域名和备用域名，选中的成为当前域名
 */
class DialogDoMainChoose(context: Context) : Dialog(context) {
    private var tryListener: OnTryButtonListener? = null
    private var itemListener: OnListItemListener? = null

    interface OnTryButtonListener {
        fun tryButton()

        fun cancel()
    }

    interface OnListItemListener {
        fun listItemClick()
    }

    override fun show() {
        // A linked set keeps the current host first and drops any duplicate of it that comes from
        // router_host.
        val hosts = linkedSetOf(ApiClient.currentHost())
        hosts.addAll(MMKV.defaultMMKV().decodeStringSet("router_host", HashSet())!!)
        val items = hosts.map { host ->
            text(host).apply {
                setOnClickListener {
                    // Tapping saves the host but does not dismiss or redraw the dialog, so the
                    // list changes only at the next show.
                    MMKV.defaultMMKV().encode("current_host", host)
                    itemListener?.listItemClick()
                }
            }
        }
        // Each show replaces the content, so no rows from an earlier show remain.
        column(
            *items.toTypedArray(),
            button(R.string.Try) { tryListener?.tryButton() },
            button(R.string.cancel) { tryListener?.cancel() }
        )
        super.show()
    }

    fun setOnTryButtonListener(listener: OnTryButtonListener) {
        tryListener = listener
    }

    fun setOnListItemListener(listener: OnListItemListener) {
        itemListener = listener
    }
}
