/*
 * Picks a translation engine for the requested type and forwards the call to it. Only GOOGLE maps
 * to an engine; for any other type nothing is sent and the listener is never called.
 */
package com.galvivo.module.translate

object TranslateApi {
    /**
     * 翻译
     */
    fun translate(type: ITranslateInterface.TranslateEngineType, fromLanguage: String?, toLanguage: String?, text: String?,
                  listener: ITranslateInterface.OnTranslateListener?) {
        createEngine(type)?.translate(type, fromLanguage, toLanguage, text, listener)
    }


    private fun createEngine(type: ITranslateInterface.TranslateEngineType): ITranslateInterface? {

        return when (type) {
           ITranslateInterface.TranslateEngineType.GOOGLE -> {
               GoogleTranslateImpl()
           }
            else -> {
                null
            }
        }
    }
}
