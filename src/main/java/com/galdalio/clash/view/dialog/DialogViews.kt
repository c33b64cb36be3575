/*
 * Shared builders for the dialogs. column sets a white vertical layout as the content, and text
 * and button make the rows it holds.
 */
package com.galdalio.clash.view.dialog

import android.app.Dialog
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

// The dialogs of this package are a column of texts and buttons, built here.

internal fun Dialog.column(vararg views: View) {
    val layout = LinearLayout(context)
    layout.orientation = LinearLayout.VERTICAL
    // The padding values are raw pixels, not dp, so the margin differs across screen densities.
    layout.setPadding(48, 48, 48, 48)
    layout.setBackgroundColor(Color.WHITE)
    views.forEach { layout.addView(it) }
    // Replaces any earlier content, so calling column again rebuilds the dialog.
    setContentView(layout)
}

internal fun Dialog.text(text: CharSequence?) = TextView(context).apply {
    this.text = text
    setTextColor(Color.BLACK)
    setPadding(0, 16, 0, 16)
}

internal fun Dialog.button(textRes: Int, onClick: () -> Unit) = Button(context).apply {
    setText(textRes)
    setOnClickListener { onClick() }
}
