/*
 * Translation dialog fixed to the Google engine, with a static helper that builds the dialog, sets
 * its source text (which starts the request) and shows it in one call. @JvmStatic makes the helper
 * callable from Java as a static method.
 */
package com.galvivo.module.translate

import android.content.Context
import kotlin.jvm.JvmStatic

class TranslateDialogGoogle(context: Context) : TranslateDialog(context) {
    override fun getEngineType(): ITranslateInterface.TranslateEngineType {
        return ITranslateInterface.TranslateEngineType.GOOGLE
    }

    companion object {
        @JvmStatic
        fun showTranslation(context: Context, content: String) {
            TranslateDialogGoogle(context).setSourceText(content).show()
        }
    }
}
