// Stand-ins for the sign-in and share services, which are not rebuilt: plain screens.
package com.galvivo.module.personal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galvivo.net.data.DramaBean
import com.galvivo.utils.utils.IntentUtils

/** Stand-in for the sign-in screen. */
class ActivityLoginV2 : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = "登录" })
    }

    companion object {
        @JvmStatic
        fun start(context: Context?) = context?.let { IntentUtils.startActivity(it, Intent(it, ActivityLoginV2::class.java)) }
    }
}

/**
 * Stand-in for the share service: it shares nothing and closes. Like BirdVipControl it answers
 * "not shared"; only a test's own call sets shareSuccess.
 */
class ActivityShare : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }

    companion object {
        @JvmStatic
        @Volatile
        var shareSuccess = false

        @JvmStatic
        fun isShareSuccess() = shareSuccess

        @JvmStatic
        fun start(context: Context, drama: DramaBean?) {
            shareSuccess = false
            IntentUtils.startActivity(context, Intent(context, ActivityShare::class.java).putExtra("name", drama?.name))
        }
    }
}
