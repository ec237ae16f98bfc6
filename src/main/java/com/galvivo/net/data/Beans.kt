/*
 * Holds the plain models that the API's JSON and the remote config are read into. Each has
 * no-argument construction and mutable fields, so a reflective parser can fill it. BaseResult
 * wraps every answer and can also carry a failure that happened locally. DramaBean holds a drama's
 * videos and can index them by episode. The config classes are looked up by key through
 * GlobalConfig, with null as the default.
 */
package com.galvivo.net.data

import com.galvivo.global.GlobalConfig

/** An API answer: code 0 with its data, else an error message. A failed request carries its error. */
class BaseResult<T> {
    var code = 0
    var msg: String? = null
    var data: T? = null
    /**
     * Transient keeps the error out of Gson's reading and writing, so it is only ever set locally,
     * as failure does.
     */
    @Transient var error: Throwable? = null

    companion object {
        /**
         * Code -1 marks a request that never got an answer; the exception's message becomes msg,
         * and that message can be null.
         */
        @JvmStatic fun <T> failure(e: Throwable) = BaseResult<T>().apply { code = -1; msg = e.message; error = e }
    }
}

class DramaBean {
    var id = 0
    var name: String? = null
    var cover: String? = null
    var content: String? = null
    var tags: String? = null
    var area: String? = null
    var year = 0
    var videos: MutableList<DramaVideosBean>? = null
    var downloads: MutableList<DramaVideosBean>? = null
    var configDrama: ConfigDrama? = null
    /**
     * Keys are episode numbers as strings, so episode 3 is looked up as "3". Each list keeps the
     * order of the videos, so it holds that episode's sources in listing order.
     */
    @Transient private var videoTree: Map<String, List<DramaVideosBean>>? = null

    /** Groups the videos (all sources) by episode. */
    fun parseVideoTree() {
        // A null videos list leaves the tree null, so every later lookup returns null.
        videoTree = videos?.groupBy { it.episode.toString() }
    }

    /** Every source of one episode, once parseVideoTree has run. */
    fun parseVideoListForEpisode(episode: String): List<DramaVideosBean>? = videoTree?.get(episode)
}

class DramaVideosBean {
    var dramaId = 0
    /**
     * Defaults to 1, and that value stays when the JSON has no season.
     */
    var season = 1
    var episode = 0
    var source: String = ""
    var title: String? = null
    var titleOld: String? = null
    var path: String? = null
    var isSelected = false
    var isHasDownload = false
    var curTime = 0
}

class CommentBean {
    var id = 0
    var user: String? = null
    var content: String? = null
    var time: String? = null
}

/** A drama's own settings; freeTime in seconds. */
class ConfigDrama {
    var freeTime = 0L
}

class ConfigSystemCommon {
    var freeConfig: FreeConfig? = null

    /** The trial limit for unpaid users; freeTime in seconds. */
    class FreeConfig {
        var isEnabled = false
        var freeTime = 0L
    }

    companion object {
        /**
         * Looks up the config under this key as a ConfigSystemCommon, with null as the default.
         */
        @JvmStatic
        fun getInstance(): ConfigSystemCommon? =
            GlobalConfig.getInstance().getConfig("config.system.common", ConfigSystemCommon::class.java, null)
    }
}

class ConfigFindRecommend {
    var vodIds: String? = null
}

class ConfigDetailTopTextModel {
    var switchOn = false
    var txts: List<Item>? = null
    /** Seconds each text shows. */
    var interval = 0

    class Item {
        var title: String? = null
        var url: String? = null
    }

    companion object {
        /**
         * Works the same way as ConfigSystemCommon's lookup, under its own key.
         */
        @JvmStatic
        fun getConfig(): ConfigDetailTopTextModel? =
            GlobalConfig.getInstance().getConfig("config.detail.top.text", ConfigDetailTopTextModel::class.java, null)
    }
}

class HomeTabs {
    var key: String? = null
    var value: String? = null
}

class RespDrama {
    /**
     * The dramas sit two levels down, at data.list inside this object.
     */
    var data: Data? = null

    class Data {
        var list: List<DramaBean>? = null
    }
}
