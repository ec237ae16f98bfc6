// Stand-ins for the billing (VIP) and analytics services, which are not rebuilt.
package com.galvivo.utils

import android.util.Log
import com.galvivo.net.data.DramaBean
import com.galvivo.net.data.DramaVideosBean

/**
 * Stand-in for the billing service: the user is unpaid, so the free trial applies and paid
 * downloads are refused. Only a test's own call sets paid.
 */
object BirdVipControl {
    interface OnConsumeListener {
        fun onConsumeSuccess()
        fun onConsumeFailure(msg: String?)
    }

    @JvmStatic
    @Volatile
    var paid = false

    @JvmStatic
    fun isFreeTrial() = !paid

    @JvmStatic
    fun consumeForDrama(drama: DramaBean?, listener: OnConsumeListener) {
        if (paid) listener.onConsumeSuccess() else listener.onConsumeFailure("请先开通VIP")
    }
}

/** Stand-in for the analytics service: events are only logged. */
class StatisticsHelper {
    companion object {
        fun reportPlayEvent(event: String, name: String?) = Log.i("Statistics", "$event: $name")
        fun reportEvent(event: String, name: String?) = Log.i("Statistics", "$event: $name")
        fun reportPlayError(video: DramaVideosBean?) = Log.i("Statistics", "play error: ${video?.path}")
    }
}
