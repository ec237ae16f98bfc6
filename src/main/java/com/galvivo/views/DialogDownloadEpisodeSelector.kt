/*
 * A bottom dialog for picking which episodes of a drama to download. show() builds it, stores the
 * drama and displays it, and initViews wires the buttons and starts loading. loadDownloadList runs
 * on a background thread: it gathers source names, filters and sorts episodes into videoTree, then
 * sends message 1001, so handleMessage refreshes the list and createCardItems turns the tree into
 * one card per episode. currentSource, sortAscending, selectedSources and videoTree are shared
 * between the UI and loader threads. On submit, the selected episodes are charged through
 * BirdVipControl first; only after that succeeds are download tasks added, with progress reported
 * through message 1000.
 */
package com.galvivo.views

import android.content.Context
import android.os.Message
import android.util.Pair
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galvivo.CardFactoryImpl
import com.galvivo.adapter.core.AbsCardItemView
import com.galvivo.adapter.core.CardItemData
import com.galvivo.adapter.core.ICardItemFactory
import com.galvivo.base.BaseListDialog
import com.galvivo.download.aria.AriaDownloadHandler
import com.galvivo.module.FragmentTaskCenter
import com.galvivo.module.download.aria.ActivityDownloadAria
import com.galvivo.net.data.DramaBean
import com.galvivo.net.data.DramaVideosBean
import com.galvivo.utils.BirdFormatUtils
import com.galvivo.utils.BirdVipControl
import com.galvivo.utils.WorkHandler
import com.galvivo.utils.thread.UIHandlerUtils
import com.galvivo.views.popmenu.PopMenuAdapter
import com.galvivo.views.popmenu.PopMenuManager
import com.galvivo.views.popmenu.PopMenuView
import com.galvivo.views.widgets.CommonToast
import com.galvivo.views.widgets.TextDrawableView

import java.util.TreeMap
import java.util.concurrent.CopyOnWriteArraySet

import kotlin.jvm.JvmStatic

/**
 * 视频下载分集选择弹窗
 */
