/*
 * Looks up one home tab by key in the tab array of the global config, and reads the bottom bar
 * height from resources.
 */
package com.galvivo

import android.app.Activity
import com.galvivo.bird.R
import com.galvivo.global.GlobalConfig
import com.galvivo.net.data.HomeTabs

/** The home tabs of the config, and the height of the bottom tab bar. */
object TabHelper {
    /**
     * Null when the config has no tab array or no tab has the key; with duplicate keys the first
     * match wins.
     */
    @JvmStatic
    fun getTab(key: String): HomeTabs? =
        GlobalConfig.getInstance().getConfig("config.home.tabs", Array<HomeTabs>::class.java, null)?.firstOrNull { it.key == key }

    /**
     * A null activity gives 0 instead of a height.
     */
    @JvmStatic
    fun getBottomTabHeight(activity: Activity?): Int = activity?.resources?.getDimensionPixelSize(R.dimen.bottom_tab_height) ?: 0
}
