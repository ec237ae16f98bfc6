/*
 * Rotates titles through one child view at a fixed interval while the view is attached, rebuilding
 * the child for each title. setData shows the start item and schedules the Runnable next. next
 * advances the index with wrap-around, shows the new item and schedules itself again. Attach and
 * detach start and stop that cycle.
 */
package com.galvivo.views.scroll_text

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import com.galvivo.utils.CommomListener

class ScrollItemFlowModel(val title: String?, val data: Any?)

class ScrollItemFlowView(context: Context) : AppCompatTextView(context)

/** Shows its texts one at a time, each for the interval, while attached; a tap reports the shown item. */
open class ScrollTextView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var items: List<ScrollItemFlowModel> = emptyList()
    private var index = 0
    private var intervalMs = 3000
    private var callback: CommomListener.Callback? = null
    private val next = Runnable {
        // Wraps around: with three items, index 2 moves to 0. Only scheduled when there are at
        // least two items.
        index = (index + 1) % items.size
        showItem()
        startMarquee()
    }

    /** Whether a new text slides in; otherwise it replaces the old one at once. */
    open fun isScrollEnabled() = true

    open fun getScrollItemFlowView() = ScrollItemFlowView(context)

    fun setCallback(callback: CommomListener.Callback?) {
        this.callback = callback
    }

    fun setData(list: List<ScrollItemFlowModel>, startIndex: Int, intervalMs: Int) {
        items = list
        index = startIndex
        this.intervalMs = intervalMs
        showItem()
        startMarquee()
    }

    private fun showItem() {
        removeAllViews()
        val view = getScrollItemFlowView()
        val position = index
        // setData's list must be non-empty and startIndex within it, or this index throws.
        view.text = items[position].title
        // position is captured, so a tap reports the item this view shows even after index moves
        // on.
        view.setOnClickListener { callback?.onItemClick(position, items[position]) }
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        if (isScrollEnabled()) {
            // Starts one frame height below and slides up; before layout the height is 0, so no
            // slide shows.
            view.translationY = height.toFloat()
            view.animate().translationY(0f)
        }
    }

    open fun startMarquee() {
        // Removing first keeps at most one pending step, however often this is called.
        removeCallbacks(next)
        if (items.size > 1 && isAttachedToWindow) postDelayed(next, intervalMs.toLong())
    }

    open fun stopMarquee() {
        removeCallbacks(next)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startMarquee()
    }

    override fun onDetachedFromWindow() {
        stopMarquee()
        super.onDetachedFromWindow()
    }
}
