/*
 * Makes blocking HTTP calls and parses the JSON answers with Gson. request builds the URL from the
 * stored base address, sends the params as a query or a form, and returns the body text. call
 * parses that text into BaseResult of the given data type and turns a non-zero code into an
 * exception. getDramaDetail runs call inside Observable.fromCallable, so the blocking work happens
 * only on subscription, and off the main thread when composed with ioToMain.
 */
package com.galvivo.net.api

import com.galvivo.exception.BaseException
import com.galvivo.net.CacheManager
import com.galvivo.net.data.BaseResult
import com.galvivo.net.data.DramaBean
import com.galvivo.utils.global.SPTools
import com.galvivo.utils.utils.GsonHelper
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.lang.reflect.Type

/** The app's API over OkHttp; paths are relative to the base URL setting. */
class BirdApiService private constructor() {
    private val client = OkHttpClient()

    /** GETs (or POSTs as a form) the path with the params; a non-2xx answer throws. */
    @Throws(IOException::class)
    fun request(path: String, params: Map<String, Any?>, post: Boolean = false): String {
        val base = SPTools.getInstance().getString(KEY_API_BASE, "")!!
        // The path is resolved as a relative reference: a base ending in /v1/ keeps v1 before the
        // path, while one ending in /v1 has that segment replaced. An empty or unparsable base
        // throws IOException.
        val url = HttpUrl.parse(base)?.resolve(path) ?: throw IOException("no API address for $path")
        val builder = Request.Builder()
        if (post) {
            val form = FormBody.Builder()
            // Null values are skipped, not sent; others are sent with toString, e.g. episode 3
            // becomes "3".
            params.forEach { (k, v) -> if (v != null) form.add(k, v.toString()) }
            builder.url(url).post(form.build())
        } else {
            val query = url.newBuilder()
            params.forEach { (k, v) -> if (v != null) query.addQueryParameter(k, v.toString()) }
            builder.url(query.build())
        }
        // Each request derives a client that shares this one's connection pool and dispatcher but
        // adds the disk cache. use closes the response on every path, including the throw.
        client.newBuilder().cache(CacheManager.cache).build().newCall(builder.build()).execute().use {
            if (!it.isSuccessful) throw BaseException("HTTP ${it.code()} for $path")
            return it.body()!!.string()
        }
    }

    /** Requests and parses an API answer whose data has the given type; an error code throws. */
    @Throws(Exception::class)
    fun <T> call(path: String, params: Map<String, Any?>, dataType: Type, post: Boolean = false): BaseResult<T> {
        // Builds BaseResult of dataType at runtime, so Gson parses data into the requested type
        // rather than into a generic map.
        val type = TypeToken.getParameterized(BaseResult::class.java, dataType).type
        val result: BaseResult<T> = GsonHelper.getInstance().fromJson(request(path, params, post), type)
        // Code 0 means success. Any other code throws, with the message, or "error" and the code
        // when the message is null.
        if (result.code != 0) throw BaseException(result.msg ?: "error ${result.code}")
        return result
    }

    fun getDramaDetail(dramaId: String, format: String): Observable<BaseResult<DramaBean>> =
        Observable.fromCallable { call<DramaBean>("api/v3/drama/detail", mapOf("id" to dramaId, "format" to format), DramaBean::class.java) }

    companion object {
        /** The setting that holds the API's base URL. */
        const val KEY_API_BASE = "sp_key_api_base"
        private val instance = BirdApiService()
        @JvmStatic fun getInstance() = instance
    }
}
