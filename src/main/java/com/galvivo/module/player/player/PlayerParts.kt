/*
 * Builds on the shared player and controller base classes: a listener whose controller callbacks
 * do nothing by default, the app's player with retry, and a landscape controller that shows what
 * is playing.
 */
package com.galvivo.module.player.player

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.galvivo.bird.R
import com.galvivo.net.data.DramaBean
import com.galvivo.net.data.DramaVideosBean
import com.galvivo.player.HiveVideoPlayer
import com.galvivo.player.PlayerController

/** What the player's controller tells its screen. */
open class ControllerListenerImpl {
    /** Returns true when the screen handles the click itself. */
    open fun onControllerViewClick(view: View?): Boolean = false

    /** 0 to 1 of the video played. */
    open fun onProgressChanged(percent: Float) {}

    /**
     * Does nothing by default; subclasses override only the callbacks they need.
     */
    open fun onFreeTimeOver(state: Int) {}
}

/** The app's player: retry replays the current video; a started video hides the retry button. */
class BirdVideoPlayer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : HiveVideoPlayer(context, attrs) {
    fun retry() {
        // Sets the current URL again and starts playback from it, so a retry plays the same
        // source.
        setVideoPath(getCurrentPlayUrl())
        startPlay()
    }

    fun onPlayStarted() {
        findViewById<View>(R.id.retry_btn).visibility = GONE
    }
}

/** The landscape controller, which also shows the drama and episode playing. */
class PlayerControllerLayoutForHor(context: Context) : PlayerController(context) {
    fun setDramaData(drama: DramaBean, video: DramaVideosBean) {
        findViewById<TextView>(R.id.tv_title).text = "${drama.name} ${video.title ?: ""}"
    }

    /** The title shows in landscape only. */
    fun onOrientationChanged() {
        // Reads the configuration at call time, so it must be called after each orientation change
        // to stay correct.
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        findViewById<View>(R.id.tv_title).visibility = if (landscape) VISIBLE else GONE
    }
}
