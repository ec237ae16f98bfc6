/*
 * Switches a frame among states by toggling visibility: its inflated children, a centred spinner,
 * or a centred message with or without a retry button. The spinner and message view are added
 * after inflation, so the children captured then are exactly the content. Every state change first
 * goes through show, which sets the content's visibility and hides the message view.
 */
package com.galvivo.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.galvivo.bird.R

/** Shows its children (the content), a loading spinner, or an error with a retry button (R.id.btn_retry). */
class StatefulLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /**
     * Read only by showContent.
     */
    private var progressFadeOut = false
    private var content: List<View> = emptyList()
    private val loadingView = ProgressBar(context)
    private val errorText = TextView(context)
    private val retryButton = Button(context).apply { id = R.id.btn_retry; text = "重试" }
    private val errorView = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        addView(errorText)
        addView(retryButton)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Captured before the spinner and message view are added, so those never count as content;
        // children added later are not switched.
        content = (0 until childCount).map { getChildAt(it) }
        val center = { LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER) }
        addView(loadingView, center())
        addView(errorView, center())
        loadingView.visibility = GONE
        errorView.visibility = GONE
    }

    /** With fade-out on, the spinner fades away when the content shows. */
    fun setProgressFadeOutEnable(enable: Boolean) {
        progressFadeOut = enable
    }

    fun showLoading() {
        // INVISIBLE keeps the content's space while the spinner covers it. A running fade from
        // showContent is cancelled and alpha restored, so the spinner is fully visible again.
        show(INVISIBLE)
        loadingView.animate().cancel()
        loadingView.alpha = 1f
        loadingView.visibility = VISIBLE
    }

    fun showContent() {
        show(VISIBLE)
        // The fade runs only while the spinner shows, and its end action hides it. A cancelled
        // animation skips its end action, so calling showLoading during the 200 ms fade keeps the
        // spinner.
        if (progressFadeOut && loadingView.visibility == VISIBLE) {
            loadingView.animate().alpha(0f).setDuration(200).withEndAction { loadingView.visibility = GONE }
        } else {
            loadingView.visibility = GONE
        }
    }

    /** The error view with its retry button, which gets the listener. */
    fun showError(retry: OnClickListener?) {
        showMessage("加载失败", true)
        retryButton.setOnClickListener(retry)
    }

    fun showEmpty() = showMessage("暂无数据", false)

    private fun showMessage(message: String, withRetry: Boolean) {
        show(GONE)
        loadingView.visibility = GONE
        errorText.text = message
        // showEmpty hides the retry button but leaves any listener set by an earlier showError on
        // it.
        retryButton.visibility = if (withRetry) VISIBLE else GONE
        errorView.visibility = VISIBLE
    }

    private fun show(contentVisibility: Int) {
        content.forEach { it.visibility = contentVisibility }
        errorView.visibility = GONE
    }
}
