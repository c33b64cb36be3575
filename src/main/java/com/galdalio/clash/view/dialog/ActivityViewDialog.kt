/*
 * A dialog that shows the activity text with recharge and cancel buttons, each of which forwards
 * to the listener.
 */
package com.galdalio.clash.view.dialog

import android.app.Dialog
import android.content.Context
import com.galdalio.clash.R

/**
 * 活动：活动内容、充值和取消按钮
 */
class ActivityViewDialog(context: Context, content: String?) : Dialog(context) {
    /**
     * Null until set, so taps do nothing before then. Neither button dismisses the dialog, so the
     * listener has to do it.
     */
    private var listener: OnDialogClickListener? = null

    interface OnDialogClickListener {
        fun onCancelClickListener()

        fun onRechargeClickListener()
    }

    init {
        column(
            text(content),
            button(R.string.Recharge) { listener?.onRechargeClickListener() },
            button(R.string.cancel) { listener?.onCancelClickListener() }
        )
    }

    fun setOnDialogClickListener(listener: OnDialogClickListener) {
        this.listener = listener
    }
}
