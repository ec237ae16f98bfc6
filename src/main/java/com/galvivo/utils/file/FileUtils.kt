/*
 * File helpers: recursive deletion, and a file name taken from the last segment of a URL.
 */
package com.galvivo.utils.file

import android.net.Uri
import java.io.File

object FileUtils {
    /** Deletes what the file or folder holds; the folder itself goes too only when deleteSelf. */
    @JvmStatic
    fun deleteFile(file: File, deleteSelf: Boolean) {
        // listFiles is null for a plain file, so only folders recurse, and their children are
        // always deleted themselves. A plain file with deleteSelf false is left untouched.
        file.listFiles()?.forEach { deleteFile(it, true) }
        if (deleteSelf) file.delete()
    }

    /** The last path segment of a URL, "" when it has none. */
    @JvmStatic
    fun getFileName(url: String): String = Uri.parse(url).lastPathSegment ?: ""
}
