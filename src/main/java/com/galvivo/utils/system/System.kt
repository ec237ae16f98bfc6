/*
 * Small system helpers: open a link in another app, report the device language, read the status
 * bar height and convert dp to px.
 */
package com.galvivo.utils.system

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.galvivo.utils.utils.IntentUtils

object CommonUtils {
    @JvmStatic
    fun openLink(context: Context, url: String?) {
        // A null URL does nothing; IntentUtils adds the new-task flag when the context is not an
        // Activity.
        url ?: return
        IntentUtils.startActivity(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /** The device language as language_COUNTRY, e.g. "zh_CN". */
    @JvmStatic
    fun getLanguageCode(context: Context): String {
        val locale = context.resources.configuration.locales[0]
        // An empty country leaves a trailing underscore, such as "en_".
        return locale.language + "_" + locale.country
    }
}

object SystemProperty {
    @JvmStatic
    fun getStatusBarHeight(context: Context?): Int {
        val res = context?.resources ?: return 0
        // Looked up by name among the platform's dimens; the result is 0 when the dimen is absent
        // or there is no context.
        val id = res.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) res.getDimensionPixelSize(id) else 0
    }
}

object UIUtils {
    @JvmStatic
    fun dpToPx(context: Context, dp: Int) = Math.round(dp * context.resources.displayMetrics.density)
}
