/*
 * Plays a drama's video on a SurfaceView and drives the controls laid over it. CoreVideoPlayer
 * wraps one MediaPlayer and reports numeric states through a callback. HiveVideoPlayer owns it,
 * shows each state on its views, runs a 500 ms progress ticker while state 4 lasts and forwards
 * every state to an outside listener. setupController attaches a PlayerController and gives it the
 * back-reference it needs before any click does anything. Clicks go first to the optional
 * ControllerListenerImpl, then to the player or to EventBus events.
 */
package com.galvivo.player

import android.content.Context
import android.content.pm.ActivityInfo
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.galvivo.bird.R
import com.galvivo.event.ShowPlayerMenuEvent
import com.galvivo.module.player.player.ControllerListenerImpl
import com.galvivo.plugin.ComponentManager
import com.galvivo.plugin.event.DLNAEvent
import com.galvivo.plugin.provider.ICastProvider
import org.greenrobot.eventbus.EventBus

/**
 * Plays one video at a time through MediaPlayer and reports its state: -1 error, 1 preparing,
 * 2 prepared, 4 playing, 5 paused, 6 completed.
 */
class CoreVideoPlayer(private val onStatus: (Int) -> Unit) {
    /**
     * One MediaPlayer per video: setDataSource releases the old one first, so only one is alive at
     * a time.
     */
    private var player: MediaPlayer? = null
    private var prepared = false
    private var startWhenPrepared = false
    /**
     * -1 means no seek is waiting. A seek asked for before preparing is stored here and applied in
     * the prepared callback.
     */
    private var pendingSeek = -1
    /**
     * Kept across videos and reapplied when each one is prepared, because setSpeed only touches
     * the player once prepared is true.
     */
    private var speed = 1f
    /**
     * Kept so that a player made after the surface appeared still gets the display.
     */
    private var holder: SurfaceHolder? = null

    fun setDataSource(path: String) {
        release()
        val media = MediaPlayer()
        player = media
        media.setDisplay(holder)
        // Order matters: prepared is set before setSpeed, seekTo and start run, since each of them
        // only stores its request while prepared is false.
        media.setOnPreparedListener {
            prepared = true
            onStatus(2)
            if (speed != 1f) setSpeed(speed)
            if (pendingSeek >= 0) it.seekTo(pendingSeek)
            pendingSeek = -1
            if (startWhenPrepared) start()
        }
        media.setOnCompletionListener { onStatus(6) }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener, and no 6 follows the -1.
        media.setOnErrorListener { _, _, _ -> onStatus(-1); true }
        // A path that MediaPlayer refuses throws here and is reported as -1. State 1 is reported
        // only once preparing has really begun.
        try {
            media.setDataSource(path)
            media.prepareAsync()
            onStatus(1)
        } catch (e: Exception) {
            onStatus(-1)
        }
    }

    fun setDisplay(holder: SurfaceHolder?) {
        this.holder = holder
        player?.setDisplay(holder)
    }

    /** Plays now, or as soon as the video is prepared. */
    fun start() {
        val media = player ?: return
        // A start asked for before preparing is remembered and carried out by the prepared
        // listener.
        if (!prepared) {
            startWhenPrepared = true
            return
        }
        media.start()
        onStatus(4)
    }

    fun pause() {
        // Clearing this cancels a start that is still waiting for preparation, so a pause before
        // prepared wins.
        startWhenPrepared = false
        // State 5 is reported only when playback was running, so pausing twice, or before start,
        // reports nothing.
        if (isPlaying()) {
            player?.pause()
            onStatus(5)
        }
    }

    /** ms; kept until the video is prepared. */
    fun seekTo(position: Int) {
        if (prepared) player?.seekTo(position) else pendingSeek = position
    }

    /**
     * The prepared guard keeps MediaPlayer from being queried before it is prepared; until then
     * the position and duration getters report 0.
     */
    fun isPlaying() = prepared && player?.isPlaying == true
    fun getCurrentPosition() = if (prepared) player?.currentPosition ?: 0 else 0
    fun getDuration() = if (prepared) player?.duration ?: 0 else 0

    fun setSpeed(speed: Float) {
        this.speed = speed
        if (prepared) player?.playbackParams = PlaybackParams().setSpeed(speed)
    }

    /**
     * With no player this only resets the flags.
     */
    fun release() {
        player?.release()
        player = null
        prepared = false
        startWhenPrepared = false
    }
}

