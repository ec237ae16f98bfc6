/*
 * Derives what the detail and download screens need from a DramaBean: the URL each video downloads
 * from, which server videos can be downloaded and whether Aria already holds them, and the videos
 * grouped by season and episode in numeric order.
 */
package com.galvivo.utils

import com.galvivo.download.aria.AriaDownloadHandler
import com.galvivo.net.data.DramaBean
import com.galvivo.net.data.DramaVideosBean
import java.util.TreeMap

/** Formats of the drama detail and the download lists built from a drama's videos. */
object BirdFormatUtils {
    /** The formats the player asks the detail API for. */
    @JvmStatic
    fun getFormatParam() = "mp4"

    /** The URL that downloads a video: the drama's download entry of that episode and source, else its path. */
    @JvmStatic
    fun getVideoDownloadUrl(drama: DramaBean?, video: DramaVideosBean): String? =
        drama?.downloads?.firstOrNull { it.episode == video.episode && it.source == video.source }?.path ?: video.path

    /**
     * The server videos of a drama that can be downloaded (local copies are left out); those that
     * Aria already holds are marked as downloaded.
     */
    @JvmStatic
    fun getAllAvailableDownloadList(drama: DramaBean?): List<DramaVideosBean> {
        // Only paths starting with http count, which includes https; a drama with no videos gives
        // an empty list.
        val videos = drama?.videos?.filter { it.path?.startsWith("http") == true } ?: return emptyList()
        // Aria tasks are matched by URL, so a null or empty task list leaves every video marked as
        // not downloaded.
        val urls = AriaDownloadHandler.getInstance().downloadList?.map { it.url }?.toSet() ?: emptySet()
        // filter makes a new list of the same objects, so the flag is set on the drama's own video
        // objects and every holder of them sees it. The URL compared is the download URL, not the
        // play path.
        videos.forEach { it.isHasDownload = getVideoDownloadUrl(drama, it) in urls }
        return videos
    }

    /** The download sources of the selected episode; null without a selection. */
    @JvmStatic
    fun getEpisodeDownloadList(drama: DramaBean?, selected: DramaVideosBean?): List<DramaVideosBean>? =
        selected?.let { getAllAvailableDownloadList(drama).filter { v -> v.episode == it.episode } }

    /** Groups the videos by season, then by episode, both in numeric order, ascending or descending. */
    @JvmStatic
    fun sortVideos(videos: List<DramaVideosBean>, ascending: Boolean): TreeMap<String, TreeMap<String, List<DramaVideosBean>>> {
        // Keys are compared as numbers, not as text. Descending, "2" against "10" gives (2-10)×-1
        // = 8, so "10" comes first.
        val order = Comparator<String> { a, b -> (a.toInt() - b.toInt()) * if (ascending) 1 else -1 }
        val tree = TreeMap<String, TreeMap<String, List<DramaVideosBean>>>(order)
        // Both levels share the comparator, so seasons and the episodes within them follow the
        // same direction. Each episode's list keeps the input order of its sources.
        videos.groupBy { it.season.toString() }.forEach { (season, list) ->
            tree[season] = TreeMap<String, List<DramaVideosBean>>(order).apply { putAll(list.groupBy { it.episode.toString() }) }
        }
        return tree
    }
}
