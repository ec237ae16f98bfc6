/*
 * Shows a banner of configured text items that scroll one line at a time, each opening its link
 * when tapped. On inflation it reads ConfigDetailTopTextModel, turns each entry's title and url
 * into a ScrollItemFlowModel and hands the list to the base ScrollTextView. Once visible, it
 * pushes the attached RecyclerView's content down by 40 dp so the banner does not cover it. The
 * padding is set from the recyclerView setter or from onFinishInflate, so it works whichever runs
 * first.
 */
package com.galvivo.views

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galvivo.bird.R
import com.galvivo.net.data.ConfigDetailTopTextModel
import com.galvivo.utils.CommomListener
import com.galvivo.utils.system.CommonUtils
import com.galvivo.utils.system.UIUtils
import com.galvivo.views.scroll_text.ScrollItemFlowModel
import com.galvivo.views.scroll_text.ScrollItemFlowView
import com.galvivo.views.scroll_text.ScrollTextView

import org.qcode.qskinloader.base.utils.CollectionUtils

class DetailTopScrollTextView : ScrollTextView,CommomListener.Callback{
    /**
     * Pixels for 1 dp, so 40 * density is 40 dp in pixels; for example, a value of 3 gives 120 px
     * of padding.
     */
    private var density = 0
    var recyclerView: RecyclerView? = null
        set(recyclerView) {
            field = recyclerView
            // Padding is added only while the banner is visible, which covers a RecyclerView
            // assigned after inflation.
            if (getVisibility() == VISIBLE) {
                if (recyclerView != null) {
                    recyclerView.setPadding(0, 40 * density, 0, 0)
                }
            }
        }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        density = UIUtils.dpToPx(context, 1)
    }

    override fun isScrollEnabled(): Boolean {
        return false
    }


    // Always report focus so the marquee keeps running
    override fun isFocused(): Boolean {
        return true
    }

    override fun onItemClick(position: Int, data: Any?) {
        if (data != null) {
            // The cast throws if an item is not a ScrollItemFlowModel; its data holds the url
            // string set in onFinishInflate.
            val model: ScrollItemFlowModel = data as ScrollItemFlowModel
            CommonUtils.openLink(context, model.data as String?)
        }
    }

    override fun getScrollItemFlowView(): ScrollItemFlowView {
        val scrollItemFlowView = super.getScrollItemFlowView()
        // Each item is a single-line, horizontally scrolling, focusable text with marquee
        // ellipsizing, so long titles scroll and repeat.
        scrollItemFlowView.setPadding(20 * density, 0, 20 * density, 0)
        scrollItemFlowView.setMarqueeRepeatLimit(Int.MAX_VALUE)
        scrollItemFlowView.setFocusable(true)
        scrollItemFlowView.setEllipsize(TextUtils.TruncateAt.MARQUEE)
        scrollItemFlowView.setSingleLine()
        scrollItemFlowView.setTextSize(12f)
        scrollItemFlowView.setTextColor(resources.getColor(R.color.color_black))
        scrollItemFlowView.setFocusableInTouchMode(true)
        scrollItemFlowView.setHorizontallyScrolling(true)
        return scrollItemFlowView
    }

    override fun startMarquee() {
        super.startMarquee()
        for (i in 0 until childCount) {
            val v = getChildAt(i)
            if (v is TextView) {
                v.setEllipsize(TextUtils.TruncateAt.MARQUEE)
            }
        }
    }

    override fun stopMarquee() {
        super.stopMarquee()
        for (i in 0 until childCount) {
            val v = getChildAt(i)
            if (v is TextView) {
                // Clearing ellipsize halts the marquee on direct TextView children until
                // startMarquee sets it again.
                v.setEllipsize(null)
            }
        }
    }


    override fun onFinishInflate() {
        super.onFinishInflate()
        // Item taps are routed back to this view's onItemClick.
        setCallback(this)
        val configDetailTopTextModel = ConfigDetailTopTextModel.getConfig()
        // The view is made visible only when the config exists, its switch is on and it has texts;
        // otherwise visibility is left as it is.
        if (configDetailTopTextModel != null && configDetailTopTextModel.switchOn && !CollectionUtils.isEmpty(
                configDetailTopTextModel.txts
            )
        ) {
            setVisibility(VISIBLE)
            val list: MutableList<ScrollItemFlowModel> = ArrayList<ScrollItemFlowModel>()
            for (bean in configDetailTopTextModel.txts!!) {
                list.add(ScrollItemFlowModel(bean.title, bean.url))
            }

            // interval is configured in seconds
            setData(list, 0, configDetailTopTextModel.interval * 1000)
            // Covers a RecyclerView that was assigned before inflation finished, when the setter
            // saw the view still not visible.
            if (recyclerView != null) {
                recyclerView!!.setPadding(0, 40 * density, 0, 0)
            }
        }
    }

}
