/*
 * Runs the download-task screen: its toolbar resumes all tasks, opens the add dialog, toggles edit
 * mode, and selects or deletes items on the pager pages held by the host fragment from the layout.
 * A "url" extra, on the creating intent or a later one, becomes a new task and posts
 * CreateDownloadTaskEvent. Edit state lives only in iv_edit.isSelected; setEditMode copies it to
 * the button text, the drawer and the host, and the drawer callbacks move the storage layout once
 * the drawer settles. The EventBus registration made in initViews ends in onDestroy, and while it
 * lasts each EditEvent flips edit mode.
 */
package com.galvivo.module.download.aria

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import com.arialyy.aria.core.download.DownloadEntity
import com.galvivo.adv.views.AdvInterstitialDialog
import com.galvivo.base.BaseFragmentActivity
import com.galvivo.bird.R
import com.galvivo.download.aria.AriaDownloadHandler
import com.galvivo.event.CreateDownloadTaskEvent
import com.galvivo.event.EditEvent
import com.galvivo.utils.GlobalApp
import com.galvivo.utils.file.FileUtils
import com.galvivo.utils.utils.IntentUtils
import com.galvivo.views.SampleDialog
import com.galvivo.views.download.DialogDownloadAdd
import com.galvivo.views.widgets.CommonToast
import com.galvivo.views.widgets.drawer.DrawerListener
import kotlinx.android.synthetic.main.activity_download_aria.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ActivityDownloadAria : BaseFragmentActivity(), View.OnClickListener {

    /**
     * Found in initViews and null before that or if the layout holds no such fragment, so every
     * use goes through a safe call or an early return.
     */
    private var downloadHost: FragmentDownloadHost? = null
    /**
     * Holds the last "url" extra read, or null when the intent had none.
     */
    private var url: String? = null

    override fun getLayoutId(): Int = R.layout.activity_download_aria

    override fun initViews(bundle: Bundle?) {
        // Paired with the unregister in onDestroy; without it the bus would keep delivering to a
        // finished activity.
        EventBus.getDefault().register(this)
        layout_back?.setOnClickListener(this)
        iv_start?.setOnClickListener(this)
        iv_add?.setOnClickListener(this)
        iv_edit?.setOnClickListener(this)
        tv_btn_all?.setOnClickListener(this)
        tv_btn_delete?.setOnClickListener(this)

        AdvInterstitialDialog.show(this, GlobalApp.getInteger(R.integer.ad_interstitial_download))
        // A safe cast to a nullable type still throws if the fragment there has another type.
        downloadHost = supportFragmentManager.findFragmentById(R.id.fragment_download_host) as FragmentDownloadHost?
        // The intent that creates the screen may carry a url as well; a restored screen has read it.
        if (bundle == null) onNewIntent(intent)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.layout_back -> finish()

            R.id.iv_start -> {
                val dialog = SampleDialog(this)
                dialog.setTitleText("下载提示")
                dialog.setContent("开始全部下载任务?")
                dialog.setOnDialogListener(object : SampleDialog.OnDialogListener {
                    override fun onDialogResult(ok: Boolean) {
                        // Tasks resume only on confirm, while the dialog is dismissed on either
                        // answer.
                        if (ok) AriaDownloadHandler.getInstance().resumeAllTasks()
                        dialog.dismiss()
                    }
                })
                dialog.show()
            }

            R.id.iv_add -> DialogDownloadAdd.show(this)

            R.id.iv_edit -> setEditMode(!iv_edit.isSelected)

            // The button's new selected flag becomes the target for every item on every page, e.g.
            // pressing it while unselected selects all items and shows "全不选".
            R.id.tv_btn_all -> {
                tv_btn_all.isSelected = !tv_btn_all.isSelected
                downloadHost?.pages?.forEach { fragment ->
                    val pager = fragment as FragmentDownloadPager
                    // Pages whose data is still null are skipped and not refreshed.
                    if (pager.data != null) {
                        pager.data.forEach { item -> item.isSelected = tv_btn_all.isSelected }
                        pager.refreshData()
                    }
                }
                tv_btn_all.text = if (tv_btn_all.isSelected) "全不选" else "全选"
            }

            R.id.tv_btn_delete -> {
                // Only the visible page is checked, so selections left on the other page do not
                // enable delete.
                val pager = downloadHost?.getCurrentFragment() as FragmentDownloadPager?
                val hasChecked = pager?.data?.any { it.isSelected } ?: false
                if (!hasChecked) {
                    CommonToast.getInstance().show("至少选中一项！")
                } else {
                    deleteAllSelection()
                }
            }
        }
    }

    private fun deleteAllSelection() {
        // Returns without a dialog when there is no host or no current page.
        val host = downloadHost ?: return
        val current = host.getCurrentFragment() ?: return
        val dialog = SampleDialog(this)
        dialog.setTitleText("删除提示")
        dialog.setContent("确认删除选中项?")
        dialog.setOnDialogListener(object : SampleDialog.OnDialogListener {
            override fun onDialogResult(ok: Boolean) {
                if (ok) {
                    val pager = current as FragmentDownloadPager
                    pager.data.forEach { item ->
                        if (item.isSelected) {
                            // Each selected item must hold a DownloadEntity, whose id names the
                            // task to delete.
                            AriaDownloadHandler.getInstance().deleteTask((item.data as DownloadEntity).id)
                        }
                    }
                    pager.refreshData()
                    // 删除后重置全选按钮状态并重新加载数据
                    tv_btn_delete?.postDelayed({
                        tv_btn_all.isSelected = false
                        tv_btn_all.text = if (tv_btn_all.isSelected) "全不选" else "全选"
                        pager.loadDownloadData()
                    }, 200)
                }
                dialog.dismiss()
            }
        })
        dialog.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEditEvent(event: EditEvent) {
        // The event carries nothing used here; each one flips the current mode.
        setEditMode(!iv_edit.isSelected)
    }

    /**
     * Intents delivered to an existing instance are read here, and initViews hands on the one that
     * created it. An empty file name falls back to "未知文件", and the posted event tells listeners
     * a task was created.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        url = intent?.getStringExtra("url")
        url?.let {
            val fileName = FileUtils.getFileName(it)
            AriaDownloadHandler.getInstance().addTask(it, if (TextUtils.isEmpty(fileName)) "未知文件" else fileName, "")
            EventBus.getDefault().post(CreateDownloadTaskEvent())
        }
    }

    private fun setEditMode(edit: Boolean) {
        iv_edit.isSelected = edit
        iv_edit.text = if (edit) "完成" else "编辑"
        drawer_view?.let {
            // The margin change waits for the drawer's callback rather than happening here.
            if (iv_edit.isSelected) it.open(drawerListener) else it.close(drawerListener)
        }
        downloadHost?.setEditMode(iv_edit.isSelected)
    }

    private val drawerListener = object : DrawerListener {
        // Acting only when the finished movement matches the current flag keeps a late callback
        // from a reversed toggle from moving the layout.
        override fun onClosed(drawerView: View) {
            if (!iv_edit.isSelected) updateStorageMargin()
        }
        override fun onOpened(drawerView: View) {
            if (iv_edit.isSelected) updateStorageMargin()
        }
    }

    fun updateStorageMargin() {
        val layout = layout_storage_info
        val lp = layout.layoutParams as RelativeLayout.LayoutParams
        // The base is favorite_margin_bottom minus storage_layout_hight minus 10 × unitSize; in
        // edit mode 10 × unitSize more is taken off, e.g. 200, 50 and unitSize 3 give 120 and then
        // 90, while outside edit mode the margin is 0.
        val margin = (resources.getDimension(R.dimen.favorite_margin_bottom) -
                resources.getDimension(R.dimen.storage_layout_hight) - unitSize * 10).toInt()
        lp.bottomMargin = if (iv_edit.isSelected) margin - unitSize * 10 else 0
        // Assigning the params back is what applies the new margin.
        layout.layoutParams = lp
    }

    companion object {
        fun start(context: Context) {
            IntentUtils.startActivity(context, Intent(context, ActivityDownloadAria::class.java))
        }

        /**
         * The "url" extra is the one onNewIntent reads to create a task.
         */
        fun startWithUrl(context: Context, url: String) {
            val intent = Intent(context, ActivityDownloadAria::class.java)
            intent.putExtra("url", url)
            IntentUtils.startActivity(context, intent)
        }
    }
}
