/*
 * Opens the task centre fragment inside the shared fragment host activity, passing no arguments.
 */
package com.galvivo.module

import android.content.Context
import androidx.fragment.app.Fragment
import com.galvivo.base.CommonFragmentActivity

/** The task centre's screen. */
class FragmentTaskCenter : Fragment() {
    companion object {
        fun start(context: Context) = CommonFragmentActivity.start(context, FragmentTaskCenter::class.java, null)
    }
}
