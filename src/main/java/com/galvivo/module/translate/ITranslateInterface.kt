/*
 * Declares translation through a chosen engine, with the result delivered to a listener. On
 * success the listener gets the engine, both languages and the text; on failure it gets the
 * exception, which may be null.
 */
package com.galvivo.module.translate

interface ITranslateInterface {
    /** The engines; supportApi: the result is shown in the dialog. */
    enum class TranslateEngineType(val supportApi: Boolean) {
        GOOGLE(true)
    }

    interface OnTranslateListener {
        fun onTranslateSuccess(type: TranslateEngineType, fromLanguage: String?, toLanguage: String?, text: String)
        fun onTranslateFailed(e: Exception?)
    }

    fun translate(type: TranslateEngineType, fromLanguage: String?, toLanguage: String?, text: String?, listener: OnTranslateListener?)
}
