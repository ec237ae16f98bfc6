package com.galvivo.views.download

import android.app.Activity
import android.app.AlertDialog
import android.text.TextUtils
import android.widget.EditText
import com.galvivo.download.aria.AriaDownloadHandler
import com.galvivo.event.CreateDownloadTaskEvent
import com.galvivo.utils.file.FileUtils
import com.galvivo.views.widgets.CommonToast
import org.greenrobot.eventbus.EventBus

/** Asks for a URL and makes it a download task. */
object DialogDownloadAdd {
    fun show(activity: Activity) {
        val input = EditText(activity).apply { hint = "请输入下载地址" }
        val dialog = AlertDialog.Builder(activity).setTitle("添加下载").setView(input)
            .setNegativeButton("取消", null).setPositiveButton("下载", null).show()
        // Set here so that an empty URL keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val url = input.text.toString().trim()
            if (TextUtils.isEmpty(url)) {
                CommonToast.showToast("请输入下载地址")
                return@setOnClickListener
            }
            val fileName = FileUtils.getFileName(url)
            AriaDownloadHandler.getInstance().addTask(url, if (TextUtils.isEmpty(fileName)) "未知文件" else fileName, "")
            EventBus.getDefault().post(CreateDownloadTaskEvent())
            dialog.dismiss()
        }
    }
}
