/*
 * Implements the pager title callbacks on the first child of the inflated layout, which must be a
 * TextView.
 */
package com.galvivo.module.find

import android.content.Context
import android.graphics.Typeface
import android.widget.TextView
import com.galvivo.bird.R
import com.galvivo.views.fragment.PagerTag
import com.galvivo.views.fragment.PagerTitleView

/** A title of the find screen: its page's name, turning red and bold as its page shows. */
class FindTitleView(context: Context) : PagerTitleView(context) {
    /**
     * Read on every use, so it always reflects the current first child; a child that is not a
     * TextView throws ClassCastException.
     */
    private val title get() = getChildAt(0) as TextView

    override fun getLayoutId() = R.layout.download_title_view

    override fun initView() {}

    override fun onPageSelected(isLeft: Boolean?, newTag: PagerTag?) {
        // Compared by identity, so only the very tag object bound to this view makes it bold.
        title.typeface = if (newTag === pagerTag) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    override fun onScrolling(percent: Float) {
        // The weight passed is 1 - percent: percent 0 gives weight 1 and percent 1 gives weight 0.
        title.setTextColor(mixColors(0x999999, 0xE53935, 1f - percent))
    }

    override fun onSetPagerTag(pagerTag: PagerTag) {
        title.text = pagerTag.name
    }

    override fun getMeasureWidthPercent() = 0.25f
}
