/*
 * Stores the screen-lock choice as the int 1 or 0 under KEY in the app's preferences, through
 * SPTools.
 */
package com.galvivo.third.screen_lock

import com.galvivo.utils.global.SPTools

/** Keeps the user's screen-lock choice in the preferences. */
object ScreenLockHelper {
    const val KEY = "sp_key_screen_lock"

    @JvmStatic
    fun setScreenLock(enable: Boolean) = SPTools.getInstance().putInt(KEY, if (enable) 1 else 0)
}
