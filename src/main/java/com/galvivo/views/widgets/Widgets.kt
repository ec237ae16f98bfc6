/*
 * Provides small shared widgets: a singleton toast helper, a text-input dialog that checks its
 * text before handing it on, and a frame capped at part of the screen height. It also holds a
 * switch whose state its listener sets and a text view with a bottom drawable.
 */
package com.galvivo.views.widgets

import android.app.AlertDialog
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import com.galvivo.utils.GlobalApp

class CommonToast private constructor() {
    fun show(message: String?) {
        // Takes its context from GlobalApp rather than from the caller; each call shows a new
        // short toast.
        Toast.makeText(GlobalApp.getContext(), message, Toast.LENGTH_SHORT).show()
    }

    companion object {
        private val instance = CommonToast()
        @JvmStatic fun getInstance() = instance
        @JvmStatic fun showToast(message: String?) = instance.show(message)
    }
}

/**
 * Asks for one text; the confirm button hands it on with the dialog, while an empty text shows the
 * hint as a toast and keeps the dialog open.
 */
fun showInputDialog(context: Context, title: String, hint: String, confirm: String, onText: (AlertDialog, String) -> Unit) {
    val input = EditText(context)
    input.hint = hint
    val dialog = AlertDialog.Builder(context).setTitle(title).setView(input)
        .setNegativeButton("取消", null).setPositiveButton(confirm, null).show()
    // Set after show because the dialog's buttons exist only then. Replacing the builder's
    // listener also stops the automatic dismiss, so onText must close the dialog itself.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
        // Trimmed first, so a text of only spaces counts as empty.
        val text = input.text.toString().trim()
        if (text.isEmpty()) CommonToast.showToast(hint) else onText(dialog, text)
    }
}

/** A frame no taller than 60% of the screen. */
class MaxHeightLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Replaces the incoming height spec with AT_MOST this value: on a 2000 px tall display the
        // frame measures at most 1200 px.
        val max = (resources.displayMetrics.heightPixels * 0.6f).toInt()
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST))
    }
}

/** An on/off switch: a tap asks the listener, which decides by calling setOpened. */
class SwitchView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    interface OnStateChangedListener {
        fun toggleToOn(view: View?)
        fun toggleToOff(view: View?)
    }

    var isOpened = false
        private set
    private var listener: OnStateChangedListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        // A tap never changes isOpened itself; with no listener it does nothing.
        setOnClickListener { if (isOpened) listener?.toggleToOff(this) else listener?.toggleToOn(this) }
    }

    fun setOpened(opened: Boolean) {
        isOpened = opened
        invalidate()
    }

    fun setOnStateChangedListener(listener: OnStateChangedListener) {
        this.listener = listener
    }

    override fun onDraw(canvas: Canvas) {
        // r is half the height, so the track ends are half circles. The thumb, of radius 0.8r,
        // sits r from the left edge when off and r from the right when on: at 20 and 80 on a 100
        // by 40 view.
        val r = height / 2f
        paint.color = if (isOpened) 0xFFE53935.toInt() else 0xFFCCCCCC.toInt()
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), r, r, paint)
        paint.color = 0xFFFFFFFF.toInt()
        canvas.drawCircle(if (isOpened) width - r else r, r, r * 0.8f, paint)
    }
}

class TextDrawableView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    fun setDrawableBottom(drawable: Drawable?) {
        // The other three compound drawables are cleared.
        setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable)
    }
}
