/*
 * Creates the OkHttp disk cache for the API client on first use, and builds a new one whenever
 * GlobalApp returns a different context from the one it was made for.
 */
package com.galvivo.net

import android.content.Context
import com.galvivo.utils.GlobalApp
import okhttp3.Cache
import java.io.File

/** The network cache of the API client, in the app's cache folder. */
object CacheManager {
    private var owner: Context? = null
    private var current: Cache? = null

    val cache: Cache
        @Synchronized get() {
            val context = GlobalApp.getContext()
            if (owner !== context) {
                // 10L shl 20 is 10 × 1,048,576 = 10,485,760 bytes, a 10 MiB limit, stored in the
                // cache folder's http subfolder.
                current = Cache(File(context.cacheDir, "http"), 10L shl 20)
                owner = context
            }
            return current!!
        }

    /** Empties the network cache: the entries of one URL, or all of it for null. */
    @JvmStatic
    fun clear(url: String?) {
        // Walks the cached URLs and removes exact matches; a URL that is not in the cache removes
        // nothing.
        if (url == null) cache.evictAll() else cache.urls().run { while (hasNext()) if (next() == url) remove() }
    }
}
