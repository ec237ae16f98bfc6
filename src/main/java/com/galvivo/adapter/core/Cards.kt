/*
 * Cards are views that are each bound to one row. A factory builds them by type, and an
 * AbsCardItemView keeps its bound row so its click handlers can change it and report events
 * through the callback the list sets.
 */
package com.galvivo.adapter.core

import android.content.Context
import android.widget.LinearLayout

interface ICardItemView<T> {
    fun bindData(data: T)
}

/** Makes the card view of a card type. */
interface ICardItemFactory<T, V : ICardItemView<*>> {
    fun createCardView(context: Context, type: Int): V
}

/** A card of a list: shows a CardItemData and reports its events (type, payload) to the list. */
abstract class AbsCardItemView(context: Context) : LinearLayout(context), ICardItemView<CardItemData> {
    protected var cardData: CardItemData? = null
    var onCardEvent: ((Int, Any?, AbsCardItemView) -> Unit)? = null

    override fun bindData(data: CardItemData) {
        // Stored before onBind runs, so handlers already see this row by then.
        cardData = data
        onBind(data)
    }

    protected abstract fun onBind(data: CardItemData)

    protected fun postEvent(type: Int, obj: Any?) {
        onCardEvent?.invoke(type, obj, this)
    }
}
