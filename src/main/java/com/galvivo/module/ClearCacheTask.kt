/*
 * Background job that clears the downloader, network and download-task caches, then deletes four
 * app directories. It ends by posting ClearCacheDoneCallback to the UI handler, so the toast
 * appears on the main thread only after every step has returned.
 */
package com.galvivo.module

import com.galvivo.download.aria.AriaDownloadHandler
import com.galvivo.net.CacheManager
import com.galvivo.plugin.ComponentManager
import com.galvivo.plugin.provider.IThunderProvider
import com.galvivo.utils.BaseConst
import com.galvivo.utils.file.FileUtils
import com.galvivo.utils.thread.UIHandlerUtils

import java.io.File

internal object ClearCacheTask : Runnable{
    override fun run() {
        //清理下载缓存
        val thunder = ComponentManager.getInstance().getProvider(IThunderProvider::class.java) as IThunderProvider
        thunder.clearCache()
        //清理网络缓存
        CacheManager.clear(null)
        //清理下载任务
        AriaDownloadHandler.getInstance().clearTasks()
        FileUtils.deleteFile(File(BaseConst.getDownloadDir()),false)
        FileUtils.deleteFile(File(BaseConst.getVideoDir()),false)
        FileUtils.deleteFile(File(BaseConst.getCacheDir()),false)
        FileUtils.deleteFile(File(BaseConst.getTempDir()),false)
        UIHandlerUtils.getInstance().post(ClearCacheDoneCallback)
    }
}
