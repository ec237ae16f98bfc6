// Stand-ins for the plug-ins that the Application registers: the thunder download engine, a cast
// (DLNA) device and the danmu renderer. None of them is rebuilt; each does the part the app uses.
package com.galvivo.stub

import android.content.Context
import com.galvivo.plugin.danmu.DanmuConfig
import com.galvivo.plugin.provider.ICastProvider
import com.galvivo.plugin.provider.IDanmuManagerProvider
import com.galvivo.plugin.provider.IThunderProvider
import java.io.File

/** Stand-in for the thunder engine: it keeps a cache folder, and clearing deletes that folder. */
class ThunderEngineStub(context: Context) : IThunderProvider {
    val cacheDir = File(context.filesDir, "thunder_cache").apply { mkdirs() }

    override fun clearCache() {
        cacheDir.deleteRecursively()
    }
}

/** Stand-in for a cast device: it records what it was told to play and where to seek. */
class CastDeviceStub : ICastProvider {
    var url: String? = null
    var title: String? = null
    var position = 0

    override fun play(url: String?, title: String?, callback: ICastProvider.Callback?) {
        this.url = url
        this.title = title
        callback?.onResult(true)
    }

    override fun seek(position: Int, callback: ICastProvider.Callback?) {
        this.position = position
        callback?.onResult(true)
    }
}

/** Stand-in for the danmu renderer: it holds the config that the player points at its video. */
class DanmuProviderStub : IDanmuManagerProvider {
    private val config = DanmuConfig()

    override fun getConfig() = config
}
