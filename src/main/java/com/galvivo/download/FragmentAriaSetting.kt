/*
 * Shows the Aria downloader's current configuration on a settings page: initView reads the
 * download config held by AriaDownloadHandler's manager and passes six of its values to number and
 * text setting widgets. Views are looked up through findCachedView, which memoises findViewById
 * results per id in viewCache. onDestroyView empties that cache so a recreated view hierarchy is
 * searched afresh.
 */
package com.galvivo.download

import android.view.View

import com.galvivo.base.BaseFragment
import com.galvivo.download.aria.AriaDownloadHandler
import com.galvivo.downloader.R
import com.galvivo.views.fragment.IPagerFragment
import com.galvivo.views.fragment.PagerTag
import com.galvivo.views.widgets.setting.SettingNumberView
import com.galvivo.views.widgets.setting.SettingTextView

import java.util.HashMap

class FragmentAriaSetting: BaseFragment(), IPagerFragment {
    private var pagerTag: PagerTag? = null
    override fun setPagerTag(tag: PagerTag?) {
        this.pagerTag = tag
    }

    override fun getPagerTag(): PagerTag? {
        return pagerTag
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_aria_setting
    }

    override fun initView() {
        val ariaConfig = AriaDownloadHandler.getInstance().mAriaManager.downloadConfig

        // Each lookup is null-safe, so a widget missing from the layout is simply skipped.
        val maxTask = findCachedView<SettingNumberView>(R.id.setting_max_task)
        maxTask?.setDefaultValue(ariaConfig.maxTaskNum)
        val maxThread = findCachedView<SettingNumberView>(R.id.setting_max_thread)
        maxThread?.setDefaultValue(ariaConfig.threadNum)
        val maxTryCount = findCachedView<SettingNumberView>(R.id.setting_max_try_count)
        maxTryCount?.setDefaultValue(ariaConfig.reTryNum)

        val overTime = findCachedView<SettingTextView>(R.id.setting_over_time)
        overTime?.setDefaultValue(ariaConfig.connectTimeOut)
        val tryGapTime = findCachedView<SettingTextView>(R.id.setting_try_gap_time)
        tryGapTime?.setDefaultValue(ariaConfig.reTryInterval)
        val maxSpeed = findCachedView<SettingTextView>(R.id.setting_max_speed)
        maxSpeed?.setDefaultValue(ariaConfig.maxSpeed)

    }

    private var viewCache:HashMap<Int,View?>? = null

    fun clearViewCache(){
        viewCache?.apply {
            clear()
        }
    }

    /**
     * A cached null falls through to findViewById again, so ids not found earlier are retried. The
     * unchecked cast means each id must always be requested with the same view type.
     */
    fun<T:View> findCachedView(id:Int):T?{
        if (viewCache == null){
            viewCache = HashMap()
        }
        var target = viewCache?.get(id)
        if (target != null){
            return target as T?
        }
        target = view?.findViewById<T>(id)
        viewCache?.put(id,target)
        return target as T?
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
