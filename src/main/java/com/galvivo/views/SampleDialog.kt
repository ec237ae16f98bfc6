/*
 * Wraps a fixed layout in a styled Dialog whose text setters write straight into its views and
 * whose two buttons report to one listener. The setters work any time after construction, since
 * init sets the content view.
 */
package com.galvivo.views

import android.app.Dialog
import android.content.Context
import android.widget.TextView
import com.galvivo.bird.R

/** A title, a text and two answers; the listener gets true for confirm and false for cancel, and closes the dialog itself. */
class SampleDialog(context: Context) : Dialog(context, R.style.base_dialog) {
    interface OnDialogListener {
        fun onDialogResult(action: Boolean)
    }

    private var listener: OnDialogListener? = null

    init {
        setContentView(R.layout.sample_dialog)
        // The clicks read the listener at tap time, so setOnDialogListener may be called after
        // this wiring. With no listener, a tap does nothing and the dialog stays open.
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener { listener?.onDialogResult(true) }
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener { listener?.onDialogResult(false) }
    }

    fun setTitleText(text: String) {
        findViewById<TextView>(R.id.tv_title).text = text
    }

    fun setContent(text: String) {
        findViewById<TextView>(R.id.tv_content).text = text
    }

    fun setConfirmText(text: String) {
        findViewById<TextView>(R.id.tv_confirm).text = text
    }

    fun setCancelText(text: String) {
        findViewById<TextView>(R.id.tv_cancel).text = text
    }

    fun setOnDialogListener(listener: OnDialogListener) {
        this.listener = listener
    }
}
