/*
 * Collects settings for a guide tip through chained setters and copies them into a new
 * GuideManager in build. Each setter stores one value and returns the same builder. Nothing is
 * checked or shown until the caller calls show on the returned manager. build sets the display
 * type from the callback: 0 when none is set and 1 when one is. GuideViewImpl uses this type to
 * hide or show its confirm button.
 */
package com.galvivo.views.widgets.guide

import android.app.Activity
import android.view.View

class GuideBuilder{
    
    private var guideView: IGuideView? = null
    private var callback : IGuideView.ICallbackListener? = null

    private var anchorView: View? = null

    private var text: CharSequence? = ""
    private var confirmText: CharSequence? = "我知道啦"
    /**
     * Maximum number of showings for tipKey. GuideManager reads -1 as unlimited.
     */
    private var showLimit = 1
    private var offsetY = 0
    private var offsetX = 0
    private var anchorOffsetX = 0
    private var anchorOffsetY = 0
    /**
     * Key that GuideManager uses to look up and record showings in GuideConfigData.
     */
    private var tipKey = "default_tip"

    // 过期时间、单位：秒
    private var expireSeconds = 60 * 60 * 24
    // 延迟消失时间、单位：秒
    private var delaySeconds = 5


    fun setTipKey(tipKey: String): GuideBuilder {
        this.tipKey = tipKey
        return this
    }

    fun setText(text : CharSequence): GuideBuilder {
        this.text = text
        return this
    }
    
    fun setDelaySeconds(delaySeconds : Int): GuideBuilder {
        this.delaySeconds = delaySeconds
        return this
    }

    fun setConfirmText(confirmText: CharSequence): GuideBuilder {
        this.confirmText = confirmText
        return this
    }

    fun setShowLimit(showLimit: Int): GuideBuilder {
        this.showLimit = showLimit
        return this
    }

    /**
     * offsetX and offsetY move the tip, and anchorOffsetY is subtracted from y. For example,
     * offsetY 20 with anchorOffsetY 5 moves the tip 15 px down. anchorOffsetX is passed to
     * setSpacing.
     */
    fun setOffset(offsetX: Int, offsetY: Int, anchorOffsetX : Int, anchorOffsetY: Int): GuideBuilder {
        this.offsetX = offsetX
        this.anchorOffsetX = anchorOffsetX
        this.offsetY = offsetY
        this.anchorOffsetY = anchorOffsetY
        return this
    }

    fun setExpireSeconds(expireSeconds: Int): GuideBuilder {
        this.expireSeconds = expireSeconds
        return this
    }

    fun setCallback(callback: IGuideView.ICallbackListener?): GuideBuilder {
        this.callback = callback
        return this
    }

    /**
     * Each call creates a separate manager with the same settings. guideView stays null, so show
     * creates a GuideViewImpl. anchorView becomes the target view, and when it is null the tip is
     * centered at the bottom of the container.
     */
    fun build(activity: Activity): GuideManager {
        val manager = GuideManager(activity)

        manager.setGuideView(guideView)
        manager.setTipKey(tipKey)
        manager.setText(text)
        manager.setConfirmText(confirmText)
        manager.setExpireSeconds(expireSeconds)
        manager.setDelaySeconds(delaySeconds)
        manager.setCallback(callback)
        manager.setShowLimit(showLimit)
        manager.setTargetView(anchorView)
        manager.setOffsetX(offsetX)
        manager.setSpacing(anchorOffsetX)
        manager.setAnchorOffsetY(anchorOffsetY)
        manager.setOffsetY(offsetY)
        // A callback makes the tip interactive (type 1), which makes the confirm button visible.
        manager.setType(if(callback == null) 0 else 1)

        return manager
    }

}
