/*
 * Feeds the input dialog's non-empty URL to the download handler as a new task, announces it on
 * the default EventBus and closes the dialog, which showInputDialog leaves to its callback.
 */
package com.galvivo.views.download

import android.app.Activity
import android.text.TextUtils
import com.galvivo.download.aria.AriaDownloadHandler
import com.galvivo.event.CreateDownloadTaskEvent
import com.galvivo.utils.file.FileUtils
import com.galvivo.views.widgets.showInputDialog
import org.greenrobot.eventbus.EventBus

/** Asks for a URL and makes it a download task. */
object DialogDownloadAdd {
    fun show(activity: Activity) = showInputDialog(activity, "添加下载", "请输入下载地址", "下载") { dialog, url ->
        val fileName = FileUtils.getFileName(url)
        // A URL with no file name gets a fixed fallback name.
        AriaDownloadHandler.getInstance().addTask(url, if (TextUtils.isEmpty(fileName)) "未知文件" else fileName, "")
        EventBus.getDefault().post(CreateDownloadTaskEvent())
        dialog.dismiss()
    }
}
