/*
 * Tracks the playing video by its path and shows the episodes of that video's source as a row of
 * labels. current finds the playing video by matching currentPath against the drama's videos, and
 * refreshSelection, playNext and switchToNextSource all work from it. Both bindData and
 * setCurrentPath must be called before anything can be highlighted or played. None of these
 * methods plays a video itself: the chosen video goes to the listener.
 */
package com.galvivo.module.player.episode_pager

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.galvivo.adapter.core.CardItemData
import com.galvivo.net.data.DramaBean
import com.galvivo.net.data.DramaVideosBean

/** The episodes of the playing source; a tap, playNext or switchToNextSource hands a video to the listener. */
class MovieEpisodeCardImpl(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    fun interface OnEpisodeItemListener {
        fun onEpisodeItem(video: DramaVideosBean)
    }

    private val row = LinearLayout(context)
    private var listener: OnEpisodeItemListener? = null
    private var drama: DramaBean? = null
    /**
     * Compared with video paths using equals. A path that no video has leaves nothing highlighted
     * and makes playNext and switchToNextSource return false.
     */
    private var currentPath: String? = null

    init {
        orientation = VERTICAL
        addView(TextView(context).apply { text = "选集" })
        addView(HorizontalScrollView(context).apply { addView(row) })
    }

    fun setOnEpisodeItemListener(listener: OnEpisodeItemListener?) {
        this.listener = listener
    }

    fun bindData(data: CardItemData) {
        // The card data must hold a DramaBean or null; anything else throws ClassCastException.
        drama = data.data as DramaBean?
        refreshSelection()
    }

    fun setCurrentPath(path: String?) {
        currentPath = path
        refreshSelection()
    }

    private fun current() = drama?.videos?.firstOrNull { it.path == currentPath }

    /** Lists the episodes again, the playing one highlighted. */
    fun refreshSelection() {
        row.removeAllViews()
        episodesOf(drama, current()).forEach { video ->
            row.addView(TextView(context).apply {
                // A null title falls back to the episode number, e.g. episode 3 shows "3".
                text = video.title ?: video.episode.toString()
                setPadding(24, 12, 24, 12)
                setTextColor(if (video.path == currentPath) Color.RED else Color.DKGRAY)
                setOnClickListener { listener?.onEpisodeItem(video) }
            })
        }
    }

    /** Plays the next episode of the same source; false at the last one. */
    fun playNext(): Boolean {
        val episodes = episodesOf(drama, current())
        // The episodes are sorted by number, so with episodes 1 to 5 and the current at index 2,
        // the next is index 3. An unknown path gives index -1 and so null.
        val index = episodes.indexOfFirst { it.path == currentPath }
        val next = if (index < 0) null else episodes.getOrNull(index + 1)
        next ?: return false
        listener?.onEpisodeItem(next)
        return true
    }

    /** Plays the same episode from the next source; false when none is left. */
    fun switchToNextSource(): Boolean {
        val current = current() ?: return false
        // The same episode's videos across sources; a null drama or no current video returns
        // false.
        val sources = drama?.parseVideoListForEpisode(current.episode.toString()) ?: return false
        // The next source is the one after the current in that list; at the end getOrNull gives
        // null and false is returned.
        val next = sources.getOrNull(sources.indexOf(current) + 1) ?: return false
        listener?.onEpisodeItem(next)
        return true
    }

    companion object {
        /** The episodes of the video's source (else of the first source), in order. */
        fun episodesOf(drama: DramaBean?, video: DramaVideosBean?): List<DramaVideosBean> {
            // Falls back to the first video's source only when the video is null or has a null
            // source.
            val source = video?.source ?: drama?.videos?.firstOrNull()?.source
            // sortedBy is stable, so videos with the same episode keep their list order. A null
            // drama or a null videos list gives an empty list.
            return drama?.videos?.filter { it.source == source }?.sortedBy { it.episode } ?: emptyList()
        }
    }
}
