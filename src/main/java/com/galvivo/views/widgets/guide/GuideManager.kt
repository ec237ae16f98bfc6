/*
 * Decides whether a keyed guide tip may appear, then adds its view to the activity's root layout,
 * places it below a target view or at the bottom center, and fades it in. It later fades the view
 * out and removes it, either after a delay or on confirm. show checks shouldShow against the
 * stored count and timestamp, configures the IGuideView and hands it to showAt. showAt measures
 * the view and places it in posted work on the container. Each placement records the key in
 * GuideConfigData. The manager is also the view's listener, so confirm clicks pass through
 * onConfirm before reaching the caller's callback. The activity is held through a WeakReference.
 */
package com.galvivo.views.widgets.guide

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.galvivo.anim.AnimUtils
import com.galvivo.utils.debug.DLog
import com.galvivo.utils.utils.GsonHelper
import java.lang.ref.WeakReference

class GuideManager(private val activity: Activity) : IGuideView.ICallbackListener {

    private var activityRef: WeakReference<Activity> = WeakReference(activity)
    private var guideView: IGuideView? = null
    private var callback : IGuideView.ICallbackListener? = null
    
    private var targetView: View? = null
    /**
     * This is the guide view being shown, assigned in showAt. targetView is the view the tip
     * points at.
     */
    private var anchorView: View? = null
    private var container: ViewGroup? = null
    private var type = 0
    private var offsetX = 0
    private var offsetY = 0
    private var anchorOffsetY = 0

    private var showLimit = 1
    // 显示内容
    private var text: CharSequence? = ""

    // 展示标识
    private var tipKey: String = "default_tip"
    // 过期时间、单位：秒
    private var expireSeconds = 60 * 60 * 24
    // 延迟消失时间、单位：秒
    private var delaySeconds = 5

    // 确认文本
    private var confirmText: CharSequence? = "我知道啦"

    fun getAnchorView(): View? {
        return anchorView
    }

    fun getTargetView(): View? {
        return targetView
    }

    fun getContainer(): ViewGroup? {
        return container
    }

    fun getActivityRef(): WeakReference<Activity> {
        return activityRef
    }

    fun getTip(): String {
        return tipKey
    }

    fun getDelaySeconds(): Int {
        return delaySeconds
    }


    fun getOffsetX(): Int {
        return offsetX
    }

    fun getOffsetY(): Int {
        return offsetY
    }

    fun getAnchorOffsetY(): Int {
        return anchorOffsetY
    }






    /**
     * 设置展示样式
     */
    fun setGuideView(guideView: IGuideView?) {
        this.guideView = guideView
    }

    /**
     * 设置展示标识
     */
    fun setTipKey(tip : String) {
        this.tipKey = tip
    }

    /**
     * 设置展示内容
     */
    fun setText(content : CharSequence?) {
        this.text = content
    }

    /**
     * 设置延迟关闭
     */
    fun setDelaySeconds(delaySeconds: Int) {
        this.delaySeconds = delaySeconds
    }

    /**
     * 设置确认文案
     */
    fun setConfirmText(confirmText : CharSequence?) {
        this.confirmText = confirmText
    }

    /**
     * 最大展示次数
     */
    fun setShowLimit(showLimit: Int) {
        this.showLimit = showLimit
    }
    
    /**
     * 过期显示
     */
    fun setExpireSeconds(expireSeconds: Int) {
        this.expireSeconds = expireSeconds
    }

    /**
     * 回调
     */
    fun setCallback(callback: IGuideView.ICallbackListener?) {
        this.callback = callback
    }

    /**
     * 类型 0 显示一条 1交互
     */
    fun setType(type : Int) {
        this.type = type
    }

    fun setTargetView(targetView: View?) {
        this.targetView = targetView
    }

    fun setOffsetX(offsetX: Int) {
        this.offsetX = offsetX
    }

    fun setOffsetY(offsetY: Int) {
        this.offsetY = offsetY
    }
    
    fun setAnchorOffsetY(anchorOffsetY: Int) {
        this.anchorOffsetY = anchorOffsetY
    }

    fun setSpacing(spacing: Int) {

    }



    /**
     * Returns early if the activity is gone. The record found here is used only in the log
     * message. A caller-supplied guideView must also be a View, because it is cast to View below.
     */
    fun show() {
        if (activityRef.get() == null) {
            return
        }
        // 开始展示
        val data = GuideConfigData.find(null, tipKey)

        if (shouldShow(tipKey, showLimit, expireSeconds)) {
            if (guideView == null) {
                guideView = GuideViewImpl(activityRef.get()!!)
            }

            guideView?.setType(type)
            guideView?.setText(text)
            guideView?.setConfirmText(confirmText)
            // Registers the manager itself, so a button click calls onConfirm here first.
            guideView?.setICallbackListener(this)
            showAt(guideView as View)

        } else {
            // 本次展示已经过期
            DLog.w("GuideManager", "showToastTipMulti 该提示已过时：" + GsonHelper.getInstance().toJson(data))
        }
    }
    
