package kotlinx.android.synthetic.main.download_title_view.view

import android.view.View
import android.widget.TextView
import com.galvivo.bird.R

// The views of download_title_view, as the Kotlin Android Extensions plugin made them.
val View.tv_title: TextView get() = findViewById(R.id.tv_title)
