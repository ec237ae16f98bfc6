/*
 * Provides text views for setting rows: the number view shows an Int as decimal text, 15 as 15,
 * and the text variant inherits that unchanged.
 */
package com.galvivo.views.widgets.setting

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** The value of a numeric setting row. */
open class SettingNumberView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    fun setDefaultValue(value: Int) {
        text = value.toString()
    }
}

/** The value of a setting row shown as text. */
class SettingTextView(context: Context, attrs: AttributeSet?) : SettingNumberView(context, attrs)
