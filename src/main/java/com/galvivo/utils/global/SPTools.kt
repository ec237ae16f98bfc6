/*
 * Reads and writes ints and strings in the preference file galvivo through one eager instance,
 * fetching the preferences from GlobalApp's context on each access.
 */
package com.galvivo.utils.global

import android.content.Context
import com.galvivo.utils.GlobalApp

/** The app's preferences. */
class SPTools private constructor() {
    private val prefs get() = GlobalApp.getContext().getSharedPreferences("galvivo", Context.MODE_PRIVATE)

    fun getInt(key: String, def: Int) = prefs.getInt(key, def)
    /**
     * apply updates memory at once and writes to disk in the background, so a following get
     * already sees the value.
     */
    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()
    fun getString(key: String, def: String?): String? = prefs.getString(key, def)
    fun putString(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    companion object {
        private val instance = SPTools()
        @JvmStatic fun getInstance() = instance
    }
}
