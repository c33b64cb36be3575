/*
 * A notice dialog that shows the text and the download URL, with a read button that forwards to
 * the listener.
 */
package com.galdalio.clash.view.dialog

import android.app.Dialog
import android.content.Context
import com.galdalio.clash.R

/**
 * 公告：公告内容、下载地址和已读按钮
 */
class DialogNotice(context: Context, notice: String, downloadUrl: String?) : Dialog(context) {
    private var listener: OnReadClickListener? = null

    interface OnReadClickListener {
        fun onReadClick()
    }

    init {
        // A null downloadUrl leaves an empty line, and the read button does not dismiss the
        // dialog.
        column(text(notice), text(downloadUrl), button(R.string.Read) { listener?.onReadClick() })
    }

    fun setOnReadClickListener(listener: OnReadClickListener) {
        this.listener = listener
    }
}
