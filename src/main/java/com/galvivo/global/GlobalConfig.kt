/*
 * Keeps one parsed JSON object as a process-wide singleton, and readers look keys up in it,
 * falling back to the caller's default. init must run before getInstance, which otherwise throws a
 * NullPointerException.
 */
package com.galvivo.global

import android.content.Context
import com.galvivo.utils.utils.GsonHelper
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/** The app's config, read from assets/config.json at start. */
class GlobalConfig private constructor(private val config: JsonObject) {
    /**
     * A missing key, a JSON null, an object or an array all give def.
     */
    fun getBoolean(key: String, def: Boolean): Boolean = config.get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: def

    /**
     * A missing key or a JSON null gives def, and any other value is converted by Gson into cls.
     * Because Gson turns null into a JSON null, a later set(key, null) also makes this return def.
     */
    fun <T> getConfig(key: String, cls: Class<T>, def: T?): T? =
        config.get(key)?.takeIf { !it.isJsonNull }?.let { GsonHelper.getInstance().fromJson(it, cls) } ?: def

    /** Sets one value as the config file would hold it. */
    fun set(key: String, value: Any?) = config.add(key, GsonHelper.getInstance().toJsonTree(value))

    companion object {
        private var instance: GlobalConfig? = null

        @JvmStatic
        fun init(context: Context) {
            instance = GlobalConfig(context.assets.open("config.json").reader().use { JsonParser.parseReader(it).asJsonObject })
        }

        @JvmStatic fun getInstance() = instance!!
    }
}
