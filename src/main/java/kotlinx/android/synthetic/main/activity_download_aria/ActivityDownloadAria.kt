/*
 * Gives an Activity typed properties for views of its content, each read running findViewById
 * again with no caching. They work only once the activity's content holds these ids, and the
 * TextView and DrawerView ones need views of those types.
 */
package kotlinx.android.synthetic.main.activity_download_aria

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.galvivo.bird.R
import com.galvivo.views.widgets.drawer.DrawerView

// The views of activity_download_aria, as the Kotlin Android Extensions plugin made them.
val Activity.layout_back: View get() = findViewById(R.id.layout_back)
val Activity.iv_start: View get() = findViewById(R.id.iv_start)
val Activity.iv_add: View get() = findViewById(R.id.iv_add)
val Activity.iv_edit: TextView get() = findViewById(R.id.iv_edit)
val Activity.tv_btn_all: TextView get() = findViewById(R.id.tv_btn_all)
val Activity.tv_btn_delete: View get() = findViewById(R.id.tv_btn_delete)
val Activity.drawer_view: DrawerView get() = findViewById(R.id.drawer_view)
val Activity.layout_storage_info: View get() = findViewById(R.id.layout_storage_info)
