/*
 * Cards for the detail page made of text rows. Each subclass adds its rows through text(), binds a
 * CardItemData holding a drama or a comment, and reports taps as EventBus events: closing or
 * opening the detail and comment drawers, previewing the cover, or asking to download.
 * MovieInfoCardImpl also listens for VideoSourceChangedEvent to name the episode that plays; it
 * registers while attached, or once it is bound with episodes.
 */
package com.galvivo.card

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.galvivo.adapter.core.CardItemData
import com.galvivo.bird.R
import com.galvivo.event.CommentDetailEvent
import com.galvivo.event.DramaDownloadEvent
import com.galvivo.event.MovieDetailEvent
import com.galvivo.event.ShowImagePreviewsEvent
import com.galvivo.event.VideoSourceChangedEvent
import com.galvivo.net.data.CommentBean
import com.galvivo.net.data.DramaBean
import com.galvivo.net.data.DramaVideosBean
import com.galvivo.utils.BirdImageLoader
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/** A vertical card of texts on the player's detail page. */
abstract class TextCard(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    init {
        orientation = VERTICAL
    }

    /**
     * Rows are appended in call order, so a subclass's property order is its layout order;
     * onClick, when given, makes the row tappable.
     */
    protected fun text(onClick: (() -> Unit)? = null) = TextView(context).also {
        it.setPadding(0, 6, 0, 6)
        if (onClick != null) it.setOnClickListener { onClick() }
        addView(it)
    }

    abstract fun bindData(data: CardItemData)
}

/** The full description, in the detail drawer. */
class MovieDetailCardImpl(context: Context, attrs: AttributeSet?) : TextCard(context, attrs) {
    private val close = text { EventBus.getDefault().post(MovieDetailEvent(false)) }.apply { text = "关闭" }
    private val name = text()
    private val content = text()

    override fun bindData(data: CardItemData) {
        // A null payload leaves the previous texts in place.
        val drama = data.data as DramaBean? ?: return
        name.text = drama.name
        content.text = drama.content
    }
}

/** The drama's cover (tap to preview), name and facts, and the link to its description. */
class MovieInfoCardImpl(context: Context, attrs: AttributeSet?) : TextCard(context, attrs) {
    private var drama: DramaBean? = null
    private val cover = ImageView(context).also {
        // Reads drama at tap time, so a tap before the first bind previews a null cover.
        it.setOnClickListener { _ -> EventBus.getDefault().post(ShowImagePreviewsEvent(drama?.cover)) }
        addView(it, LayoutParams(Math.round(90 * resources.displayMetrics.density), Math.round(120 * resources.displayMetrics.density)))
    }
    private val name = text()
    private val facts = text()
    private val playing = text()
    private val detail = text { EventBus.getDefault().post(MovieDetailEvent(true)) }.apply { text = "简介 >" }

    override fun bindData(data: CardItemData) {
        val drama = data.data as DramaBean? ?: return
        this.drama = drama
        name.text = drama.name
        // Year and area joined by a dot; a null area leaves only the year and the dot.
        facts.text = "${drama.year} · ${drama.area ?: ""}"
        BirdImageLoader.load(cover, drama.cover, R.color.color_ff999999)
        // The first episode's event comes before the list lays the card out: listen from the bind on, when one plays.
        if (!drama.videos.isNullOrEmpty()) listen()
    }

    /** Names the episode that plays. */
    fun setVideoPath(path: String?) {
        // Matches the played path against the drama's videos; no match, a null path or no drama
        // empties the text.
        playing.text = drama?.videos?.firstOrNull { it.path == path }?.let { "正在播放：${it.title}" }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        listen()
    }

    private fun listen() {
        // EventBus rejects a second registration of the same object, and this check lets both bind
        // and attach call here.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        // Pairs with the registrations above; a detached card no longer receives source changes.
        EventBus.getDefault().unregister(this)
        super.onDetachedFromWindow()
    }

    /**
     * MAIN delivers on the main thread, so the handler may set the text directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVideoSourceChangedEvent(event: VideoSourceChangedEvent) = setVideoPath(event.video?.path)
}

/** The video playing, and the download request. */
class MovieExtraCardImpl(context: Context, attrs: AttributeSet?) : TextCard(context, attrs) {
    private val current = text()
    private val download = text { EventBus.getDefault().post(DramaDownloadEvent()) }.apply { text = "下载" }

    /**
     * Nothing to bind here: the playing video arrives through setCurrentVideo.
     */
    override fun bindData(data: CardItemData) {}

    fun setCurrentVideo(video: DramaVideosBean?) {
        // A null video empties the text.
        current.text = video?.let { "${it.title}·${it.source}" }
    }
}

class MovieTagsCardImpl(context: Context, attrs: AttributeSet?) : TextCard(context, attrs) {
    private val tags = text()

    override fun bindData(data: CardItemData) {
        // A null drama or null tags still shows the label on its own.
        tags.text = "标签：" + ((data.data as DramaBean?)?.tags ?: "")
    }
}

/** One comment, in the comment drawer. */
class CommentDetailLayout(context: Context, attrs: AttributeSet?) : TextCard(context, attrs) {
    private val close = text { EventBus.getDefault().post(CommentDetailEvent(false, null)) }.apply { text = "关闭" }
    private val user = text()
    private val content = text()

    override fun bindData(data: CardItemData) {
        val comment = data.data as CommentBean? ?: return
        // A null time leaves the user name followed by two spaces.
        user.text = "${comment.user}  ${comment.time ?: ""}"
        content.text = comment.content
    }
}
