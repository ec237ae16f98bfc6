/*
 * Runnable that shows a success toast once cache clearing finishes.
 */
package com.galvivo.module

import com.galvivo.views.widgets.CommonToast

internal object ClearCacheDoneCallback : Runnable{
    override fun run() {
        CommonToast.showToast("清理成功！")
    }

}
