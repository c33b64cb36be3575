/*
 * A content line over sure and cancel buttons, whose taps go to the listeners set later.
 */
package com.galdalio.clash.view.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import com.galdalio.clash.R

/**
 * A null context throws here.
 */
class RxDialogSureCancel(context: Context?) : Dialog(context!!) {
    private val content = text(null)
    /**
     * The button does nothing until setSureListener is called, and no tap dismisses the dialog.
     */
    private val sure = button(R.string.sure) {}
    private val cancel = button(R.string.cancel) {}

    init {
        column(content, sure, cancel)
    }

    fun setContent(text: String) {
        content.text = text
    }

    fun setSureListener(listener: View.OnClickListener) = sure.setOnClickListener(listener)

    fun setCancelListener(listener: View.OnClickListener) = cancel.setOnClickListener(listener)
}
