package com.galvivo.user

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galvivo.utils.utils.IntentUtils

/** Stand-in for the sign-in service's account binding screen, which is not rebuilt: a plain screen. */
class UserBindActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = "账号绑定" })
    }

    companion object {
        @JvmStatic
        fun start(context: Context) = IntentUtils.startActivity(context, Intent(context, UserBindActivity::class.java))
    }
}
