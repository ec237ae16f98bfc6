/*
 * Supplies the view side of the pager host: the tag a page is titled by, the title view the host
 * builds, the strip that lays titles out, and a helper that turns scroll position into indicator
 * bounds. Scroll progress flows from the ViewPager through PagerHostFragment into
 * PagerTitleScroller. The strip's redraw calls back into the host, where PagerIndexHelper can
 * place the indicator.
 */
package com.galvivo.views.fragment

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

/** A page's title and the value that the page reads back (its type, its tab id...). */
class PagerTag(@JvmField val name: String, @JvmField val obj: Any)

/** One title of a pager's title strip. */
abstract class PagerTitleView(context: Context) : FrameLayout(context) {
    /**
     * Set only through bindPagerTag; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var pagerTag: PagerTag

    init {
        // Runs inside the superclass constructor, so getLayoutId and initView see subclass
        // properties before their own initializers have run.
        LayoutInflater.from(context).inflate(getLayoutId(), this)
        initView()
    }

    abstract fun getLayoutId(): Int

    abstract fun initView()

    /** A page was selected: isLeft when it lies left of the previous one. */
    abstract fun onPageSelected(isLeft: Boolean?, newTag: PagerTag?)

    /** How much this title's page shows, from 0 to 1. */
    open fun onScrolling(percent: Float) {}

    abstract fun onSetPagerTag(pagerTag: PagerTag)

    /** The share of the strip's width this title takes; 0 sizes it to its content. */
    open fun getMeasureWidthPercent(): Float = 0f

    fun bindPagerTag(tag: PagerTag) {
        pagerTag = tag
        onSetPagerTag(tag)
    }

    /** Mixes two RGB colours, weight parts of the first; the result is opaque. */
    protected fun mixColors(from: Int, to: Int, weight: Float): Int {
        // Each channel is weighted and truncated: from 0xFF0000 to 0x0000FF at weight 0.25 gives
        // red 63 and blue 191, so 0xFF3F00BF.
        fun channel(shift: Int) = ((from shr shift and 0xff) * weight + (to shr shift and 0xff) * (1 - weight)).toInt() shl shift
        return (0xff shl 24) or channel(16) or channel(8) or channel(0)
    }
}

/** The title strip: lays the titles out and lets the host draw under them while the pager scrolls. */
class PagerTitleScroller(context: Context, attrs: AttributeSet?) : HorizontalScrollView(context, attrs) {
    var host: PagerHostFragment<*>? = null
    /**
     * weightSum 1 makes a title's width percent a share of the row, so four titles at 0.25 fill
     * it.
     */
    private val titles = LinearLayout(context).apply { weightSum = 1f }
    private var position = 0
    private var offset = 0f
    private var offsetPixels = 0

    init {
        isHorizontalScrollBarEnabled = false
        // The row stretches to at least the strip's width, so weighted titles have a width to
        // share.
        isFillViewport = true
        // A ViewGroup skips onDraw by default; this lets onDraw run and call the host.
        setWillNotDraw(false)
        addView(titles, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setTitles(views: List<PagerTitleView>) {
        titles.removeAllViews()
        views.forEach {
            val percent = it.getMeasureWidthPercent()
            titles.addView(it, if (percent > 0) LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, percent)
                else LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        }
    }

    fun getTitleAt(index: Int): View? = titles.getChildAt(index)

    fun onPageScrolled(position: Int, offset: Float, offsetPixels: Int) {
        this.position = position
        this.offset = offset
        this.offsetPixels = offsetPixels
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        host?.onPageScrolled(this, canvas, position, offset, offsetPixels)
    }
}

/** Places the tab indicator: under the title at the scroll position, moving toward the next with the offset. */
class PagerIndexHelper {
    interface OnCovertCallback {
        fun drawIndicator(canvas: Canvas, left: Int, top: Int, right: Int, bottom: Int)
    }

    private var callback: OnCovertCallback? = null

    fun setOnCovertCallback(callback: OnCovertCallback?) {
        this.callback = callback
    }

    fun draw(scroller: PagerTitleScroller, canvas: Canvas, position: Int, offset: Float) {
        val current = scroller.getTitleAt(position) ?: return
        // On the last title there is no next one, so the indicator stays under the current title.
        val next = scroller.getTitleAt(position + 1) ?: current
        // Both edges slide linearly: current spans 0 to 100 and next spans 100 to 260, so offset
        // 0.5 gives 50 to 180.
        val left = current.left + ((next.left - current.left) * offset).toInt()
        val right = current.right + ((next.right - current.right) * offset).toInt()
        // top and bottom are both the strip's height; the callback sets the indicator's thickness.
        callback?.drawIndicator(canvas, left, scroller.height, right, scroller.height)
    }
}
