/*
 * One eagerly created instance holds at most one floating player view. release stops that view's
 * playback and ticker through destroy, then clears the reference until a caller sets a new one.
 */
package com.galvivo.player.float_video

import com.galvivo.player.HiveVideoPlayer

/** The floating player that keeps playing outside the detail screen. */
class FloatPlayerHandler private constructor() {
    var player: HiveVideoPlayer? = null

    /** Stops and drops the floating player. */
    fun release() {
        player?.destroy()
        player = null
    }

    companion object {
        private val instance = FloatPlayerHandler()
        @JvmStatic fun getInstance() = instance
    }
}