/** Reads the playing video's progress for the screen. */
class PlayerAdapter(private val core: CoreVideoPlayer) {
    /**
     * HiveVideoPlayer calls it with each state, passing the current play URL as data.
     */
    interface OnPlayerStatusListener {
        fun onPlayerStatusChanged(state: Int, data: Any?)
    }

    /** ms played. */
    fun getCurrentPlayProgress() = core.getCurrentPosition()
}

/**
 * The controls over the video: play/pause, the episode, source and speed menus, casting and
 * download. The orientation is ActivityInfo's: 0 landscape, 1 portrait.
 */
open class PlayerController(context: Context) : FrameLayout(context), View.OnClickListener {
    /**
     * Set by setupController to an ActivityInfo constant; it stays portrait until then.
     */
    var orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    /**
     * Back-reference set by setupController; clicks are ignored while it is null.
     */
    internal var player: HiveVideoPlayer? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.player_controller, this)
        // All five buttons share onClick, which tells them apart by id.
        intArrayOf(R.id.btn_play, R.id.btn_episodes, R.id.btn_sources, R.id.btn_speed, R.id.btn_cast).forEach { findViewById<View>(it).setOnClickListener(this) }
    }

    override fun onClick(v: View) {
        val player = player ?: return
        // The outside listener may take over any click by returning true. If it returns false, or
        // there is no listener, the click falls through to the default action.
        if (player.controllerListener?.onControllerViewClick(v) == true) return
        when (v.id) {
            // Toggles from the core's real playing state rather than from a flag kept here.
            R.id.btn_play -> if (player.getPlayer().isPlaying()) player.pause() else player.resume()
            // The menus are shown elsewhere; this only posts which one is wanted: 0 episodes, 1
            // sources, 2 speed.
            R.id.btn_episodes -> EventBus.getDefault().post(ShowPlayerMenuEvent(0))
            R.id.btn_sources -> EventBus.getDefault().post(ShowPlayerMenuEvent(1))
            R.id.btn_speed -> EventBus.getDefault().post(ShowPlayerMenuEvent(2))
            R.id.btn_cast -> cast(player)
        }
    }

    /** Stands in for the cast plug-in's entry: the registered device plays on from here, then the screen casts. */
    private fun cast(player: HiveVideoPlayer) {
        // Nothing happens when no cast provider is registered.
        val device = ComponentManager.getInstance().getProvider(ICastProvider::class.java) as ICastProvider? ?: return
        // Read before casting starts, so the device resumes where local playback stood; the value
        // is 0 if the video was not yet prepared.
        val position = player.getPlayer().getCurrentPosition()
        // The seek waits for play to succeed, and DLNAEvent(0) is posted only after the seek
        // succeeds too. If a step fails, the chain stops without any message.
        device.play(player.getCurrentPlayUrl(), player.title) { played ->
            if (played) device.seek(position) { if (it) EventBus.getDefault().post(DLNAEvent(0)) }
        }
    }

    internal fun onStatus(state: Int) {
        // Only state 4 shows the pause label; every other state, errors and pauses included, shows
        // the play label.
        findViewById<TextView>(R.id.btn_play).text = if (state == 4) "暂停" else "播放"
    }
}

/**
 * The video view: a surface, the controller (the portrait one, or the custom one in landscape), the
 * retry, search and feedback buttons and the cast overlay. While playing it reports the progress
 * every 500 ms, and the end of the free time (seconds, -1 for none).
 */
