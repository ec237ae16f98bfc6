package com.galvivo.module.download.aria

import com.galvivo.bird.R
import com.galvivo.download.aria.AriaDownloadHandler
import com.galvivo.views.fragment.PagerHostFragment
import com.galvivo.views.fragment.PagerTag

/**
 * 下载主 Fragment，包含两个 Tab：下载中 / 已下载
 * 用于在编辑模式下遍历子页面批量操作选中项
 */
class FragmentDownloadHost : PagerHostFragment<DownloadTitleView>() {

    override fun getLayoutId(): Int = R.layout.fragment_download_host

    override fun initPagers() {
        // Clearing first keeps repeated calls from duplicating tabs.
        this.fragments.clear()

        // Tab 0: 下载中
        val downloading = FragmentDownloadPager().apply {
            setPagerTag(PagerTag("下载中", 0))
        }
        this.fragments.add(downloading)

        // Tab 1: 已下载
        val downloaded = FragmentDownloadPager().apply {
            setPagerTag(PagerTag("已下载", 1))
        }
        this.fragments.add(downloaded)

        setFragments(this.fragments)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /** 更新 Tab 标题中的完成数量 */
    fun refreshDownloadedCount() {
        val titles = titleViews
        if (titles == null || titles.isEmpty()) return
        // 已下载 Tab 始终在位置 1，标题显示完成数量
        val downloadedTitle = titles[1]
        if (downloadedTitle != null) {
            val completedCount = AriaDownloadHandler.getInstance().completedCount
            downloadedTitle.updateDownloadedCount(completedCount)
        }
    }

    /** 编辑模式：将编辑状态传给所有子页面 */
    fun setEditMode(edit: Boolean) {
        // Every page, including off-screen ones, gets the same flag. The cast holds because
        // initPagers adds only FragmentDownloadPager instances.
        for (fragment in fragments) {
            (fragment as FragmentDownloadPager).setAllSelected(edit)
        }
    }
}
