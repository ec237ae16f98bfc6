/*
 * Card views for the download and find lists. Each builds its child views in code and reads its
 * row's payload in onBind. On a tap it either toggles the row's own selected flag and rebinds
 * itself, or reports an event through postEvent.
 */
package com.galvivo.card

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.arialyy.aria.core.download.DownloadEntity
import com.arialyy.aria.core.inf.IEntity
import com.galvivo.adapter.core.AbsCardItemView
import com.galvivo.adapter.core.CardItemData
import com.galvivo.bird.R
import com.galvivo.event.EditEvent
import com.galvivo.net.data.DramaBean
import com.galvivo.net.data.DramaVideosBean
import com.galvivo.utils.BirdImageLoader
import org.greenrobot.eventbus.EventBus

/**
 * A text that takes all the width the row leaves after its other children, through a zero width
 * and weight 1.
 */
private fun AbsCardItemView.label() = TextView(context).also {
    it.setPadding(16, 16, 16, 16)
    addView(it, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
}

/** A drama of the find lists: cover (43 wide, 800 tall) and name. */
class DramaCard(context: Context, type: Int) : AbsCardItemView(context) {
    private val cover = ImageView(context)
    private val name = TextView(context)

    init {
        orientation = VERTICAL
        cover.scaleType = ImageView.ScaleType.CENTER_CROP
        // Cover height in dp: 180 for type 800 and 100 for any other type.
        addView(cover, LayoutParams(LayoutParams.MATCH_PARENT, Math.round((if (type == 800) 180 else 100) * resources.displayMetrics.density)))
        addView(name)
    }

    override fun onBind(data: CardItemData) {
        val drama = data.data as DramaBean
        name.text = drama.name
        BirdImageLoader.load(cover, drama.cover, R.color.color_ff999999)
    }
}

/**
 * A download task: its drama's name (53) or file name (54) and its state. A tap selects it, a long
 * press starts editing, "删除" asks to delete it (event 1 with the task).
 */
class DownloadTaskCard(context: Context) : AbsCardItemView(context) {
    /**
     * Properties are added in declaration order, so the row reads name, state, delete from left to
     * right.
     */
    private val name = label()
    private val state = TextView(context).also { addView(it) }
    private val delete = TextView(context).also {
        it.text = "删除"
        it.setPadding(24, 16, 16, 16)
        it.setOnClickListener { postEvent(1, cardData?.data) }
        addView(it)
    }

    init {
        gravity = Gravity.CENTER_VERTICAL
        setOnClickListener {
            val data = cardData ?: return@setOnClickListener
            // The flag lives on the shared row, so the choice survives scrolling; only this card
            // is redrawn, and the list is not told.
            data.isSelected = !data.isSelected
            onBind(data)
        }
        setOnLongClickListener {
            // Returns true so the long press does not also count as a tap.
            EventBus.getDefault().post(EditEvent())
            true
        }
    }

    override fun onBind(data: CardItemData) {
        val entity = data.data as DownloadEntity
        // A 53 row carries its drama; a row without one (54) shows the task's file name.
        name.text = data.dramaBean?.name ?: entity.fileName
        state.text = when {
            // Completion is checked first, so a finished task shows done whatever its state. For
            // example, a stopped task at 40 percent shows "已暂停 40%".
            entity.isComplete -> "已完成"
            entity.state == IEntity.STATE_FAIL -> "下载失败"
            entity.state == IEntity.STATE_STOP -> "已暂停 ${entity.percent}%"
            entity.state == IEntity.STATE_WAIT -> "等待中"
            else -> "${entity.percent}%"
        }
        setBackgroundColor(if (data.isSelected) 0xFFFFE0D6.toInt() else Color.TRANSPARENT)
    }
}

/** An episode to pick for download; a downloaded one says so and cannot be picked. A pick posts event 1. */
class EpisodeCheckCard(context: Context) : AbsCardItemView(context) {
    private val name = label().apply { gravity = Gravity.CENTER }

    init {
        setOnClickListener {
            val data = cardData ?: return@setOnClickListener
            // Rows made unselectable ignore taps entirely: there is no toggle and no event.
            if (!data.isSelectable) return@setOnClickListener
            data.isSelected = !data.isSelected
            onBind(data)
            // Sent after the toggle and redraw, so the list's rows already hold the new state.
            postEvent(1, data.data)
        }
    }

    override fun onBind(data: CardItemData) {
        // A row without a video still binds and shows "-".
        val video = data.data as DramaVideosBean?
        name.text = when {
            video == null -> "-"
            video.isHasDownload -> "${video.episode}\n已下载"
            else -> video.episode.toString()
        }
        name.setTextColor(if (data.isSelected) Color.WHITE else Color.DKGRAY)
        setBackgroundColor(if (data.isSelected) 0xFFE53935.toInt() else 0xFFF2F2F2.toInt())
    }
}

/** A source to download the episode from; a tap posts event 0 with the video. */
class DownloadSourceCard(context: Context) : AbsCardItemView(context) {
    private val name = label()

    init {
        // Sends null when the card was never bound.
        setOnClickListener { postEvent(0, cardData?.data) }
    }

    override fun onBind(data: CardItemData) {
        val video = data.data as DramaVideosBean
        name.text = "${video.source} · ${video.title}"
    }
}