    /**
     * Measures with the screen width as the maximum and unlimited height, so measuredWidth and
     * measuredHeight are known for centering before layout. Exceptions are printed and ignored.
     */
    private fun measureAnchor() {
        try {
            anchorView?.measure(View.MeasureSpec.makeMeasureSpec(activity.resources.displayMetrics.widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    private fun showAt(anchorView: View) {
        activityRef.get()
        if (activityRef == null) {
            return
        }

        this.anchorView = anchorView

        measureAnchor()


        // The tip is added to the first child of android.R.id.content, which is the activity's own
        // root layout. The cast assumes that child is a ViewGroup.
        val contentView = activityRef.get()?.findViewById(android.R.id.content) as ViewGroup?
        container = contentView?.getChildAt(0) as ViewGroup?
        container?.post {

            // 设置为可见
            this.anchorView?.visibility = View.VISIBLE
            // 准备布局参数
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // 摆在哪个位置
            val containerLocation = IntArray(2)
            val targetLocation = IntArray(2)
            val x : Int
            val y : Int
            // Without a target, the tip is centered at the bottom: a 1080x1920 container and a
            // 400x200 tip give x=340, y=1720. With a target, x and y are the target's top-left
            // corner relative to the container on screen.
            if(targetView == null) {
                x = ((container!!.width / 2).toFloat() - (this.anchorView?.measuredWidth?:0) / 2f).toInt()
                y = container!!.height - (this.anchorView?.measuredHeight?:0)
            } else{
                container?.getLocationOnScreen(containerLocation)
                targetView?.getLocationOnScreen(targetLocation)
                x = targetLocation[0] - containerLocation[0]
                y = targetLocation[1] - containerLocation[1]
            }
            val tipX = x + getOffsetX()
            // offsetX moves the tip right, offsetY moves it down and anchorOffsetY moves it up.
            // For example, y=500 with offsetY 20 and anchorOffsetY 5 gives 515.
            val tipY = y + getOffsetY() - getAnchorOffsetY()
            container?.addView(this.anchorView, params)
            // Coordinates are set in a second post after addView. The target's measured height is
            // added so the tip sits below the target. Without a target, 0 is added.
            container?.post {
                this.anchorView?.x = tipX.toFloat()
                this.anchorView?.y = tipY.toFloat() + (targetView?.measuredHeight ?: 0)
            }
            // 延迟指定时长后自动消失
            val managerRef = WeakReference(this)
            // The weak reference lets the manager be collected before the delay ends, and then no
            // dismissal happens. With delaySeconds 5 the delay is 5000 ms.
            container?.postDelayed({ managerRef.get()?.dismissAnimated() }, getDelaySeconds() * 1000L)
            // The showing is recorded only after the view has been added, not when show passes its
            // check.
            GuideConfigData.record(tipKey)
            // Fades in the first child, so any IGuideView must be a ViewGroup with at least one
            // child.
            AnimUtils.animateAlpha(
                (this.anchorView as ViewGroup).getChildAt(0), 0f, 1f, null)
        }
    }


    /**
     * 是否可以显示
     */
    private fun shouldShow(key: String, limit: Int, expire: Int): Boolean {

        val data = GuideConfigData.find(null, key)

        // With no record the tip always shows. With a record, the seconds elapsed since its
        // timestamp must be greater than expire. A negative stored count skips the limit check,
        // and a limit of -1 means no limit. For example, count 1 with limit 1 blocks the tip even
        // after expiry. Count 0 with limit 1, recorded 90000 s ago with expire 86400, allows it.
        if (data != null) {
            val diff = (System.currentTimeMillis() - data.timestamp) / 1000
            return if (data.count < 0) {
                diff > expire
            } else (data.count < limit || limit == -1) && diff > expire
        } else {
            // 首次展示
            return true
        }
    }


    /**
     * Does nothing before showAt has set anchorView. The view is removed, and onDismiss sent, only
     * if the activity still exists when the fade ends. Both the delayed timer and the default
     * confirm path call this.
     */
    fun dismissAnimated() {
        // 渐隐后移除并回调
        anchorView?.post {
            AnimUtils.animateAlpha(
                (anchorView as ViewGroup).getChildAt(0), 1f, 0f,
                object : AnimUtils.AnimListener() {
                    override fun onAnimationEnd(view: View?) {
                        super.onAnimationEnd(view)
                        if (activityRef.get() != null) {
                            container?.removeView(anchorView)
                            onDismiss()
                        }
                    }
                })
        }
    }

    /**
     * The caller's callback is asked first. If it returns true, the tip stays and the caller takes
     * over. If it returns false, or there is no callback, the tip fades out. Always returns true.
     */
    override fun onConfirm(manager: GuideManager?): Boolean {
        // 是否拦截回调
        return callback?.onConfirm(this) == true || run {
            dismissAnimated()
            true
        }
    }

    /**
     * Forwards to the caller's callback and does nothing when none is set.
     */
    override fun onDismiss() {
        callback?.onDismiss()
    }
}
