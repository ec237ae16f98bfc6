/*
 * Shows one tab's list of Aria download tasks, either unfinished or completed, chosen once in
 * initViews from pagerTag. Each load starts a new thread that queries AriaDownloadHandler for one
 * page and sends the entity list through workHandler. handleMessage then stores the list in
 * downloadEntities and reports the result to listHelper, and parseResponse turns the stored
 * entities into card rows. Resume, task-creation events, task completion and deletions all reload
 * from page 1, while loadNextPage asks for the following page. Task-change callbacks redraw single
 * rows found by URL, and the listeners registered in initViews are removed in onDestroy.
 */
package com.galvivo.module.download.aria

import android.os.Message
import android.text.TextUtils
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.arialyy.aria.core.download.DownloadEntity
import com.arialyy.aria.core.task.DownloadTask
import com.galvivo.CardFactoryImpl
import com.galvivo.adapter.core.AbsCardItemView
import com.galvivo.adapter.core.CardItemData
import com.galvivo.adapter.core.ICardItemFactory
import com.galvivo.adapter.core.ICardItemView
import com.galvivo.download.aria.AriaDownloadHandler
import com.galvivo.event.CreateDownloadTaskEvent
import com.galvivo.net.data.DramaBean
import com.galvivo.utils.DeviceCompatHelper
import com.galvivo.utils.WorkHandler
import com.galvivo.utils.system.SystemProperty
import com.galvivo.utils.utils.GsonHelper
import com.galvivo.views.SampleDialog
import com.galvivo.views.fragment.PagerListFragment
import com.galvivo.views.widgets.CommonToast
import com.galvivo.views.widgets.guide.GuideBuilder
import com.galvivo.views.widgets.guide.GuideManager
import com.galvivo.views.widgets.guide.IGuideView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.util.ArrayList
import java.util.HashMap

class FragmentDownloadPager : PagerListFragment(), AriaDownloadHandler.OnTaskChangedListener, WorkHandler.IWorkHandler {

    private var taskType = 0
    private var allSelected = false
    /**
     * Holds the page most recently delivered to handleMessage and is replaced on every message;
     * parseResponse and showResumeGuide read it.
     */
    var downloadEntities: MutableList<DownloadEntity>? = null
    /**
     * Set when the resume guide is shown and cleared when it is dismissed, so the guide is not
     * stacked twice.
     */
    private var guideShown = false
    private var cacheMap: HashMap<String, String>? = null
    /**
     * Number of the page last requested, starting at 1. loadNextPage raises it, loadDownloadData
     * resets it to 1, and an empty parse lowers it again.
     */
    private var pageNum = 1
    private val pageSize = 20

    val CMD_SUCCESS = 1000
    val CMD_FAIL = 1001
    /**
     * Carries loader results from the worker threads back to handleMessage.
     */
    private val workHandler = WorkHandler(this)

