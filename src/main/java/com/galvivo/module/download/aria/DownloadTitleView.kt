/*
 * Tab title for a download page: it shows its PagerTag name, and updateDownloadedCount can append
 * a count. While paging, its text color blends the two given colors by 1 − percent, and it asks
 * for half the measured width.
 */
package com.galvivo.module.download.aria

import android.content.Context
import com.galvivo.bird.R
import com.galvivo.views.fragment.PagerTag
import com.galvivo.views.fragment.PagerTitleView
import kotlinx.android.synthetic.main.download_title_view.view.*

class DownloadTitleView(context: Context) : PagerTitleView(context) {

    override fun getLayoutId(): Int = R.layout.download_title_view

    override fun initView() {

    }

    override fun onPageSelected(isLeft: Boolean?, newTag: PagerTag?) {

    }

    override fun onScrolling(percent: Float) {
        super.onScrolling(percent)
        tv_title.setTextColor(mixColors(0x666666, 0xff7500, 1f - percent))
    }

    override fun onSetPagerTag(pagerTag: PagerTag) {
        tv_title.setText(pagerTag.name)
    }

    /** 更新已下载标题的完成数量 */
    fun updateDownloadedCount(count: Int) {
        // Rebuilt from the tag name on each call, so a new count replaces the old one: "已下载" and 3
        // give "已下载(3)".
        tv_title.text = "${pagerTag.name}($count)"
    }

    override fun getMeasureWidthPercent(): Float = 0.5f
}
