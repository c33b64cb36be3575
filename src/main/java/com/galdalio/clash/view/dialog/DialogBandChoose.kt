/*
 * A dialog that offers binding by phone or by email, reports the choice and then closes.
 */
package com.galdalio.clash.view.dialog

import android.app.Dialog
import android.content.Context
import com.galdalio.clash.R

/**
 * 绑定方式：手机号或邮箱
 */
class DialogBandChoose(context: Context) : Dialog(context) {
    private var listener: OnBandClickListener? = null

    interface OnBandClickListener {
        fun onBandClick(isPhone: Boolean)
    }

    init {
        column(
            button(R.string.BindPhone) { choose(true) },
            button(R.string.BindEmail) { choose(false) }
        )
    }

    private fun choose(isPhone: Boolean) {
        listener?.onBandClick(isPhone)
        // The dialog is dismissed after the listener runs, and also when no listener is set.
        dismiss()
    }

    fun setOnBandClickListener(listener: OnBandClickListener) {
        this.listener = listener
    }
}
