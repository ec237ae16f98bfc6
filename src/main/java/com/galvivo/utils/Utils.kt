/*
 * Collects small app-wide helpers: storage folders, a main-thread handler, grid column counts, an
 * async image loader, a first-video picker, shared-drama flags kept in preferences, and the
 * player's download flow. Most read GlobalApp's static context, so they need the Application's
 * onCreate to have run. The download flow chains dialogs with BirdVipControl's consumption and an
 * Aria task, and adds the task only after consumption succeeds.
 */
package com.galvivo.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.widget.ImageView
import com.galvivo.net.data.DramaBean
import com.galvivo.net.data.DramaVideosBean
import com.galvivo.utils.global.SPTools
import com.galvivo.utils.thread.ThreadPools
import com.galvivo.utils.thread.UIHandlerUtils
import com.galvivo.views.DialogDownloadEpisodeSelector
import com.galvivo.views.DialogDownloadSelector
import com.galvivo.views.DialogDownloadTypeSelector
import com.galvivo.download.aria.AriaDownloadHandler
import com.galvivo.views.widgets.CommonToast
import android.graphics.BitmapFactory
import java.io.File
import java.net.URL

/** The app's storage folders, each under the app's own storage and created when asked for. */
object BaseConst {
    private fun dir(name: String): String {
        val context = GlobalApp.getContext()
        // Falls back to internal storage when getExternalFilesDir returns null, for example when
        // external storage is unavailable.
        val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, name)
        // Runs on every call; an existing folder is left as it is, and the result is not checked.
        dir.mkdirs()
        return dir.absolutePath
    }

    @JvmStatic fun getDownloadDir() = dir("download")
    @JvmStatic fun getVideoDir() = dir("video")
    @JvmStatic fun getCacheDir() = dir("cache")
    @JvmStatic fun getTempDir() = dir("temp")
}

/** A Handler on the main looper that hands each message to its owner. */
class WorkHandler(private val target: IWorkHandler) : Handler(Looper.getMainLooper()) {
    interface IWorkHandler {
        fun handleMessage(msg: Message?)
    }

    /**
     * Runs on the main thread, since the handler is bound to the main looper, whichever thread
     * sent the message.
     */
    override fun handleMessage(msg: Message) = target.handleMessage(msg)
}

/** Screen-width dependent column counts for the grids. */
class DeviceCompatHelper private constructor() {
    /** One column per 360 dp of screen width. */
    fun getDefaultSpanCount(): Int {
        val metrics = GlobalApp.getContext().resources.displayMetrics
        // Width in dp divided by 360, rounded down, with a minimum of 1. For example, 1080 px at
        // density 3 is 360 dp, giving 1 column; 2400 px at density 2 is 1200 dp, giving 3 columns.
        return maxOf(1, (metrics.widthPixels / metrics.density / 360).toInt())
    }

    /** Tag 0 (new titles) keeps the default; the other find lists show two cards per column. */
    fun getSpanCount(tagId: Int) = getDefaultSpanCount() * if (tagId == 0) 1 else 2

    companion object {
        private val instance = DeviceCompatHelper()
        @JvmStatic fun getInstance() = instance
    }
}

/** Loads an image from its URL off the main thread, showing the placeholder colour meanwhile. */
object BirdImageLoader {
    @JvmStatic
    fun load(view: ImageView?, url: String?, placeholderColorRes: Int) {
        // A null view does nothing. Any other view first shows the placeholder, so a reused view
        // never keeps an old image.
        view ?: return
        view.setImageResource(placeholderColorRes)
        // The tag remembers the latest URL, so the background result can be checked against it.
        view.tag = url
        if (TextUtils.isEmpty(url)) return
        // The download and decoding run on the shared cached pool; a failure, or data that will
        // not decode, leaves the placeholder in place.
        ThreadPools.getInstance().execute {
            val bitmap = try {
                URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                Log.w("BirdImageLoader", "load failed: $url", e)
                null
            }
            // The view may have been given another URL meanwhile.
            if (bitmap != null) UIHandlerUtils.getInstance().post { if (view.tag == url) view.setImageBitmap(bitmap) }
        }
    }
}

/** Picks the video that plays when the requested path is not among the drama's videos. */
object CommonVideoParser {
    /** The first video of the lowest episode; a local copy, listed first, wins. */
    @JvmStatic
    fun getFirstVideo(videos: List<DramaVideosBean>): DramaVideosBean = videos.minByOrNull { it.episode } ?: videos[0]
}

/** Remembers in the preferences which dramas were shared, which lifts their free-time limit. */
object ShareHelper {
    /**
     * Keyed by drama id, so id 42 uses sp_key_shared_42. A null drama maps every call to the same
     * key ending in null.
     */
    private fun key(drama: DramaBean?) = "sp_key_shared_${drama?.id}"
    @JvmStatic fun setShared(drama: DramaBean?) = SPTools.getInstance().putInt(key(drama), 1)
    @JvmStatic fun isShared(drama: DramaBean?) = SPTools.getInstance().getInt(key(drama), 0) == 1
}

/** The player's download request: a type picker, then the current episode or a batch. */
object DownloadPlayerCenter {
    @JvmStatic
    fun showDownload(context: Context, drama: DramaBean?, video: DramaVideosBean?, path: String?) {
        drama ?: return
        // Without a video, the one whose path equals path is used; if there is no match, or no
        // drama, nothing is shown.
        val current = video ?: drama.videos?.firstOrNull { it.path == path } ?: return
        DialogDownloadTypeSelector.show(context) { selector, index ->
            selector.dismiss()
            // Index 0 opens the single-episode picker; any other index opens the batch picker.
            if (index == 0) {
                DialogDownloadSelector.show(context, drama, current, object : DialogDownloadSelector.OnItemClickListener {
                    override fun onItemClick(dialog: DialogDownloadSelector, episode: DramaVideosBean?) {
                        // A click with no episode does nothing.
                        episode ?: return
                        // 先消费后下载, as the batch download does.
                        BirdVipControl.consumeForDrama(drama, object : BirdVipControl.OnConsumeListener {
                            override fun onConsumeSuccess() {
                                // The task is added only after consumption succeeds; the path, the
                                // drama name and the download URL from BirdFormatUtils are handed
                                // to addTask.
                                AriaDownloadHandler.getInstance().addTask(episode.path, drama.name,
                                    BirdFormatUtils.getVideoDownloadUrl(drama, episode))
                                CommonToast.showToast("已加入下载列表")
                                // The picker closes only on success; on failure it stays open and
                                // the message is shown as a toast.
                                dialog.dismiss()
                            }

                            override fun onConsumeFailure(msg: String?) = CommonToast.showToast(msg)
                        })
                    }
                })
            } else {
                DialogDownloadEpisodeSelector.show(context, drama)
            }
        }
    }
}

/** Holder of the app's two-argument item callback. */
interface CommomListener {
    /**
     * A fun interface, so Kotlin callers can pass a lambda.
     */
    fun interface Callback {
        fun onItemClick(position: Int, data: Any?)
    }
}
