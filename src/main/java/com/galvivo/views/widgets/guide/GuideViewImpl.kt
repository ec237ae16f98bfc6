/*
 * Default guide view. It inflates guide_view_impl into itself and forwards clicks on tv_button to
 * the registered listener's onConfirm. setType hides that button for type 0 and shows it for any
 * other value. setText and setConfirmText fill tv_content and tv_button.
 */
package com.galvivo.views.widgets.guide

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.galvivo.views.R

class GuideViewImpl(context: Context) : RelativeLayout(context), IGuideView ,
    View.OnClickListener {

    var mView: View? = null
    private var callback : IGuideView.ICallbackListener? = null

    init {
        // Inflating with a parent returns the parent, so mView ends up pointing to this view
        // itself.
        LayoutInflater.from(context).inflate(R.layout.guide_view_impl, this).apply {
            mView = this
        }
        this.findViewById<TextView>(R.id.tv_button)?.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Passes null as the manager, and GuideManager.onConfirm does not read its argument.
        callback?.onConfirm(null)
    }

    override fun setICallbackListener(callback: IGuideView.ICallbackListener?) {
        this.callback = callback
    }

    override fun setText(text: CharSequence?) {
        this.findViewById<TextView>(R.id.tv_content)?.text = text
    }

    override fun setType(type: Int) {
        if(type == 0) {
            this.findViewById<TextView>(R.id.tv_button)?.visibility = View.GONE
        }else {
            this.findViewById<TextView>(R.id.tv_button)?.visibility = View.VISIBLE
        }
    }


    override fun setConfirmText(text: CharSequence?) {
        this.findViewById<TextView>(R.id.tv_button)?.text = text
    }
}
