/*
 * Shows a full-screen image preview as a view added over an activity, not as a dialog. Only one
 * preview is tracked at a time, in the companion's instance field. show() detaches any attached
 * preview at once, adds a new one, fades it in and loads the image. Tapping the close icon or the
 * image fades the preview out and removes it when the animation ends.
 */
package com.galvivo.views

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.galvivo.anim.AnimUtils
import com.galvivo.base.BaseLayout
import com.galvivo.bird.R
import com.galvivo.utils.BirdImageLoader
import com.galvivo.views.widgets.preview_image.ImageViewTouch

class PreviewImageView(context: Context): BaseLayout(context) {
    override fun getLayoutId(): Int {
        return R.layout.preview_image_view
    }

    override fun setupClickListener(view: View?) {
        findViewById<ImageView>(R.id.iv_close)?.run {
            setOnClickListener {
                dismiss()
            }
        }
        findViewById<ImageViewTouch>(R.id.image_touch_view)?.run {
            setOnClickListener {
                dismiss()
            }
        }
    }

    private fun loadImage(imageUrl: String?) {
        BirdImageLoader.load(findViewById<ImageViewTouch?>(R.id.image_touch_view), imageUrl, R.color.transparent)
    }

    companion object {

        private var instance: PreviewImageView? = null

        fun show(activity: Activity, imageUrl: String?, container: ViewGroup?) {
            // An attached earlier preview is removed straight away, without a fade, before the new
            // one is created.
            if(instance?.parent != null) {
                (instance?.parent as ViewGroup).run {
                    removeView(instance)
                    instance = null
                }

            }
            instance = PreviewImageView(activity)
            (container ?: activity.findViewById<ViewGroup>(android.R.id.content))?.addView(instance)
            AnimUtils.animateAlpha(instance, 0f, 1f, null)
            instance?.run {
                loadImage(imageUrl)
            }
        }

        /**
         * Stays true during a fade-out, because the view is only detached when that animation
         * ends.
         */
        fun isShowing(): Boolean {
            return instance?.parent != null
        }

        fun dismiss() {
            instance?.run {
                if(parent != null) {
                    AnimUtils.animateAlpha(this, 1f, 0f, object: AnimUtils.AnimListener(){
                        override fun onAnimationEnd(view: View?) {
                            (this@run.parent as ViewGroup?)?.removeView(this@run)
                            // A show() during the fade-out may already have replaced instance, so
                            // it is cleared only if it still points to this view.
                            if (instance == this@run) instance = null
                        }
                    })
                }
            }
        }

    }

}
