/*
 * Sends text to a Google translation endpoint with an HTTP GET and turns the JSON reply into one
 * translated string for the listener. The endpoint base can be replaced through a stored setting.
 * The request is enqueued, so every listener callback runs on OkHttp's background thread, not on
 * the UI thread.
 */
package com.galvivo.module.translate

import java.io.IOException
import java.net.URLEncoder
import com.galvivo.utils.global.SPTools
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException

/**
 * Google 的翻译器
 */
class GoogleTranslateImpl : ITranslateInterface {
    override fun translate(type: ITranslateInterface.TranslateEngineType, fromLanguage: String?, toLanguage: String?, text: String?, listener: ITranslateInterface.OnTranslateListener?) {
        // The source and target codes go into the query as given; only the text is URL-encoded as
        // UTF-8. The base address is read from SPTools under KEY_TRANSLATE_URL, falling back to
        // the public endpoint.
        val url = SPTools.getInstance().getString(KEY_TRANSLATE_URL, "https://translate.googleapis.com/translate_a/single") + "?client=gtx&sl=$fromLanguage&tl=$toLanguage&dt=t&q=" + URLEncoder.encode(text, "UTF-8")
        val okHttpClient = OkHttpClient()
        val request = Request.Builder().url(url).get().build()
        val call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                listener?.onTranslateFailed(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read fully as a string; a missing body is reported as a failure with
                // no exception.
                val result = response.body()?.string()

                if (result == null) {
                    listener?.onTranslateFailed(null)
                    return
                }

                try {
                    // The reply's first element is an array of sentence segments, each holding its
                    // translated text at index 0, and these are joined; for example, [[["Hola
                    // ","Hello "],["mundo","world"]]] yields "Hola mundo".
                    val array = JSONArray(result)
                    val sentenceArray = array.get(0) as JSONArray
                    var translateText = ""
                    for (i in 0 until sentenceArray.length()) {
                        val sentence = sentenceArray.get(i) as JSONArray
                        translateText += sentence.get(0).toString()
                    }
                    // An empty result is reported as a failure.
                    if (translateText.isNotEmpty()) {
                        listener?.onTranslateSuccess(type, fromLanguage, toLanguage, translateText)
                    } else {
                        listener?.onTranslateFailed(null)
                    }
                } catch (e: JSONException) {
                    // A reply whose JSON has a different shape ends as a failure that carries the
                    // parse exception.
                    listener?.onTranslateFailed(e)
                    e.printStackTrace()
                }
            }
        })
    }

    companion object {
        /** The setting that holds the translation endpoint's address. */
        const val KEY_TRANSLATE_URL = "sp_key_translate_url"
    }
}
