/*
 * Opens a screen that only shows the search prompt followed by the keyword passed in the intent.
 */
package com.galvivo.module.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galvivo.utils.utils.IntentUtils

/** The search screen, opened with a keyword. */
class ActivitySearch : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = "搜索：" + intent.getStringExtra(KEY) })
    }

    companion object {
        private const val KEY = "keyword"

        @JvmStatic
        fun start(context: Context?, keyword: String?) {
            // A null context does nothing; the keyword goes into the intent under KEY, and
            // onCreate reads it back.
            context ?: return
            IntentUtils.startActivity(context, Intent(context, ActivitySearch::class.java).putExtra(KEY, keyword))
        }
    }
}
