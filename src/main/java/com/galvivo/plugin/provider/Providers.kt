/*
 * Declares the interfaces that plug-ins implement and register in ComponentManager under their
 * Class. The cast callback is a fun interface, so Kotlin callers can pass a lambda, as the
 * player's cast chain does.
 */
package com.galvivo.plugin.provider

import com.galvivo.plugin.danmu.DanmuConfig

/** The download engine plug-in (thunder). */
interface IThunderProvider {
    fun clearCache()
}

/** The cast (DLNA) plug-in: plays on the connected device. */
interface ICastProvider {
    fun interface Callback {
        fun onResult(success: Boolean)
    }

    fun play(url: String?, title: String?, callback: Callback?)

    /** position in ms. */
    fun seek(position: Int, callback: Callback?)
}

/** The danmu plug-in; its config follows the playing video. */
interface IDanmuManagerProvider {
    fun getConfig(): DanmuConfig
}
