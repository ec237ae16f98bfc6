/*
 * Shows player choices as simple list dialogs and reports the pick over EventBus. showIn stores
 * the title, labels and callback in the dialog before showing it, and onCreateDialog builds an
 * AlertDialog from them that passes the tapped index to the callback. The episode and source menus
 * map that index back to their video list and post PlayerEpisodeSelectedEvent; the speed menu
 * posts the matching speed.
 */
package com.galvivo.module.player.menus

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.galvivo.event.PlayerEpisodeSelectedEvent
import com.galvivo.event.PlayerSpeedSelectedEvent
import com.galvivo.module.player.episode_pager.MovieEpisodeCardImpl
import com.galvivo.net.data.DramaBean
import com.galvivo.net.data.DramaVideosBean
import org.greenrobot.eventbus.EventBus

/** A list of choices over the player. */
open class MenuListDialog : DialogFragment() {
    internal var title = ""
    internal var items: List<String> = emptyList()
    /**
     * Receives the index into items, which each subclass builds from the same list it then
     * indexes.
     */
    internal var onPick: (Int) -> Unit = {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext()).setTitle(title).setItems(items.toTypedArray()) { _, which -> onPick(which) }.create()

    /**
     * Must run before the dialog is created, since onCreateDialog reads these fields. A null
     * manager stores the fields but shows nothing; the tag is the runtime class's simple name.
     */
    internal fun showIn(manager: FragmentManager?, title: String, items: List<String>, onPick: (Int) -> Unit) {
        this.title = title
        this.items = items
        this.onPick = onPick
        manager?.let { show(it, javaClass.simpleName) }
    }
}

/**
 * Shared by the episode and source menus; whichever subscriber receives the event switches the
 * video.
 */
private fun play(video: DramaVideosBean) = EventBus.getDefault().post(PlayerEpisodeSelectedEvent(video))

/** The episodes of the playing source. */
class EpisodeMenuListDialog : MenuListDialog() {
    companion object {
        @JvmStatic
        fun show(manager: FragmentManager?, drama: DramaBean?, video: DramaVideosBean?) {
            val episodes = MovieEpisodeCardImpl.episodesOf(drama, video)
            // Labels and picks come from the same list, so position n always plays episodes[n].
            EpisodeMenuListDialog().showIn(manager, "选集", episodes.map { it.title ?: it.episode.toString() }) { play(episodes[it]) }
        }
    }
}

/** The sources of the playing episode. */
class EpisodeSourceMenuListDialog : MenuListDialog() {
    companion object {
        @JvmStatic
        fun show(manager: FragmentManager?, drama: DramaBean?, video: DramaVideosBean?) {
            val sources = video?.let { drama?.parseVideoListForEpisode(it.episode.toString()) } ?: emptyList()
            // Each label is the old title, or the fallback text when it is null, then a dot and
            // the source. With no playing video the list is empty.
            EpisodeSourceMenuListDialog().showIn(manager, "换源", sources.map { "${it.titleOld ?: "未知"}·${it.source}" }) { play(sources[it]) }
        }
    }
}

class PlaySpeedMenuDialog : MenuListDialog() {
    companion object {
        /**
         * Labels come from Float.toString, so 1f shows as "1.0x" and 0.75f as "0.75x".
         */
        private val SPEEDS = floatArrayOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)

        @JvmStatic
        fun show(manager: FragmentManager?) {
            PlaySpeedMenuDialog().showIn(manager, "倍速", SPEEDS.map { "${it}x" }) {
                EventBus.getDefault().post(PlayerSpeedSelectedEvent(SPEEDS[it]))
            }
        }
    }
}
