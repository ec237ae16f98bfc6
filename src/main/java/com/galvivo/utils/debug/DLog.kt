/*
 * Thin wrappers over android.util.Log; debug always logs under the galvivo tag.
 */
package com.galvivo.utils.debug

import android.util.Log

object DLog {
    @JvmStatic fun w(tag: String, msg: String) = Log.w(tag, msg)
    @JvmStatic fun debug(msg: String) = Log.d("galvivo", msg)
}
