/*
 * A host (a fragment, dialog or view) supplies the layout manager, the card factory and either a
 * request URL or locally built cards, while the helper owns the row list and the adapter. refresh
 * starts at page 1, the scroll listener asks the host for the next page, and the host answers with
 * loadPage. Network and local answers both end in handleResponse, which fills data, sets the
 * footer and switches the state layout. The loading flag keeps the scroll listener from asking
 * while a request is in flight.
 */
package com.galvivo.base

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.adapter.core.AbsCardItemView
import com.galvivo.adapter.core.CardItemData
import com.galvivo.adapter.core.ICardItemFactory
import com.galvivo.net.api.BirdApiService
import com.galvivo.utils.thread.ThreadPools
import com.galvivo.utils.thread.UIHandlerUtils
import com.galvivo.views.StatefulLayout
import com.google.gson.JsonParser
import java.io.IOException

/**
 * Loads a card list page by page, from the API (the host's URL and params with page and pageSize)
 * or locally (the host builds the cards), and shows it in the RecyclerView through the host's card
 * factory, with an optional header and load-more footer.
 */
class BaseListHelper @JvmOverloads constructor(
    private val host: Host,
    recyclerView: RecyclerView,
    private val stateLayout: StatefulLayout?,
    private val header: View? = null,
    hasFooter: Boolean = false
) {
    enum class RequestType { REQUEST_NET, REQUEST_LOCAL }

    /** What a list asks of its owner. */
    interface Host {
        /**
         * Read once, in the helper's constructor; a grid manager gets a span lookup that widens
         * the header and footer.
         */
        fun getLayoutManager(): RecyclerView.LayoutManager?
        fun getCardFactory(): ICardItemFactory<*, *>
        fun getRequestUrl(): String?
        fun parseResponse(response: String?): List<CardItemData>?
        fun getRequestType(): RequestType =
            if (getRequestUrl().isNullOrEmpty()) RequestType.REQUEST_LOCAL else RequestType.REQUEST_NET
        fun getRequestParams(): Map<String, String>? = null
        fun getPageSize(): Int = 20
        fun isRefreshEnabled(): Boolean = false
        fun isLoadMoreEnabled(): Boolean = true
        /** Asks for the next page a few rows before the end instead of at the last row. */
        fun isPreloadEnabled(): Boolean = true
        fun isEmptyViewEnabled(): Boolean = false
        /**
         * Called by the scroll listener when the end of the list nears. The helper does not
         * advance the page itself, so the host must request page + 1, for example with
         * loadPage(page + 1, false).
         */
        fun loadNextPage() {}
        fun stopRefreshAnim() {}
        /** errorNo 0: the request failed; 1: the server answered an error. */
        fun onLoadError(errorNo: Int, e: Throwable) {}
        fun onCardEvent(eventType: Int, eventObj: Any?, itemView: AbsCardItemView?) {}
    }

    val data: MutableList<CardItemData> = ArrayList()
    val adapter = CardAdapter()
    /**
     * The last page that loaded. loadPage sets it only on success, so after a failed page the old
     * number stays and that page can be asked for again.
     */
    var page = 1
        private set
    /**
     * True from the start of a request until its answer reaches the main thread; meanwhile the
     * scroll listener asks for no page, though loadPage itself does not check it.
     */
    private var loading = false
    private val footer: TextView? = if (hasFooter) TextView(recyclerView.context).apply { gravity = android.view.Gravity.CENTER; setPadding(0, 24, 0, 24) } else null

    init {
        val layoutManager = host.getLayoutManager()
        if (layoutManager is GridLayoutManager) layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // The header and footer have negative view types and take the whole row; each card
            // takes one span.
            override fun getSpanSize(position: Int) = if (adapter.getItemViewType(position) < 0) layoutManager.spanCount else 1
        }
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
                val last = (view.layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition() ?: return
                val ahead = if (host.isPreloadEnabled()) 4 else 0
                // Example: 20 cards plus a header and footer make 22 rows. With preload the next
                // page is asked for once row 17 shows, and without it at row 21. dy > 0 keeps
                // upward scrolls from asking.
                if (dy > 0 && !loading && host.isLoadMoreEnabled() && last >= adapter.itemCount - 1 - ahead) host.loadNextPage()
            }
        })
    }

    /** Reloads from the first page. */
    fun refresh(param: String?, clear: Boolean) {
        if (host.getRequestType() == RequestType.REQUEST_LOCAL) {
            page = 1
            handleResponse(param, clear)
        } else {
            loadPage(1, clear)
        }
    }

    /** Requests one page from the API; clear replaces the list, else the page is appended. */
    fun loadPage(page: Int, clear: Boolean) {
        // The host's params are copied, so page and pageSize override keys of the same name
        // without changing the host's map.
        val params = LinkedHashMap<String, Any?>(host.getRequestParams() ?: emptyMap())
        params["page"] = page
        params["pageSize"] = host.getPageSize()
        val url = host.getRequestUrl() ?: ""
        loading = true
        if (page > 1) footer?.text = "加载中…"
        ThreadPools.getInstance().execute {
            val result = runCatching {
                val body = BirdApiService.getInstance().request(url, params)
                val answer = JsonParser.parseString(body).asJsonObject
                // A missing code counts as success. Any other code fails with the answer's msg, or
                // with "error" and the code, and a body that is not a JSON object fails here too.
                val code = answer.get("code")?.asInt ?: 0
                if (code != 0) throw IllegalStateException(answer.get("msg")?.asString ?: "error $code")
                body
            }
            UIHandlerUtils.getInstance().post {
                loading = false
                result.onSuccess {
                    this.page = page
                    handleResponse(it, clear)
                }.onFailure {
                    footer?.text = ""
                    host.stopRefreshAnim()
                    // An IOException from the request gives 0; parse errors and error codes give
                    // 1.
                    host.onLoadError(if (it is IOException) 0 else 1, it)
                }
            }
        }
    }

    /** Turns an answer into cards: refresh replaces the list, else they are appended. */
    fun handleResponse(response: String?, refresh: Boolean) {
        val items = host.parseResponse(response) ?: emptyList()
        // True replaces the rows and false appends them; a null parse result adds nothing.
        if (refresh) data.clear()
        data.addAll(items)
        adapter.notifyDataSetChanged()
        // An appended page with no cards means the end was reached; any other answer clears the
        // footer text.
        footer?.text = if (!refresh && items.isEmpty()) "没有更多了" else ""
        host.stopRefreshAnim()
        if (host.isEmptyViewEnabled() && data.isEmpty()) stateLayout?.showEmpty() else stateLayout?.showContent()
    }

    inner class CardAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Shifts row indexes. When there is a header it is row 0, and card i sits at row i + 1.
         */
        private val offset get() = if (header != null) 1 else 0

        override fun getItemCount() = data.size + offset + (if (footer != null) 1 else 0)

        override fun getItemViewType(position: Int) = when {
            header != null && position == 0 -> HEADER
            footer != null && position == itemCount - 1 -> FOOTER
            else -> data[position - offset].type
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = when (viewType) {
                HEADER -> header!!
                FOOTER -> footer!!
                else -> (host.getCardFactory().createCardView(parent.context, viewType) as AbsCardItemView).apply {
                    onCardEvent = { type, obj, card -> host.onCardEvent(type, obj, card) }
                }
            }
            view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return object : RecyclerView.ViewHolder(view) {}
        }

        /**
         * The header and footer are not AbsCardItemView, so they are never bound; cards get their
         * row after shifting back by offset.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as? AbsCardItemView)?.bindData(data[position - offset])
        }
    }

    private companion object {
        const val HEADER = -1
        const val FOOTER = -2
    }
}
