/*
 * Dialog that shows a piece of text and its machine translation into the device's language.
 * Nothing is filled until setSourceText is called, which stores the text and starts the request,
 * so callers set the text before show. Subclasses choose the engine through getEngineType. Results
 * and failures arrive off the UI thread and are posted back to it before any view is touched.
 */
package com.galvivo.module.translate

import android.app.Dialog
import android.content.Context
import android.text.method.ScrollingMovementMethod
import android.widget.TextView
import com.galvivo.bird.R
import com.galvivo.utils.system.CommonUtils
import com.galvivo.utils.thread.UIHandlerUtils

open class TranslateDialog(context: Context) : Dialog(context, R.style.base_dialog) {

    private var text: String? = null
    init {
        setContentView(R.layout.translate_activity)
    }

    private fun populateViews() {
        val engineType = getEngineType()

        val txtUntransView = findViewById<TextView?>(R.id.tv_untranslate)
        txtUntransView?.text = text ?: ""

        val txtTransView = findViewById<TextView?>(R.id.tv_translate)
        // Lets a long translation scroll inside its text view.
        txtTransView?.movementMethod = ScrollingMovementMethod.getInstance()

        val confirmView = findViewById<TextView?>(R.id.tv_btn_confirm)
        confirmView?.setOnClickListener {
            dismiss()
        }

        var toLanguage = CommonUtils.getLanguageCode(context)

        // Turns a code such as zh_CN into zh-CN; a code ending in an underscore, such as en_,
        // becomes en- and then en.
        toLanguage = toLanguage.replace("_", "-")
        if (toLanguage.endsWith("-")) {
            toLanguage = toLanguage.replace("-", "")
        }

        // The source language is sent as auto, which leaves detection to the engine.
        TranslateApi.translate(engineType, "auto", toLanguage, text, object : ITranslateInterface.OnTranslateListener {
            override fun onTranslateSuccess(type: ITranslateInterface.TranslateEngineType, fromLanguage: String?, toLanguage: String?, text: String) {
                UIHandlerUtils.getInstance().post {
                    showResult(type, fromLanguage, toLanguage, text)
                }
            }

            override fun onTranslateFailed(e: Exception?) {
                // Shown where the translation would be, on the UI thread like a result.
                UIHandlerUtils.getInstance().post { txtTransView?.text = "翻译失败" }
            }
        })
    }

    private fun showResult(type: ITranslateInterface.TranslateEngineType, fromLanguage: String?, toLanguage: String?, text: String) {
        // For engine types with supportApi set, the result is shown in the dialog; for the others
        // the dialog is closed and the text is not shown.
        if (type.supportApi) {
            val textView = findViewById<TextView?>(R.id.tv_translate)
            textView?.text = text
        } else {
            dismissDialog(text)
        }
    }

    /**
     * The text argument is not used; this method only dismisses the dialog.
     */
    private fun dismissDialog(text: String?) {
        dismiss()
    }


    /**
     * Engine used by populateViews; subclasses override it to pick another type.
     */
    open fun getEngineType(): ITranslateInterface.TranslateEngineType {
        return ITranslateInterface.TranslateEngineType.GOOGLE
    }

    fun setSourceText(text: String?): TranslateDialog {
        this.text = text
        populateViews()
        return this
    }
}