open class HiveVideoPlayer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /**
     * Every core state passes through onStatus below.
     */
    private val core = CoreVideoPlayer { onStatus(it) }
    private val adapter = PlayerAdapter(core)
    private val defaultController = PlayerController(context)
    private var customController: PlayerController? = null
    /**
     * Whichever controller setupController last attached; it starts as the default one.
     */
    private var controller = defaultController
    private var statusListener: PlayerAdapter.OnPlayerStatusListener? = null
    internal var controllerListener: ControllerListenerImpl? = null
    private var dlnaMode = false
    /**
     * In seconds. Both -1 and 0 disable the check in progressTask.
     */
    private var freeTime = -1L
    private var playUrl: String? = null
    /** The drama's name, which casting hands to the device. */
    var title: String? = null
    /**
     * Reschedules itself every 500 ms and ends itself once the core stops playing, so onStatus
     * only needs to post it on state 4.
     */
    private val progressTask = object : Runnable {
        override fun run() {
            if (!core.isPlaying()) return
            val position = core.getCurrentPosition()
            val duration = core.getDuration()
            // Duration is 0 before the length is known, and the guard avoids a NaN or infinite
            // fraction. For example, 30000 ms of 120000 gives 0.25.
            if (duration > 0) controllerListener?.onProgressChanged(position.toFloat() / duration)
            // Compares milliseconds with seconds times 1000, so a freeTime of 300 fires at 300000
            // ms. It fires again on every tick until playback stops or the limit changes, so the
            // listener sees repeats.
            if (freeTime > 0 && position >= freeTime * 1000) controllerListener?.onFreeTimeOver(1)
            postDelayed(this, 500)
        }
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.player_view, this)
        // The surface can appear before or after a video is set. The core keeps the holder for
        // either order, and a destroyed surface detaches the display.
        findViewById<SurfaceView>(R.id.surface_view).holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) = core.setDisplay(holder)
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
            override fun surfaceDestroyed(holder: SurfaceHolder) = core.setDisplay(null)
        })
        // 2 is the event's casting-ended action.
        findViewById<View>(R.id.btn_dlna_exit).setOnClickListener { EventBus.getDefault().post(DLNAEvent(2)) }
        // Attaches the default portrait controller, so a controller exists from the start.
        setupController(0)
    }

    private fun onStatus(state: Int) {
        // The retry button shows only after an error and hides again on any other state.
        findViewById<View>(R.id.retry_btn).visibility = if (state == -1) VISIBLE else GONE
        controller.onStatus(state)
        // The ticker is always removed first, so at most one runs; only state 4 starts it again.
        removeCallbacks(progressTask)
        if (state == 4) post(progressTask)
        // The ticker stops before it can see the end, so completion reports the full fraction
        // itself.
        if (state == 6) controllerListener?.onProgressChanged(1f)
        // The listener also gets the URL being played, which is null if none was set.
        statusListener?.onPlayerStatusChanged(state, playUrl)
    }

    fun getPlayer() = core
    fun getPlayerAdapter() = adapter
    fun getController() = controller
    fun getCurrentPlayUrl() = playUrl
    fun isDlnaMode() = dlnaMode

    /** Seconds of free playing; -1 lifts the limit. */
    fun setFreeTime(seconds: Long) {
        // progressTask reads this on every tick, so a change applies to the video already playing.
        freeTime = seconds
    }

    /** Loads the video, paused until startPlay. */
    fun setVideoPath(path: String?) {
        // Kept for the listener and for casting; a null path reaches the core as an empty one.
        playUrl = path
        core.setDataSource(path ?: "")
    }

    fun startPlay() = core.start()
    /**
     * Same as startPlay: both wait until the video is prepared.
     */
    fun resume() = core.start()
    fun pause() = core.pause()
    fun seekTo(position: Int) = core.seekTo(position)
    /**
     * Releases the core but leaves the ticker posted; it ends itself on its next run, since
     * isPlaying is false after release.
     */
    fun stop() = core.release()

    fun destroy() {
        // The ticker is removed first, so no tick stays queued on this view after release.
        removeCallbacks(progressTask)
        core.release()
    }

    fun setOnPlayerStatusListener(listener: PlayerAdapter.OnPlayerStatusListener?) {
        statusListener = listener
    }

    fun setOnControllerListener(listener: ControllerListenerImpl?) {
        controllerListener = listener
    }

    /** Casting: the overlay shows and the video plays on the device. */
    fun setDlnaVisibility(visible: Boolean) {
        dlnaMode = visible
        // Only the overlay and the flag change here; local playback is not paused.
        findViewById<View>(R.id.layout_dlna).visibility = if (visible) VISIBLE else GONE
    }

    /** The controller used in landscape (mode 4). */
    fun setCustomController(controller: PlayerController) {
        // Takes effect only on the next setupController(4).
        customController = controller
    }

    /** 0 portrait with the default controller, 4 landscape with the custom one. */
    fun setupController(mode: Int) {
        // Mode 4 without a custom controller falls back to the default one, which then also gets
        // landscape orientation. Every other mode means portrait.
        val next = if (mode == 4) customController ?: defaultController else defaultController
        next.orientation = if (mode == 4) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // The chosen controller acts on this player. The previous one keeps its reference but is
        // no longer shown.
        next.player = this
        val container = findViewById<ViewGroup>(R.id.layout_controller)
        container.removeAllViews()
        (next.parent as? ViewGroup)?.removeView(next)
        container.addView(next)
        controller = next
    }
}
