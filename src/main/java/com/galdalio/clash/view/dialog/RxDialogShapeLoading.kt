/*
 * A progress spinner above a message line that setMessage updates.
 */
package com.galdalio.clash.view.dialog

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar

class RxDialogShapeLoading(context: Context) : Dialog(context) {
    private val message = text(null)

    init {
        // Back presses and outside taps cannot close it; only dismiss does.
        setCancelable(false)
        column(ProgressBar(context), message)
    }

    fun setMessage(msg: String) {
        message.text = msg
    }
}
