/*
 * Shows a full-screen bottom-style dialog with two choices and reports which one was tapped. The
 * current-download button passes index 0 and the batch-download button passes index 1, along with
 * the dialog itself. The buttons do not close the dialog, so the callback can decide whether to
 * call dismiss. The close icon dismisses without calling the callback. show() sets the callback
 * before the dialog appears.
 */
package com.galvivo.views

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.galvivo.bird.R
import kotlin.jvm.JvmStatic

class DialogDownloadTypeSelector(context: Context): Dialog(context, R.style.BottomStyle) {

    /**
     * Late-initialised; tapping a button before setCallback has run would throw, which show()
     * avoids by setting it first.
     */
    private lateinit var callback: ((DialogDownloadTypeSelector, selectedIndex: Int) -> Unit)

    init {
        setContentView(LayoutInflater.from(this.context).inflate(R.layout.dialog_download_type_selector, null))
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        findViewById<ImageView>(R.id.iv_close)?.setOnClickListener {
            dismiss()
        }
        findViewById<FrameLayout>(R.id.btn_current_download)?.setOnClickListener {
            callback.invoke(this,0)
        }
        findViewById<FrameLayout>(R.id.btn_batch_download)?.setOnClickListener {
            callback.invoke(this,1)
        }
    }

    private fun setCallback(callback: (selector: DialogDownloadTypeSelector, selectIndex: Int) -> Unit): DialogDownloadTypeSelector {
        this.callback = callback
        return this
    }

    companion object {
        @JvmStatic
        fun show(context: Context, callback: (selector: DialogDownloadTypeSelector, selectIndex: Int) -> Unit) {
            DialogDownloadTypeSelector(context).setCallback(callback).show()
        }
    }
}