    override fun initViews() {
        EventBus.getDefault().register(this)
        (listHolder!!.recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        // pagerTag.obj must be an Int. A value of 0 selects unfinished tasks; any other value
        // selects completed ones.
        taskType = pagerTag!!.obj as Int
        // This registration and the EventBus one are both undone in onDestroy.
        AriaDownloadHandler.getInstance().addOnTaskChangedListener(this)
    }

    override fun getLayoutManager(): RecyclerView.LayoutManager? {
        return GridLayoutManager(context, DeviceCompatHelper.getInstance().getDefaultSpanCount())
    }

    override fun getCardFactory(): ICardItemFactory<*, out ICardItemView<*>> {
        return CardFactoryImpl.getInstance()
    }

    override fun handleMessage(message: Message?) {
        // Each load hands its own tasks over, so only the main thread sets downloadEntities.
        @Suppress("UNCHECKED_CAST")
        downloadEntities = message?.obj as MutableList<DownloadEntity>?
        when (message?.what ?: return) {
            CMD_SUCCESS -> {
                listHelper!!.handleResponse(null, true)
                // The host's downloaded count is refreshed only when the tag is exactly 1. This
                // assumes the parent is a FragmentDownloadHost; any other parent makes the cast
                // throw.
                if (pagerTag?.obj == 1) (parentFragment as FragmentDownloadHost).refreshDownloadedCount()
            }
            CMD_FAIL -> listHelper!!.handleResponse(null, false)
        }
    }

    val pageLimit: Int
        get() = pageSize

    /**
     * 创建任务后回调
     */
    @Subscribe
    fun onCreateDownloadTaskEvent(event: CreateDownloadTaskEvent) {
        // A newly created task may belong on this page, so the first page is fetched again.
        loadDownloadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        AriaDownloadHandler.getInstance().removeOnTaskChangedListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume picks up changes made while the fragment was hidden.
        loadDownloadData()
    }

    override fun getRequestUrl(): String {
        return ""
    }

    override fun hasHeader(): Boolean {
        return false
    }

    override fun hasFooter(): Boolean {
        return false
    }

    override fun isRefreshEnabled(): Boolean {
        return true
    }

    override fun loadNextPage() {
        super.loadNextPage()
        // The pre-increment requests the page after the current one: with pageNum at 1, page 2 is
        // fetched.
        loadPage(++pageNum)
    }

    override fun getPageSize(): Int {
        return pageSize
    }

    /**
     * Searches the current rows one by one for a matching URL. When it finds one, it swaps in the
     * handler's latest entity for that URL and returns the index. If there is no match it returns
     * -1, so with rows A, B and C and the URL of B the result is 1.
     */
    fun indexOfUrl(url: String?): Int {
        val count = listHelper!!.data.size
        for (i in 0 until count) {
            val entity = listHelper!!.data[i].data as DownloadEntity
            if (entity.url == url)
            {
                val downloadEntity: DownloadEntity? = AriaDownloadHandler.getInstance().getDownloadEntity(url)
                if (null != downloadEntity)
                {
                    // The row is updated in place, so a later notifyItemChanged draws fresh
                    // progress.
                    listHelper!!.data[i].data = downloadEntity
                }

                return i
            }
        }
        return -1
    }

    /**
     * requestUrl is ignored, because the rows come only from downloadEntities.
     */
    override fun parseResponse(requestUrl: String?): MutableList<CardItemData>? {
        val datas: MutableList<CardItemData> = ArrayList()
        if (null != downloadEntities) {
            for (entity in downloadEntities!!) {
                // entity.str is read as DramaBean JSON, and the card type below depends on whether
                // this yields an object.
                val drama: DramaBean? = GsonHelper.getInstance().fromJson(entity.str, DramaBean::class.java)
                if (null == drama)
                {
                    val data = CardItemData(54, entity, drama)
                    // New rows copy the current select-all flag.
                    data.setSelected(allSelected)
                    datas.add(data)
                }
                else
                {
                    val data = CardItemData(53, entity, drama)
                    data.setSelected(allSelected)
                    datas.add(data)
                }

            }
        }
        if (datas.isEmpty()) {
            // An empty page undoes the increment from loadNextPage: a failed request for page 3
            // leaves pageNum at 2. The value is never left below 0.
            pageNum--
            if (pageNum == -1) pageNum = 0
        }
        return datas
    }

    override fun onTaskStateChanged(status: AriaDownloadHandler.AriaTaskStatus?, downloadTask: DownloadTask?) {
        if (null != downloadTask && null != downloadTask.entity) {
            // Only a row already in the list is redrawn, and rows not yet loaded are ignored.
            val index = indexOfUrl(downloadTask.entity.url)
            if (index >= 0) {
                listHelper!!.adapter.notifyItemChanged(index)
            }
        }
        // A finished task leaves the unfinished list and joins the completed one, so the whole
        // page is reloaded.
        if (status == AriaDownloadHandler.AriaTaskStatus.onTaskComplete) {
            loadDownloadData()
        }
    }

    override fun onItemAction(type: Int, o: Any?, view: AbsCardItemView?) {
        super.onItemAction(type, o, view)
        when (type) {
            // Action 1 asks the user to confirm before the task is deleted.
            1 -> {
                val entity: DownloadEntity? = o as DownloadEntity?
                var drama: DramaBean? = null
                if (!TextUtils.isEmpty(entity?.str)) {
                    drama = GsonHelper.getInstance().fromJson(entity?.str, DramaBean::class.java)
                }
                // The dialog names the drama if the JSON parses and falls back to the entity's
                // file name otherwise.
                val name = drama?.name
                val dialog = SampleDialog(activity!!)
                dialog.setTitleText("删除提示")
                dialog.setContent("确认删除“" + (name ?: entity?.fileName) + "”?")
                dialog.setOnDialogListener(object : SampleDialog.OnDialogListener {
                    override fun onDialogResult(confirm: Boolean) {
                        if (confirm) {
                            if (null != entity) {
                                AriaDownloadHandler.getInstance().deleteTask(entity.id)
                                // The toast and the reload wait 1000 ms after deleteTask. If the
                                // view is already gone, neither happens.
                                this@FragmentDownloadPager.view?.postDelayed({
                                    CommonToast.getInstance().show("删除成功!")
                                    loadDownloadData()
                                }, 1000)
                            }
                        }
                        // The dialog is closed whether the user confirms or cancels.
                        dialog.dismiss()
                    }
                })
                dialog.show()
            }
        }
    }

    /**
     * A null argument counts as false. Both the stored flag and the existing rows are updated, so
     * later pages built by parseResponse match.
     */
    fun setAllSelected(allSelected: Boolean?) {
        this.allSelected = allSelected ?: false
        if (data == null) return
        var i = 0
        val size = data!!.size
        while (i < size) {
            // The row value uses the same false fallback for null as the stored flag.
            data!![i].setSelected(allSelected ?: false)
            i++
        }
        // Redraws the list so the new selection state appears.
        refreshData()
    }

    private fun loadPage(pn: Int) {
        Thread(Runnable {
            val entities = if (taskType == 0) AriaDownloadHandler.getInstance().getUnfinishedTasks(pn, pageLimit)
            else AriaDownloadHandler.getInstance().getCompletedTasks(pn, pageLimit)

            // The fetched page goes back through workHandler to handleMessage.
            workHandler.obtainMessage(CMD_FAIL, entities).sendToTarget()
        }).start()

    }

    /**
     * 清除缓存
     */
    fun clearCache() {

        if (null != cacheMap) {
            cacheMap!!.clear()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears cacheMap when the view is torn down, if a map exists.
        clearCache()
    }

    fun loadDownloadData() {
        Thread(Runnable {
            // The page counter is reset before the first page is queried, so paging starts again
            // from 1.
            pageNum = 1
            val entities = if (taskType == 0) AriaDownloadHandler.getInstance().getUnfinishedTasks(1, pageLimit)
            else AriaDownloadHandler.getInstance().getCompletedTasks(1, pageLimit)
            workHandler.obtainMessage(CMD_SUCCESS, entities).sendToTarget()
            // Called after the message is queued, and the guide itself runs inside view.post.
            showResumeGuide()
        }).start()
    }

    /**
     * 展示继续下载引导
     */
    private fun showResumeGuide() {
        // This does nothing if the fragment has no view. The checks below read downloadEntities on
        // the view's thread.
        view?.post {
            val taskList = AriaDownloadHandler.getInstance().getRunningTasks()
            // The guide appears only on the unfinished tab, when getRunningTasks returns null, the
            // loaded page is non-empty and no guide is already showing.
            if (taskType == 0 && taskList == null) {
                if (null != downloadEntities && !downloadEntities!!.isEmpty() && !guideShown) {
                    // The bottom offset is 40 density units plus the status bar height.
                    val guideBuilder = GuideBuilder()
                    guideBuilder
                            .setConfirmText("继续下载")
                            .setText("还有未完成任务，是否继续下载？")
                            .setExpireSeconds(0)
                            .setDelaySeconds(6)
                            .setShowLimit(-1)
                            .setTipKey("download_tips")
                            .setOffset(
                                    0, 0, 0, density * 40 + SystemProperty.getStatusBarHeight(context))
                            .setCallback(object : IGuideView.ICallbackListener {
                                override fun onConfirm(ctl: GuideManager?): Boolean {
                                    // Confirming resumes every task and dismisses the guide with
                                    // an animation.
                                    AriaDownloadHandler.getInstance().resumeAllTasks()
                                    ctl?.dismissAnimated()
                                    return true
                                }

                                override fun onDismiss() {
                                    // Resetting the flag lets a later load show the guide again.
                                    guideShown = false
                                }
                            })
                    guideBuilder.build(activity!!).show()
                    // The flag is set right after show(), so a second load does not open another
                    // guide while this one is visible.
                    guideShown = true
                }
            }
        }
    }
}
