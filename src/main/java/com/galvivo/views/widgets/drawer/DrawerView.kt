/*
 * Moves a panel between two states by animating its translation and toggling its visibility. The
 * end of each slide is reported to an optional listener.
 */
package com.galvivo.views.widgets.drawer

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** A panel that slides up from the bottom of its parent when opened and back down when closed. */
class DrawerView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    enum class STATE { UP, DOWN }

    var state = STATE.DOWN
        private set

    init {
        visibility = GONE
    }

    fun open(listener: DrawerListener?) {
        // state changes at once, before the slide ends; the slide distance is the view's height at
        // this moment.
        state = STATE.UP
        visibility = VISIBLE
        translationY = height.toFloat()
        animate().translationY(0f).setDuration(250).withEndAction { listener?.onOpened(this) }
    }

    fun close(listener: DrawerListener?) {
        state = STATE.DOWN
        animate().translationY(height.toFloat()).setDuration(250).withEndAction {
            visibility = GONE
            listener?.onClosed(this)
        }
    }

    /** Closed at once, without the slide. */
    fun reset() {
        // Cancelling drops the pending end action, so no listener is called.
        animate().cancel()
        state = STATE.DOWN
        visibility = GONE
    }
}
