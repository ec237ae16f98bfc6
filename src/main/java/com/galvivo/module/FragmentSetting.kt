/*
 * Settings screen hosted by CommonFragmentActivity. initView wires the rows to the fragment's
 * onClick, restores the young-mode switch from SPTools and hides the screen-lock row unless
 * GlobalConfig enables it. onClick routes each row by view id, opening the login or account
 * screens or a SampleDialog. Confirming the clear dialog hands ClearCacheTask to ThreadPools, and
 * that task later posts its own completion toast. Views are cached per id in viewCache, which
 * onDestroyView empties.
 */
package com.galvivo.module

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.galvivo.base.BaseFragment
import com.galvivo.base.CommonFragmentActivity
import com.galvivo.bird.R
import com.galvivo.engineer.EngineerHelper
import com.galvivo.global.GlobalConfig
import com.galvivo.module.personal.ActivityLoginV2
import com.galvivo.user.UserBindActivity
import com.galvivo.utils.global.SPTools
import com.galvivo.utils.thread.ThreadPools
import com.galvivo.views.SampleDialog
import com.galvivo.views.widgets.CommonToast
import com.galvivo.views.widgets.SwitchView
import com.galvivo.third.screen_lock.ScreenLockHelper

import java.util.HashMap

class FragmentSetting:BaseFragment(),View.OnClickListener{
    companion object{
        @JvmStatic
        fun start(context:Context?){
            CommonFragmentActivity.start(context,FragmentSetting::class.java,null)
        }
    }


    private fun showClearDialog(){
        // activity!! requires the fragment to be attached; show() runs inside apply, after the
        // texts are set.
        val dialog = SampleDialog(activity!!).apply {
            setTitleText("温馨提示")
            setContent("清除缓存后，所有正在下载和完成下载的视频和记录都会被删除，你确定要清除吗？")
            setConfirmText("确认清理")
            show()
        }
        dialog.setOnDialogListener(object : SampleDialog.OnDialogListener{
            // Only a true result runs ClearCacheTask, on a pool thread so that directory deletion
            // stays off the UI thread; the dialog is dismissed either way.
            override fun onDialogResult(action: Boolean) {
                if (action){
                    CommonToast.showToast("正在后台清理")
                    ThreadPools.getInstance().execute(ClearCacheTask)
                }
                dialog.dismiss()
            }

        })
    }

    override fun onClick(v: View?){
        // v!! assumes a non-null view; ids not listed here are ignored.
        when(v!!.id){
            R.id.iv_back->{
                activity?.finish()
            }
            R.id.layout_clear->{
                showClearDialog()
            }
            R.id.layout_account->{
                UserBindActivity.start(context!!)
            }
            R.id.layout_login->{
                ActivityLoginV2.start(context)
            }
            R.id.layout_screen_lock->{
                val dialog = SampleDialog(context!!)
                dialog.show()
                dialog.setTitleText("锁屏设置")
                dialog.setContent("如果锁屏没有出来，不要着急呦，先检查下是否允许锁屏权限")
                dialog.setConfirmText("开启")
                dialog.setCancelText("关闭")
                // Unlike the clear dialog, both results are acted on: after dismissal the boolean
                // goes straight to ScreenLockHelper.setScreenLock.
                dialog.setOnDialogListener(object : SampleDialog.OnDialogListener{
                    override fun onDialogResult(action: Boolean) {
                        dialog.dismiss()
                        ScreenLockHelper.setScreenLock(action)
                    }
                })
            }
        }
    }
    override fun getLayoutId(): Int {
        return R.layout.fragment_setting
    }

    override fun initView() {
        findCachedView<ImageView>(R.id.iv_back)?.apply {
            setOnClickListener(this@FragmentSetting)
        }

        findCachedView<RelativeLayout>(R.id.layout_clear)?.apply {
            setOnClickListener(this@FragmentSetting)
        }

        findCachedView<RelativeLayout>(R.id.layout_account)?.apply {
            setOnClickListener(this@FragmentSetting)
        }

        findCachedView<RelativeLayout>(R.id.layout_login)?.apply {
            setOnClickListener(this@FragmentSetting)
        }

        findCachedView<RelativeLayout>(R.id.layout_account)?.apply {
            setOnClickListener(this@FragmentSetting)
        }
        findCachedView<SwitchView>(R.id.switch_young)?.apply {
            // Young mode is stored as an int under sp_key_young_mode. Only 1 counts as on, and a
            // missing key defaults to 0, which is off.
            setOpened(SPTools.getInstance().getInt("sp_key_young_mode",0) == 1)
        }

        findCachedView<SwitchView>(R.id.switch_young)?.apply {
            // Each callback sets the switch state itself, shows a toast and persists 1 or 0, which
            // keeps the stored flag and the switch in step.
            setOnStateChangedListener(object : SwitchView.OnStateChangedListener{
                override fun toggleToOff(togglebutton: View?) {
                    findCachedView<SwitchView>(R.id.switch_young)?.setOpened(false)
                    CommonToast.getInstance().show("青少年模式已关闭")
                    SPTools.getInstance().putInt("sp_key_young_mode",0)

                }

                override fun toggleToOn(togglebutton: View?) {
                    findCachedView<SwitchView>(R.id.switch_young)?.setOpened(true)
                    CommonToast.getInstance().show("青少年模式已打开")
                    SPTools.getInstance().putInt("sp_key_young_mode",1)
                }
            })
        }

        findCachedView<RelativeLayout>(R.id.layout_screen_lock)?.apply {
            setOnClickListener(this@FragmentSetting)
        }
        val versionView = findCachedView<TextView>(R.id.tv_version)
        versionView?.text = "V4.4.47"
        findCachedView<RelativeLayout>(R.id.layout_screen_lock)?.apply {
            // The row is shown only when the global config flag is true; an absent flag defaults
            // to false, so the row is GONE.
            visibility = if (GlobalConfig.getInstance().getBoolean("config.app.screenlock",false)){
                View.VISIBLE
            }else{
                View.GONE
            }
        }

        EngineerHelper.bindVersion(findCachedView<TextView>(R.id.tv_version))
    }

    private var viewCache:HashMap<Int,View?>? = null

    fun clearViewCache(){
        viewCache?.apply {
            clear()
        }
    }

    /**
     * Creates the cache lazily. A cached null falls through to findViewById again, so ids absent
     * earlier are retried. The unchecked cast requires each id to be requested with one view type.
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
        // Emptying the cache here keeps the next view hierarchy from being handed views that
        // belong to the destroyed one.
        super.onDestroyView()
        clearViewCache()
    }
}
