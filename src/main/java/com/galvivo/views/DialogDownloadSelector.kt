/*
 * Shows a bottom-sheet dialog that lists a drama's episodes for download and passes the episode
 * the user taps to a listener. The list is an anonymous BaseListLayout that builds its cards
 * locally from the stored drama and selected video, with refresh, load-more and the empty view
 * turned off. The dialog is built through the companion's show(), which sets the drama, then the
 * selected video and title, then loads the list, then sets the listener. The list reads the drama,
 * so setDramaBean must run before loadList.
 */
package com.galvivo.views

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.CardFactoryImpl
import com.galvivo.adapter.core.AbsCardItemView
import com.galvivo.adapter.core.CardItemData
import com.galvivo.adapter.core.ICardItemFactory
import com.galvivo.adapter.core.ICardItemView
import com.galvivo.base.BaseListHelper
import com.galvivo.base.BaseListLayout
import com.galvivo.bird.R
import com.galvivo.net.data.DramaBean
import com.galvivo.net.data.DramaVideosBean
import com.galvivo.utils.BirdFormatUtils
import com.galvivo.views.widgets.MaxHeightLayout
import kotlin.jvm.JvmStatic

class DialogDownloadSelector(context: Context) : Dialog(context, R.style.BottomStyle) {

    private val listLayout: BaseListLayout
    private val rootView: View
    private lateinit var dramaBean: DramaBean
    private var selectedVideo: DramaVideosBean? = null
    private var itemClickListener: OnItemClickListener? = null

    init {
        listLayout = object : BaseListLayout(context){

            override fun getCardFactory(): ICardItemFactory<*, out ICardItemView<*>> {
                return CardFactoryImpl.getInstance()
            }

            override fun getLayoutManager(): RecyclerView.LayoutManager {
                return LinearLayoutManager(context)
            }

            override fun isPullRefreshEnabled(): Boolean {
                return false
            }

            override fun isLoadMoreEnabled(): Boolean {
                return false
            }

            // Called when the list is refreshed: each entry from the episode download list becomes
            // a card of a fixed card type; a null list from BirdFormatUtils gives null here.
            override fun createCardItems(requestParam: String?): MutableList<CardItemData>? {
                return BirdFormatUtils.getEpisodeDownloadList(dramaBean, selectedVideo)?.map { CardItemData(56, it) }?.toMutableList()
            }

            override fun isEmptyViewEnabled(): Boolean {
                return false
            }

            override fun getRequestType(): BaseListHelper.RequestType {
                return BaseListHelper.RequestType.REQUEST_LOCAL
            }

            // Each card event is reported to the listener, with the event data cast to
            // DramaVideosBean?; any other non-null data type makes the cast throw.
            override fun onCardEvent(position: Int, data: Any?, itemView: AbsCardItemView?) {
                super.onCardEvent(position, data, itemView)
                itemClickListener?.onItemClick(this@DialogDownloadSelector, data as DramaVideosBean?)
            }

            override fun getRequestUrl(): String? {
                return null
            }

            override fun initViews() {

            }

        }
        // The layout is inflated with no parent and then set as content, and the list is added
        // into the max-height container inside it with wrap-content height.
        rootView = LayoutInflater.from(this.context).inflate(R.layout.dialog_download_selector, null)
        setContentView(rootView)

        val layoutRoot = findViewById<MaxHeightLayout?>(R.id.layout_root)
        layoutRoot?.addView(listLayout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // The window fills the screen, so the inflated root covers it, and a click that reaches
        // the root view dismisses the dialog.
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)

        rootView.setOnClickListener {
            dismiss()
        }

    }

    private fun setDramaBean(dramaBean: DramaBean): DialogDownloadSelector {
        this.dramaBean = dramaBean
        return this
    }

    /**
     * Uses mListHelper with a safe call, so if it is null no items are built; with REQUEST_LOCAL
     * the items come from createCardItems.
     */
    private fun loadList(): DialogDownloadSelector {
        listLayout.mListHelper?.refresh(null, true)
        return this
    }

    /**
     * Stores the video used when building the list and puts its episode number into the title
     * text.
     */
    private fun updateSelectedVideo(selectedVideo: DramaVideosBean?): DialogDownloadSelector {
        this.selectedVideo = selectedVideo
        findViewById<TextView?>(R.id.tv_title)?.text = "下载第${this.selectedVideo?.episode}集"
        return this
    }

    private fun setItemClickListener(itemClickListener: OnItemClickListener?): DialogDownloadSelector {
        this.itemClickListener = itemClickListener
        return this
    }

    interface OnItemClickListener {
        fun onItemClick(dialog: DialogDownloadSelector, episode: DramaVideosBean?)
    }

    companion object {

        @JvmStatic
        fun show(context: Context, dramaBean: DramaBean, selectedVideo: DramaVideosBean, itemClickListener: OnItemClickListener) {
            DialogDownloadSelector(context).setDramaBean(dramaBean).updateSelectedVideo(selectedVideo).loadList().setItemClickListener(itemClickListener).show()
        }

    }
}
