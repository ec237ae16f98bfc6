/*
 * Provides the views and the dialog around the player that talk to the server: a comment dialog,
 * the comment bar and a feedback button. Requests use Observable.fromCallable, so BirdApiService's
 * call runs on the scheduler that RxTransformer.ioToMain picks. Results return through
 * OnHttpStateListener, whose default error toast is the only failure handling here. The comment
 * bar opens nothing itself; it posts an EventBus event for the screen to act on.
 */
package com.galvivo.views

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import com.galvivo.event.ShowDanmuInputViewEvent
import com.galvivo.net.RxTransformer
import com.galvivo.net.api.BirdApiService
import com.galvivo.net.data.CommentBean
import com.galvivo.net.data.DramaVideosBean
import com.galvivo.utils.CommomListener
import com.galvivo.utils.OnHttpStateListener
import com.galvivo.views.widgets.CommonToast
import com.galvivo.views.widgets.showInputDialog
import io.reactivex.Observable
import org.greenrobot.eventbus.EventBus

/** Writes a comment on a video and posts it; the callback gets the new comment at position 0. */
object CommentInputDialog {
    @JvmStatic
    fun show(context: Context, type: Int, video: DramaVideosBean, callback: CommomListener.Callback?) =
        showInputDialog(context, "发评论", "请输入评论内容", "发送") { dialog, content ->
            val params = mapOf("vodId" to video.dramaId, "episode" to video.episode, "type" to type, "content" to content)
            // Nothing is sent until subscribe, and a new chain is built for each content
            // submitted.
            Observable.fromCallable { BirdApiService.getInstance().call<CommentBean>("api/v3/comment/add", params, CommentBean::class.java, true) }
                .compose(RxTransformer.ioToMain())
                .subscribe(object : OnHttpStateListener<CommentBean>() {
                    override fun onSuccess(data: CommentBean?) {
                        // The dialog closes only on success; after an error it stays open.
                        dialog.dismiss()
                        callback?.onItemClick(0, data)
                    }
                })
        }
}

/** The bar under the player that opens the comment input. */
class DanmuCommentView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    init {
        text = "发条评论吧…"
        gravity = Gravity.CENTER_VERTICAL
        // The padding is in raw pixels, not dp.
        setPadding(32, 0, 32, 0)
        setOnClickListener { EventBus.getDefault().post(ShowDanmuInputViewEvent()) }
    }

    /** Only shown in portrait; in landscape the player fills the screen. */
    fun onOrientationChanged() {
        // Reads the current configuration, so the host must call it after each orientation change.
        visibility = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) GONE else VISIBLE
    }
}

/** Sends the playing drama's feedback (a playback problem) to the server. */
class FeedbackTextButton(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    private var dramaId = 0
    private var name: String? = null

    init {
        setOnClickListener {
            // Sends whatever setDrama last stored; before setDrama that is id 0 with no name. Each
            // click sends a new request.
            val params = mapOf("vodId" to dramaId, "name" to name)
            Observable.fromCallable { BirdApiService.getInstance().call<Any>("api/v3/feedback", params, Any::class.java, true) }
                .compose(RxTransformer.ioToMain())
                .subscribe(object : OnHttpStateListener<Any>() {
                    override fun onSuccess(data: Any?) = CommonToast.showToast("感谢反馈，我们会尽快处理")
                })
        }
    }

    fun setDrama(id: Int, name: String?) {
        dramaId = id
        this.name = name
    }
}
