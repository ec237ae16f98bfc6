/*
 * Describes a guide tip's view and callbacks, and keeps a per-tip show record in the preferences
 * as JSON under a key built from the tip's key.
 */
package com.galvivo.views.widgets.guide

import com.galvivo.utils.global.SPTools
import com.galvivo.utils.utils.GsonHelper

interface IGuideView {
    /** 0 text only, 1 with the confirm button. */
    fun setType(type: Int)
    fun setText(text: CharSequence?)
    fun setConfirmText(text: CharSequence?)
    fun setICallbackListener(callback: ICallbackListener?)

    interface ICallbackListener {
        /** Returns true when the press is handled and the tip may stay. */
        fun onConfirm(manager: GuideManager?): Boolean
        fun onDismiss()
    }
}

/** How often and when a tip was last shown, kept in the preferences under its key. */
class GuideConfigData {
    var key: String? = null
    var count = 0
    /** Epoch ms of the last show. */
    var timestamp = 0L

    companion object {
        /**
         * A key of home gives sp_key_guide_home.
         */
        private fun prefKey(key: String) = "sp_key_guide_$key"

        /** The record of a tip; the first argument (a store) is unused: the preferences hold them. */
        fun find(store: Any?, key: String): GuideConfigData? =
            SPTools.getInstance().getString(prefKey(key), null)?.let { GsonHelper.getInstance().fromJson(it, GuideConfigData::class.java) }

        /** Counts one more show of the tip, now. */
        fun record(key: String) {
            // A first show creates the record, so its count becomes 1. Each later call reads,
            // increments and writes the whole record back.
            val data = find(null, key) ?: GuideConfigData().also { it.key = key }
            data.count++
            data.timestamp = System.currentTimeMillis()
            SPTools.getInstance().putString(prefKey(key), GsonHelper.getInstance().toJson(data))
        }
    }
}