class DialogDownloadEpisodeSelector(context: Context)
    : BaseListDialog(context, com.galvivo.bird.R.style.BottomStyle), View.OnClickListener, WorkHandler.IWorkHandler {

    /**
     * Pseudo-source meaning every source. It is the starting value of currentSource and the first
     * entry in selectedSources.
     */
    private val DEFAULT_SOURCE = "默认下载源"
    private var dramaBean: DramaBean? = null
    private var workHandler: WorkHandler? = null
    private var progressMsgView: TextView? = null
    /**
     * Source names listed in the source menu. Loader threads add to this set while the menu copies
     * it with toList, and the copy-on-write set allows both at once. Nothing removes entries, so
     * sources found in earlier loads stay listed.
     */
    private var selectedSources: MutableSet<String> = CopyOnWriteArraySet()
    private var sortAscending = true //默认升序
    private var currentSource = DEFAULT_SOURCE
    private var layoutManager: GridLayoutManager? = null
        //按来源和集数分组的视频
    private var videoTree: TreeMap<String, TreeMap<String, List<DramaVideosBean>>>? = null

    init {
                // CopyOnWriteArraySet keeps insertion order, so the default entry stays first in
                // the menu.
                selectedSources.add(DEFAULT_SOURCE)
    }

    override fun initViews() {
                // The root layout fills the screen, so a tap outside the content reaches
                // layout_root_content, whose click dismisses the dialog.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) //填满窗口
        workHandler = WorkHandler(this)
        progressMsgView = findViewById(com.galvivo.bird.R.id.tv_progress_msg)
        findViewById<RelativeLayout>(com.galvivo.bird.R.id.layout_root_content)
            .setOnClickListener(this)
        findViewById<TextView>(com.galvivo.bird.R.id.btn_sort).setOnClickListener(this)
        findViewById<ImageView>(com.galvivo.bird.R.id.iv_sort).setOnClickListener(this)
        findViewById<ImageView>(com.galvivo.bird.R.id.iv_close).setOnClickListener(this)
        findViewById<Button>(com.galvivo.bird.R.id.btn_submit).setOnClickListener(this)
        findViewById<TextView>(com.galvivo.bird.R.id.tv_btn_all)
            .setOnClickListener(this)
        findViewById<TextDrawableView>(com.galvivo.bird.R.id.tv_source)
            .setOnClickListener(this)
        // The load finishes asynchronously, so the header and select-all reset below act on
        // whatever cards already exist, not on the new list.
        loadDownloadList()
        updateHeaderViews()
        findViewById<TextView>(com.galvivo.bird.R.id.tv_btn_all).isSelected = false
        updateSelectAllState()
        updateSubmitButton()
     }

    /**
     * The request parameter is ignored, and each inner key of videoTree becomes one card. For the
     * default source, a downloaded copy is preferred: if episode 3 has beans [A not downloaded, B
     * downloaded], B is shown and the card cannot be ticked. For a named source, the list was
     * already filtered, so the first bean is used.
     */
    override fun createCardItems(requestParam: String?): MutableList<CardItemData> {
        val cards = mutableListOf<CardItemData>()
        for (key in videoTree!!.keys) {
            val sortRow = videoTree!![key]!!
            for (num in sortRow.keys) {
                val beans = sortRow[num]
                var bean: DramaVideosBean? = null
                if (currentSource == DEFAULT_SOURCE){
                    val downloaded = beans?.filter { it.isHasDownload }
                    bean = if (downloaded != null && downloaded.isNotEmpty() && downloaded[0] != null) downloaded[0] else beans?.get(0)
                }else{
                    bean = beans?.get(0)
                }
                val cardData = CardItemData(55,bean)
                cardData.dramaBean = dramaBean
                cards.add(cardData)
                //是否可勾选
                val selectable = bean != null && !bean.isHasDownload//未下载的才可点击
                cardData.isSelectable = selectable
            }
        }
        return cards

    }

    override fun getPageSize(): Int {
        //一次性全查出来
        return 10000
    }

    override fun isEmptyViewEnabled(): Boolean = false

    override fun getRequestUrl(): String = "-"

    /**
     * The whole list comes from createCardItems in one pass, so there is nothing to pull or page.
     */
    override fun isPullRefreshEnabled(): Boolean = false

    override fun isLoadMoreEnabled(): Boolean = false

    override fun getLayoutResId(): Int = com.galvivo.bird.R.layout.activity_download_episode_selector

    /**
     * Created once and reused, so every refresh keeps the same four-column grid.
     */
    override fun getLayoutManager(): RecyclerView.LayoutManager {
        if (layoutManager == null)
            layoutManager = GridLayoutManager(context, 4)
        return layoutManager!!
    }

    override fun getCardFactory(): ICardItemFactory<*, *> = CardFactoryImpl.getInstance()

    fun setDramaBean(bean: DramaBean?) { this.dramaBean = bean }

    override fun onClick(v: View?) {
        when (v?.id) {
            com.galvivo.bird.R.id.iv_close, com.galvivo.bird.R.id.layout_root_content -> {
                dismiss()
            }
            // The header flips at once, while the tree is rebuilt in the background with the new
            // order.
            com.galvivo.bird.R.id.btn_sort, com.galvivo.bird.R.id.iv_sort-> {
                sortAscending = !sortAscending
                loadDownloadList()
                updateHeaderViews()
            }
            com.galvivo.bird.R.id.btn_submit -> {
                // A submit button in the selected state opens the task center instead of adding
                // downloads.
                if (findViewById<Button>(com.galvivo.bird.R.id.btn_submit).isSelected)
                    FragmentTaskCenter.start(context)
                else submitSelectedDownloads()
            }
            com.galvivo.bird.R.id.tv_btn_all-> {
                // The new select-all state is pushed onto every tickable card by
                // updateSelectAllState.
                findViewById<TextView>(com.galvivo.bird.R.id.tv_btn_all).isSelected = !findViewById<TextView>(com.galvivo.bird.R.id.tv_btn_all).isSelected
                updateSelectAllState()
            }
            com.galvivo.bird.R.id.tv_source-> {
                val popMenuManager = PopMenuManager.getInstance()
                val offsetX = 0
                val offsetY = itemHeight * 8 // 偏移量为 itemHeight 乘以 8
                val basePopView = object : PopMenuView<String>(context) {
                    override fun getLayoutId(): Int {
                        return com.galvivo.bird.R.layout.download_episode_menu_selector_layout
                    }
                }
                val baseAdapter = object : PopMenuAdapter<String>() {
                    override fun bindView(itemView: View, data: String, position: Int) {
                        val nameTextView = itemView.findViewById<TextView>(com.galvivo.bird.R.id.tv_name)
                        nameTextView.text = data
                        val lineView = itemView.findViewById<View>(com.galvivo.bird.R.id.view_line)
                        // The divider is hidden on the last row only. With three sources, rows 0
                        // and 1 show it and row 2 does not. With no data, the size counts as 1, so
                        // row 0 hides it.
                        lineView.visibility = if (position == (this.data?.size ?: 1) - 1) View.GONE else View.VISIBLE
                    }

                    override fun createItemView(): View {
                        return LayoutInflater.from(this@DialogDownloadEpisodeSelector.context).inflate(com.galvivo.bird.R.layout.download_episode_menu_selector_layout_item, null)
                    }

                    override fun onItemClick(v: View, data: String, position: Int) {
                        // Choosing a source reloads the list filtered to that source and relabels
                        // the header.
                        currentSource = data

                        loadDownloadList()
                        updateHeaderViews()
                    }
                }
                // A snapshot of the sources at the moment the menu opens; sources found later
                // appear the next time it opens.
                baseAdapter.data = selectedSources.toList()

                popMenuManager.show(v, offsetX, offsetY, Gravity.BOTTOM, basePopView, baseAdapter)


            }
        }
    }

    override fun handleMessage(msg: Message?) {
        // Message 1000 carries Pair(added, total), so three tasks show 1/3, 2/3 and 3/3.
        if (msg != null && msg.what == 1000) { //正在加入下载
            val msgObj = msg.obj as Pair<*, *>
            progressMsgView!!.text = String.format("加入下载列表  %d/%d", msgObj.first, msgObj.second)
        }  else if (msg != null && msg.what == 1001)
        { //更新数据源
            // 1001 comes from loadDownloadList once videoTree is ready. The list is rebuilt from
            // it, then the submit button is recomputed from the new selection.
            mListHelper.refresh(null, true)
            updateSubmitButton()
        }
    }


    override fun onCardEvent(eventType: Int, eventObj: Any?, itemView: AbsCardItemView?) {
        super.onCardEvent(eventType, eventObj, itemView)
        //更新提交按钮
        if (eventType == 1)
             updateSubmitButton()
    }

    private fun submitSelectedDownloads() {
        val selectedVideos = mutableListOf<DramaVideosBean>()
        // Card data holds the beans stored by createCardItems, which is why it is cast back to
        // DramaVideosBean.
        for (i in 0 until mListHelper.data.size) {
            val item = mListHelper.data[i]
            if (item.isSelected)
                selectedVideos.add(item.data as DramaVideosBean)
        }
        if (selectedVideos.isEmpty()) {
            findViewById<StatefulLayout>(com.galvivo.bird.R.id.layout_state).showContent()
            CommonToast.showToast("您还未选择下载集数！")
            return
        }
        updateSubmitButton() //立即更新按钮位
        // The limit is 50 episodes per submit, so 51 ticked episodes are refused and nothing is
        // queued. The loading view is shown only when downloads actually start.
        if (selectedVideos.size > 50) {
            CommonToast.showToast("每次同时下载不能超过50个！")
        } else {
            //开始下载
            findViewById<StatefulLayout>(com.galvivo.bird.R.id.layout_state).showLoading()
            startDownloads(selectedVideos)
        }
    }

    private fun loadDownloadList() {
        // Every source's episodes are loaded, then filtered. A named source keeps only its own
        // beans; the default keeps all, and createCardItems later picks one bean per episode.
        findViewById<StatefulLayout>(com.galvivo.bird.R.id.layout_state).showLoading()
        Thread(object : Runnable {
            // One load at a time: the last to run reads the latest sort and source, so its tree stays.
            override fun run(): Unit = synchronized(this@DialogDownloadEpisodeSelector) {
                //获取所有可用集
                val episodes = BirdFormatUtils.getAllAvailableDownloadList(dramaBean)
                episodes.forEach {
                    if (!it.isHasDownload)
                        selectedSources.add(it.source)//收集所有未下载集的源
                }
                val sortList = mutableListOf<DramaVideosBean>()
                episodes.forEach {
                    if (it.source == currentSource || currentSource == DEFAULT_SOURCE)
                        sortList.add(it)
                }
                videoTree = BirdFormatUtils.sortVideos(sortList, sortAscending)
                // The loader thread never touches views itself; the work handler's 1001 case does
                // the refresh.
                workHandler!!.sendEmptyMessage(1001)
            }
        }).start()
    }

    private fun startDownloads(videos: List<DramaVideosBean>) {
        //先消费后下载
        BirdVipControl.consumeForDrama(dramaBean, object : BirdVipControl.OnConsumeListener {
            override fun onConsumeSuccess() {
                // A disabled root no longer fires its click, so a tap outside cannot dismiss the
                // dialog while tasks are being added.
                findViewById<RelativeLayout>(com.galvivo.bird.R.id.layout_root_content).isEnabled = false
                //创建下载
                Thread(object : Runnable {
                    override fun run() {
                        // Tasks are added one by one, and after each a 1000 message reports the
                        // 1-based count against the total.
                        for (i in videos.indices) {
                            AriaDownloadHandler.getInstance().addTask(
                                videos[i].path, dramaBean!!.name,
                                BirdFormatUtils.getVideoDownloadUrl(dramaBean,videos[i])
                            )
                            val msg = Message.obtain()
                            msg.what = 1000
                            msg.obj = Pair(i + 1, videos.size)
                            workHandler!!.sendMessage(msg)
                        }
                        // After the last task, the download screen is opened and the dialog closed
                        // through the UI handler.
                        UIHandlerUtils.getInstance().post(object : Runnable {
                            override fun run() {
                                ActivityDownloadAria.start(context)
                                dismiss()
                            }
                        })
                    }
                }).start()
            }

            override fun onConsumeFailure(msg: String?) {
                // On failure, the content view comes back and the message is shown, with the
                // selection left as it was.
                findViewById<StatefulLayout>(com.galvivo.bird.R.id.layout_state).showContent()
                CommonToast.showToast(msg)
            }
        })
    }

    private fun updateSelectAllState() {
        //更新全选
        for (i in 0 until mListHelper.data.size) {
            val item = mListHelper.data[i]
            if (item.isSelectable)
                item.isSelected = findViewById<TextView>(com.galvivo.bird.R.id.tv_btn_all).isSelected
        }
        // The button label shows the action the next tap will take.
        findViewById<TextView>(com.galvivo.bird.R.id.tv_btn_all).text = if (findViewById<TextView>(com.galvivo.bird.R.id.tv_btn_all).isSelected) "全不选" else "全选"
        mListHelper.adapter.notifyDataSetChanged()
        updateSubmitButton()
    }

    private fun updateHeaderViews() {
        // The sort views are null-checked, but dramaBean must be set before this runs.
        if (findViewById<TextView>(com.galvivo.bird.R.id.btn_sort) != null)
            findViewById<TextView>(com.galvivo.bird.R.id.btn_sort).setText(if (!sortAscending) "降序" else "升序")
        if (findViewById<ImageView>(com.galvivo.bird.R.id.iv_sort) != null)
            findViewById<ImageView>(com.galvivo.bird.R.id.iv_sort).setImageResource(if (!sortAscending) com.galvivo.bird.R.mipmap.icon_sort_down else com.galvivo.bird.R.mipmap.icon_sort_up)
        findViewById<TextDrawableView>(com.galvivo.bird.R.id.tv_source).text = currentSource
        findViewById<TextView>(com.galvivo.bird.R.id.tv_title).text = "下载《${dramaBean!!.name}》"
    }

    /**
     * Submit is enabled exactly when at least one card is ticked; the selected state is cleared in
     * both cases.
     */
    private fun updateSubmitButton() {
        var isSelected = false
        for (item in mListHelper.data) {
            if (item.isSelected) { isSelected = true; break }

        }
        //未选择
        if (!isSelected) {
            findViewById<Button>(com.galvivo.bird.R.id.btn_submit).text = "请选择后下载"
            findViewById<Button>(com.galvivo.bird.R.id.btn_submit).isEnabled = false
            findViewById<Button>(com.galvivo.bird.R.id.btn_submit).isSelected = false
        }
        //已选择
        else {
            findViewById<Button>(com.galvivo.bird.R.id.btn_submit).text = "加入下载"
            findViewById<Button>(com.galvivo.bird.R.id.btn_submit).isEnabled = true
            findViewById<Button>(com.galvivo.bird.R.id.btn_submit).isSelected = false
        }
    }

    companion object {
        @JvmStatic
        fun show(context: Context, dramaBean: DramaBean?) {
            val downloadSelectorDialog = DialogDownloadEpisodeSelector(context)
            downloadSelectorDialog.setDramaBean(dramaBean)
            downloadSelectorDialog.show()
        }
    }
}
