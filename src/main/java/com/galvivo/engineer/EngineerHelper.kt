/*
 * Writes the installed package's version name, prefixed with "V", into the given text view, and
 * does nothing for a null view.
 */
package com.galvivo.engineer

import android.widget.TextView

object EngineerHelper {
    /** Shows the installed app's version, e.g. "V4.4.47". */
    @JvmStatic
    fun bindVersion(view: TextView?) {
        view ?: return
        view.text = "V" + view.context.packageManager.getPackageInfo(view.context.packageName, 0).versionName
    }
}
