/*
 * Plain holder of a drama id and title; JvmField lets Java read them as fields.
 */
package com.galvivo.plugin.danmu

class DanmuConfig {
    @JvmField var dramaId = 0
    @JvmField var title: String? = null
}
