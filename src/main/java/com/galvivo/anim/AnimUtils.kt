/*
 * Small view animation helpers: an alpha fade through the view's property animator, and a rotation
 * around the centre run as a view animation that stopAnimation cancels.
 */
package com.galvivo.anim

import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation

object AnimUtils {
    open class AnimListener {
        open fun onAnimationEnd(view: View?) {}
    }

    /** Fades the view from one alpha to another in 300 ms, then tells the listener. */
    @JvmStatic
    fun animateAlpha(view: View?, from: Float, to: Float, listener: AnimListener?) {
        // With a null view nothing starts and the listener is never called.
        view ?: return
        view.alpha = from
        view.animate().alpha(to).setDuration(300).withEndAction { listener?.onAnimationEnd(view) }.start()
    }

    /** Turns the view around its centre once per duration, endlessly when repeat. */
    @JvmStatic
    fun startRotation(view: View?, duration: Long, repeat: Boolean) {
        val rotation = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f)
        rotation.duration = duration
        // Without repeat the view turns once, and a full 360 degrees leaves it as it began.
        if (repeat) rotation.repeatCount = Animation.INFINITE
        view?.startAnimation(rotation)
    }

    @JvmStatic
    fun stopAnimation(view: View?) {
        view?.clearAnimation()
    }
}
