/*
 * Builds a pop-up menu from a view that supplies the item container and an adapter that supplies
 * the items, then shows it in a PopupWindow under an anchor. PopMenuManager.show fills the
 * container and creates the window. It stores the window on the view, so PopMenuView.dismiss can
 * close it, and returns the view.
 */
package com.galvivo.views.popmenu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import com.galvivo.bird.R

/** A pop-up menu's view: getLayoutId() holds R.id.layout_menu_items, where the items go. */
abstract class PopMenuView<T>(context: Context) : FrameLayout(context) {
    /**
     * Null until PopMenuManager.show runs, so dismiss does nothing before then.
     */
    internal var window: PopupWindow? = null

    init {
        LayoutInflater.from(context).inflate(getLayoutId(), this)
    }

    abstract fun getLayoutId(): Int

    /** The size of the menu; null wraps its items. */
    open fun createLayoutParams(): LinearLayout.LayoutParams? = null

    fun dismiss() {
        window?.dismiss()
    }
}

/** The items of a pop-up menu. */
abstract class PopMenuAdapter<T> {
    var data: List<T>? = null

    abstract fun createItemView(): View

    abstract fun bindView(itemView: View, data: T, position: Int)

    open fun onItemClick(view: View, data: T, position: Int) {}
}

class PopMenuManager private constructor() {
    /** Fills the menu from the adapter and shows it under the anchor; a picked item closes it. */
    fun <T> show(anchor: View?, offsetX: Int, offsetY: Int, gravity: Int, view: PopMenuView<T>, adapter: PopMenuAdapter<T>): PopMenuView<T> {
        val items = view.findViewById<ViewGroup>(R.id.layout_menu_items)
        // With null data no items are added. A click on an item runs onItemClick before the window
        // closes.
        adapter.data?.forEachIndexed { position, item ->
            val itemView = adapter.createItemView()
            adapter.bindView(itemView, item, position)
            itemView.setOnClickListener {
                adapter.onItemClick(it, item, position)
                view.dismiss()
            }
            items.addView(itemView)
        }
        val params = view.createLayoutParams()
        val window = PopupWindow(view, params?.width ?: ViewGroup.LayoutParams.WRAP_CONTENT, params?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT, true)
        view.window = window
        // Without an anchor the window is created and stored on the view but not shown.
        if (anchor != null) window.showAsDropDown(anchor, offsetX, offsetY, gravity)
        return view
    }

    companion object {
        /**
         * Holds no state; one shared instance.
         */
        private val instance = PopMenuManager()
        fun getInstance() = instance
    }
}
