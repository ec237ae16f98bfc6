/*
 * Runs work off the main thread on one cached pool that grows as needed, and posts work back
 * through one Handler bound to the main looper.
 */
package com.galvivo.utils.thread

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

class ThreadPools private constructor() {
    private val executor = Executors.newCachedThreadPool()

    fun execute(task: Runnable) = executor.execute(task)

    companion object {
        private val instance = ThreadPools()
        @JvmStatic fun getInstance() = instance
    }
}

/** Runs work on the main thread. */
class UIHandlerUtils private constructor() : Handler(Looper.getMainLooper()) {
    companion object {
        /**
         * Created on first use; Kotlin's lazy is synchronized by default, so concurrent first
         * calls share one handler.
         */
        private val handler by lazy { UIHandlerUtils() }
        @JvmStatic fun getInstance() = handler
    }
}
